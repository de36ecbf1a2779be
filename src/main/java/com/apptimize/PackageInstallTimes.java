/*
 * Reads the first-install timestamp from a package's info.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class PackageInstallTimes {
    public static long getFirstInstallTime(PackageInfo info) {
        return info.firstInstallTime;
    }
}
