package com.apptimize;

import android.util.Base64;

import java.io.IOException;

/**
 * Turns the Base64 text form of embedded binary data back into its bytes.
 */
class Base64Decoder {
    static byte[] decode(String value) throws IOException {
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
