package com.apptimize;

import android.app.Dialog;
import android.widget.PopupWindow;

/**
 * Hears the app's dialogs and popup windows being shown and dismissed.
 */
interface PopupListener {
    void onPopupShown(PopupWindow popup);

    void onPopupDismissed(PopupWindow popup);

    void onDialogShown(Dialog dialog);

    void onDialogDismissed(Dialog dialog);
}
