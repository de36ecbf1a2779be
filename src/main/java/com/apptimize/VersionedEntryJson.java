package com.apptimize;

import org.json.JSONObject;

/**
 * The JSON form of a {@link VersionedEntry}, under the keys {@code VersionedEntry.fromJson} reads.
 */
class VersionedEntryJson extends JSONObject {
    VersionedEntryJson(VersionedEntry entry) {
        put(VersionedEntry.strings[2], entry.config.toJson());
        put(VersionedEntry.strings[3], entry.experimentName);
        put(VersionedEntry.strings[1], entry.variantName);
    }
}
