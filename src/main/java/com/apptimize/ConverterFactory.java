package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the converters that read an image change's value: the image URI it names, recorded in a
 * batch as it is read.
 */
final class ConverterFactory {
    // key of the image URI in an image value
    private static final String[] keys = {""/** 0 */};

    private ConverterFactory() {
    }

    static TypeConverter<JSONObject, URI> create(final BatchQueue batch) {
        return new TypeConverter<JSONObject, URI>() {
            @Override
            public URI fromJson(JSONObject json) throws JSONException {
                String value = json.optString(keys[0]);
                if (value.isEmpty()) {
                    return null;
                }
                try {
                    URI uri = new URI(value);
                    batch.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    throw new JSONException(e.getMessage());
                }
            }

            @Override
            public JSONObject toJson(URI uri) throws JSONException {
                return new JSONObject().put(keys[0], uri.toString());
            }

            @Override
            public Class<JSONObject> getJsonClass() {
                return JSONObject.class;
            }

            @Override
            public Class<URI> getValueClass() {
                return URI.class;
            }
        };
    }
}
