package com.apptimize;

/**
 * The pairing key text found on the clipboard; blank when there is none.
 */
class ClipboardText {
    private String text;

    static void setText(ClipboardText holder, String text) {
        holder.text = text;
    }

    static String getText(ClipboardText holder) {
        return holder.text;
    }
}
