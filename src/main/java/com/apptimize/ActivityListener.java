package com.apptimize;

import android.app.Activity;

/**
 * Work to run for the activity in front.
 */
interface ActivityListener {
    void onActivity(Activity activity);
}
