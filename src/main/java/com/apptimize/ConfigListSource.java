package com.apptimize;

import java.util.List;

/**
 * A source of SDK-version-specific entries, each holding groups of visual changes.
 */
public class ConfigListSource extends DataSource {
    private final List<VersionedEntry> value;

    ConfigListSource(long id, List<VersionedEntry> value) {
        super(id, 4);
        this.value = value;
    }

    @Override
    public List<VersionedEntry> getValue() {
        return value;
    }
}
