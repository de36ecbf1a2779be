package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * A GET of a JSON object from a given URL.
 */
class JsonGetRequest extends ApiRequest<JSONObject> {
    private final NetworkClient client;

    /**
     * @param url         where the object is read from
     * @param headerValue the value of the request's own header; null for none
     */
    JsonGetRequest(NetworkClient client, String url, String headerValue) {
        super(client);
        this.client = client;
        this.url = url;
        this.contentType = headerValue;
    }

    @Override
    JSONObject readResponse(InputStream inputStream) {
        return client.parseJson(inputStream);
    }
}
