package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * A GET of a set of tags: the names of the members of the JSON object the server answers with.
 */
class TagsRequest extends ApiRequest<Set<String>> {
    private final NetworkClient client;

    TagsRequest(NetworkClient client, String url) {
        super(client);
        this.client = client;
        this.url = url;
    }

    @Override
    Set<String> readResponse(InputStream inputStream) {
        JSONObject json = client.parseJson(inputStream);
        if (json == null) {
            return null;
        }
        Set<String> tags = new HashSet<String>();
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            tags.add(names.next());
        }
        return tags;
    }
}
