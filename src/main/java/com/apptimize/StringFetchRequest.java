package com.apptimize;

import java.io.InputStream;

/**
 * ApiRequest to parse the response from the network call to parse to {@link String}
 */
class StringFetchRequest extends ApiRequest<String> {
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {25, 51, 22, 120, 30};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    final NetworkClient client;

    public StringFetchRequest(NetworkClient client, String endPoint, String postData) {
        super(client);

        this.client = client;
        this.url = endPoint;
        this.postData = postData;
        this.contentType = strings[1];
    }

    @Override
    public String readResponse(InputStream inputStream) {
        try {
            return new String(Checks.readAll(inputStream), strings[0]);
        } catch (Throwable thrown) {
            throw StringFetchRequest.<RuntimeException>rethrow(thrown);
        }
    }

    // Rethrows any exception unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
