/*
 * Converts between strings and gzip bytes held in memory: compress writes the text's UTF-8 bytes
 * through a gzip stream, and decompress inflates the bytes and reads them back as UTF-8, so
 * decompress(compress(s)) returns s.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the editor link's messages (UTF-8 text) and unzips those the editor sends.
 */
final class Compression {
    private Compression() {
    }

    static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream zip = new GZIPOutputStream(out);
        try {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally writes the gzip trailer before the buffer is read; without it the
            // returned bytes would be cut short.
            zip.close();
        }
        return out.toByteArray();
    }

    static String decompress(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at the end of the stream; input that is not gzip makes
            // the constructor or read throw IOException.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
