/*
 * Runnable that sends a URI to a CaptureSession as a JSON report with two fields: one fixed value
 * and the URI string. A JSONException while building or sending is logged as an error instead of
 * propagating, so run never fails on that exception. The string table is filled when the class
 * loads, before any run.
 */
package com.apptimize;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

class UriReportTask implements Runnable {
    final URI uri;
    final CaptureSession capture;
    /**
     * Filled by the static initializer: entries 0 and 3 are JSON keys, 1 is a value, and 2 is a
     * log message.
     */
    private static final String[] strings;

    UriReportTask(CaptureSession capture, URI uri) {
        this.capture = capture;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[3], strings[1]);
            json.put(strings[0], this.uri.toString());
            CaptureSession.sendReport(this.capture, json);
        } catch (JSONException e) {
            Log2.logError(CaptureSession.TAG, strings[2], e);
        }
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            // Each character is XORed with a key chosen by its position modulo 5, so the five keys
            // repeat every five characters.
            for (int position = 0; position < charArray.length; position++) {
                char key;
                switch (position % 5) {
                    case 0:
                        key = 'Z';
                        break;
                    case 1:
                        key = 'V';
                        break;
                    case 2:
                        key = 'W';
                        break;
                    case 3:
                        key = 29;
                        break;
                    default:
                        key = '\u0012';
                        break;
                }
                charArray[position] = (char) (charArray[position] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(charArray).intern();
        }
        strings = decoded;
    }
}
