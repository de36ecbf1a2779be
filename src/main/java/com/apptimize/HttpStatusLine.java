/*
 * Holds an HTTP status line as its numeric code and reason phrase. parseStatusLine accepts two
 * prefixes, one putting the code at index 9 and the other at index 4, then reads three digits and
 * an optional reason separated by a space. Malformed lines surface as ProtocolException through
 * sneakyThrow, although no method declares it.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class HttpStatusLine {
    public final int statusCode;
    public final String reasonPhrase;

    private static final String[] STRINGS = decodeStrings("", "", "", "", "", "", "");

    public HttpStatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a response status line into its status code and reason phrase. A null
     * line gives a null result.
     */
    public static HttpStatusLine parseStatusLine(String statusLineString) {

        // Find where the status code starts
        int offset;
        if (statusLineString == null) {
            return null;
        } else if (statusLineString.startsWith(STRINGS[2])) {
            // This prefix must be followed by a space at index 8, so a line shorter than 9
            // characters is rejected.
            if (statusLineString.length() < 9 || statusLineString.charAt(8) != ' ') {
                throw sneakyThrow(new ProtocolException(STRINGS[4] + statusLineString));
            }
            offset = 9;
        } else if (statusLineString.startsWith(STRINGS[6])) {
            offset = 4;
        } else {
            throw sneakyThrow(new ProtocolException(STRINGS[3] + statusLineString));
        }

        // Parse status code
        if (statusLineString.length() < offset + 3) {
            throw sneakyThrow(new ProtocolException(STRINGS[1] + statusLineString));
        }

        int statusCode;
        String reasonPhrase;

        try {
            // Exactly three characters are parsed; with offset 9, characters 9 to 11 form the
            // code. A code with nothing after it leaves the reason empty, not null.
            statusCode = Integer.parseInt(statusLineString.substring(offset, offset + 3));
            reasonPhrase = "";
        } catch (NumberFormatException e) {
            throw sneakyThrow(new ProtocolException(STRINGS[5] + statusLineString));
        }

        // Parse status message
        if (statusLineString.length() > offset + 3) {
            // Anything after the code must start with a space; the reason is the rest of the line
            // after that space, possibly empty.
            if (statusLineString.charAt(offset + 3) != ' ') {
                throw sneakyThrow(new ProtocolException(STRINGS[0] + statusLineString));
            }

            reasonPhrase = statusLineString.substring(offset + 4);
        }

        return new HttpStatusLine(statusCode, reasonPhrase);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(statusCode);

        // A parsed line always has a non-null reason, so code 200 with an empty reason prints as
        // "200 " with a trailing space.
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }

        return result.toString();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Strings are kept XOR-masked with a repeating five-value key
    private static String[] decodeStrings(String... encoded) {
        // Same decoding scheme, but with this class's own five-value key.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= maskAt(position);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private static char maskAt(int position) {
        switch (position % 5) {
            case 0:
                return 10;
            case 1:
                return 59;
            case 2:
                return 90;
            case 3:
                return 121;
            default:
                return 19;
        }
    }
}
