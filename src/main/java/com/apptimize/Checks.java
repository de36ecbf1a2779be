package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPOutputStream;

/**
 * Small checks and byte helpers: argument checks, stream reading, body encoding and checksums.
 */
final class Checks {
    /** The longest text kept in a reported event. */
    static final int MAX_TEXT_LENGTH = 1000;

    private Checks() {
    }

    /** Throws NullPointerException when the value is null; returns it otherwise. */
    static <T> T check(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    /** Throws IllegalArgumentException unless every argument can be sent to another process (null or Serializable). */
    static void checkArgs(Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }

    /** The text cut to at most {@link #MAX_TEXT_LENGTH} characters. */
    static String sanitize(String text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_TEXT_LENGTH);
    }

    /** Reads the stream to its end. */
    static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** A request body as sent: its UTF-8 bytes, gzip-compressed; empty when it cannot be encoded. */
    static byte[] encode(String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
            gzip.close();
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /** The elements' texts, sorted, one a line after their count: equal collections give equal bytes. */
    static byte[] serialize(Collection<?> values) {
        List<String> texts = new ArrayList<String>();
        for (Object value : values) {
            texts.add(String.valueOf(value));
        }
        Collections.sort(texts);
        StringBuilder out = new StringBuilder().append(texts.size()).append('\n');
        for (String text : texts) {
            out.append(text).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void update(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /** One hash (hex) of four key lists: the lists count in their order, the keys in a list in any order. */
    static String buildHashes(List<String> first, List<String> second, List<String> third, List<String> fourth) {
        Adler32 adler = new Adler32();
        update(adler, serialize(first));
        update(adler, serialize(second));
        update(adler, serialize(third));
        update(adler, serialize(fourth));
        return Long.toHexString(adler.getValue());
    }
}
