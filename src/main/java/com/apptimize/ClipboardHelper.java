package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the first text item from the system clipboard and copies it into a ClipboardText.
 * readClipboard reads the clipboard directly on the main thread. On any other thread it starts a
 * ClipboardReaderThread, waits for it, and takes the result from a shared AtomicReference. Any
 * failure gives a null clip, and applyClipboardText then returns its dialog argument unchanged.
 */
class ClipboardHelper {
    private static final String[] strings;

    static {
        // Five slots are filled in a fixed order. The first pass (step -1) writes slot 0, and
        // cases 0 to 3 each write the next slot. The array is published to strings only after slot
        // 4 is written in case 3.
        String[] decoded = new String[5];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        nextString:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // Strings of exactly one character are decoded before the length check
            boolean decodeNow = length == 1;
            while (true) {
                if (decodeNow) {
                    int at = pos;
                    do {
                        chars[at] = (char) (chars[at] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? '\u001d' : '!' : 'F' : '^' : 'A'));
                        pos++;
                        at = length;
                    } while (length == 0);
                    decodeNow = false;
                } else if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue nextString;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue nextString;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue nextString;
                        case 3:
                            target[slot] = value;
                            strings = decoded;
                            break nextString;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue nextString;
                    }
                } else {
                    decodeNow = true;
                }
            }
        }
    }

    private static ClipData readClipboard(Context ctx) {
        if (SetupChecks.isMainThread()) {
            try {
                // A missing manager, a SecurityException or a NullPointerException from the system
                // service all give null. The first two are logged; the last is dropped silently.
                ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(strings[0]);
                if (clipboardManager != null) {
                    return clipboardManager.getPrimaryClip();
                }
                Log2.forceWarning(SetupChecks.logTag, strings[2]);
                return null;
            } catch (SecurityException e) {
                Log2.forceWarning(SetupChecks.logTag, strings[3]);
                return null;
            } catch (NullPointerException e) {
                return null;
            }
        } else {
            // The raw AtomicReference carries the clip back from the worker thread. join() makes
            // the worker's write visible here before get() reads it.
            AtomicReference reference = new AtomicReference(null);
            Thread thread = new ClipboardReaderThread(ctx, reference);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log2.forceInfo(SetupChecks.logTag, strings[1]);
                // Thread.interrupted() reads and clears the current thread's interrupt flag, so
                // the interrupt is not passed on to the caller. The caller sees only a null clip.
                Thread.interrupted();
                return null;
            }
            return (ClipData) reference.get();
        }
    }

    public static ClipboardText applyClipboardText(Context context, ClipboardText dialog) {
        ClipData clip = readClipboard(context);
        // The same dialog object is returned in every case. It is changed only when the first
        // clipboard item has text.
        if (clip == null || clip.getItemCount() == 0) {
            Log2.forceVerbose(SetupChecks.logTag, strings[4]);
            return dialog;
        }
        // Only item 0 is read; any further clipboard items are ignored.
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() == null) {
            return dialog;
        }
        String text = item.getText().toString();
        if (text == null) {
            return dialog;
        }
        ClipboardText.setText(dialog, text);
        return dialog;
    }
}
