package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * A GET of the app's configuration, read as a {@link JSONObject}; its URL is made from the app key,
 * a random number and the etag of the configuration held.
 */
class ConfigFetchRequest extends ApiRequest<JSONObject> {

    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded and decoded once at class load.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {106, 80, 93, 30, 8};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public ConfigFetchRequest(
            NetworkClient client,
            String appKey,
            String etag) {
        super(client);

        this.client = client;

        boolean devMode = NetworkClient.debugEnabled;

        String urlFormat = strings[1];

        if (DebugFlags.fetchFormatOverride != null) {
            urlFormat = DebugFlags.fetchFormatOverride;
        }

        this.url = String.format(
                urlFormat, appKey, Math.abs((long) client.random.nextInt()), etag);

        this.contentType = strings[2];

        Log2.logDebug(NetworkClient.tag, strings[0] + url);
        if (devMode) {
            Log2.sequence++;
        }
    }

    @Override
    public JSONObject readResponse(InputStream response) {
        return client.parseJson(response);
    }

    final NetworkClient client;

}
