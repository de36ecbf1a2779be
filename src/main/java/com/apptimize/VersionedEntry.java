/*
 * Holds one experiment and variant entry parsed from JSON with its EntryConfig, and converts lists
 * of entries to and from JSONArray. listFromJson keeps only entries whose config version equals
 * the running BuildInfo version. Entries with another version are logged and dropped. JSON keys
 * and the log format come from the strings table, which the static initializer builds once before
 * any use.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionedEntry {
    private static final String TAG = VersionedEntry.class.getSimpleName();

    public final EntryConfig config;
    public final String experimentName;
    public final String variantName;

    /**
     * fromJson reads its keys from indices 1 to 3, and isCompatible takes its log format from
     * index 0.
     */
    static final String[] strings;
    static {
        // each character is XOR-ed with a rolling five-value key
        String[] encoded = {"", "", "", ""};
        String[] sa = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] ca = encoded[n].toCharArray();
            int i = 0;
            while (i < ca.length) {
                // The key used depends on the position modulo 5, so positions 0, 5 and 10 share
                // one key, positions 1 and 6 share the next, and so on.
                switch (i % 5) {
                    case 0:
                        ca[i] = ((char) (ca[i] ^ 125));
                        break;
                    case 1:
                        ca[i] = ((char) (ca[i] ^ 9));
                        break;
                    case 2:
                        ca[i] = ((char) (ca[i] ^ 26));
                        break;
                    case 3:
                        ca[i] = ((char) (ca[i] ^ 47));
                        break;
                    default:
                        ca[i] = ((char) (ca[i] ^ 50));
                        break;
                }
                i++;
            }

            sa[n] = new String(ca).intern();
        }
        strings = sa;
    }

    public static boolean debugMode;

    private VersionedEntry(EntryConfig config, String experimentName, String variantName) {
        this.config = config;
        this.experimentName = experimentName;
        this.variantName = variantName;
    }

    /**
     * getJSONObject and getString throw JSONException when a key is missing or has the wrong type,
     * and nothing here catches it.
     */
    public static VersionedEntry fromJson(JSONObject json) {
        return new VersionedEntry(
                EntryConfig.fromJson(json.getJSONObject(strings[2])),
                json.getString(strings[3]),
                json.getString(strings[1])
        );
    }

    public JSONObject toJson() {
        return new VersionedEntryJson(this);
    }

    public static List<VersionedEntry> listFromJson(JSONArray experimentsJson) {
        // debugMode is read once. When it is true, the loop ends after the first element.
        boolean debug = debugMode;
        List<VersionedEntry> list = new ArrayList<>();
        for (int i = 0; i < experimentsJson.length(); i++) {
            VersionedEntry entry = VersionedEntry.fromJson(
                    experimentsJson.getJSONObject(i));
            // Incompatible entries are still fully parsed before they are skipped, so a malformed
            // one still throws.
            if (entry.isCompatible()) {
                list.add(entry);
            }
            if (debug)
                break;
        }
        return list;
    }

    public static JSONArray listToJson(List<VersionedEntry> experiments) {
        boolean debug = debugMode;
        JSONArray keysJson = new JSONArray();
        for (VersionedEntry entry : experiments) {
            keysJson.put(entry.toJson());
            if (debug)
                break;
        }
        return keysJson;
    }

    public boolean isCompatible() {
        // This uses exact string equality, and a null config.version throws NullPointerException.
        if (!config.version.equals(BuildInfo.getVersion())) {
            Log2.forceDebug(TAG, String.format(strings[0], BuildInfo.getVersion(), config.version));
            return false;
        }
        return true;
    }
}
