/*
 * Base of the configurations read from JSON: parse reads the type field and hands the object to
 * the subclass for that type, while this class's constructor reads the fields every configuration
 * shares (version, release hash, upload servers). A static table of key strings is built once at
 * class load, and headerJson writes the shared fields back under the same keys. Subclasses supply
 * the type, the rules and their own JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Configuration {
    static final String[] strings;
    
    static {
        // Decode the obfuscated string table.
        final String[] encoded = { "", "" };
        // Each character is XORed with a key that repeats every five positions, chosen by position
        // % 5; the result is interned.
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 26;
                        break;
                    default:
                        key = 88;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    
    public static Configuration parse(final JSONObject jsonObject, final SdkContext sdkContext) {
        try {
            // The type is read under strings[1], the same key headerJson writes it under, so a
            // saved configuration parses back to its own type.
            final int type = jsonObject.getInt(Configuration.strings[1]);
            if (type == 4) {
                return ExperimentState.fromJson(jsonObject, sdkContext);
            }
            if (type == 3) {
                return ExperimentTarget.fromJson(jsonObject, sdkContext);
            }
            // Any type other than 3 or 4 is refused with an ApiException carrying strings[0].
            throw new ApiException(Configuration.strings[0]);
        }
        catch (Throwable thrown) {
            // Every failure, including a missing key or the ApiException above, leaves through
            // rethrow unchanged, so callers get the original exception type even when it is
            // checked.
            throw rethrow(thrown);
        }
    }
    
    protected abstract JSONObject toJson();
    
    public abstract int getType();
    
    public abstract List<ExperimentDetails> getRules();
    
    /** The servers events are uploaded to. */
    public List<String> getServers() {
        return servers;
    }

    /** The configuration's version: a configuration replaces only one of the same or a lower version. */
    public int getVersion() {
        return version;
    }

    /** The hash of the app release the configuration was made for. */
    public int getReleaseHash() {
        return releaseHash;
    }

    private static final String VERSION = "version";
    private static final String RELEASE = "release";
    private static final String SERVERS = "servers";

    private final int version;
    private final int releaseHash;
    private final List<String> servers = new ArrayList<String>();

    Configuration(final JSONObject json) {
        // optInt yields 0 when a key is absent, so a configuration without version or release
        // reads as 0 for both.
        version = json.optInt(VERSION);
        releaseHash = json.optInt(RELEASE);
        final JSONArray array = json.optJSONArray(SERVERS);
        // A missing servers array leaves the list empty instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            servers.add(array.getString(i));
        }
    }

    /** Writes the type, the version, the release hash and the upload servers. */
    JSONObject headerJson() {
        // The keys match the ones the constructor reads, so these fields read back unchanged.
        return new JSONObject().put(strings[1], getType()).put(VERSION, version).put(RELEASE, releaseHash)
                .put(SERVERS, new JSONArray(servers));
    }
    
    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable pass without being declared; the declared
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
