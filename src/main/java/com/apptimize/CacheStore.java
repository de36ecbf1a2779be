package com.apptimize;

import org.json.JSONObject;

/**
 * Keeps one configuration record in memory over the {@link ConfigSource} that stores it; records are written
 * through when the library may write to the device. The record of an expiring store (a preview's) outlives
 * the process only until the store is refreshed.
 */
public class CacheStore {
    private static final String TAG = CacheStore.class.getSimpleName();

    private final ConfigSource source;
    private final SdkContext context;
    private final boolean expiring;
    private ConfigRecord record;
    private boolean loaded;

    public CacheStore(ConfigSource source, SdkContext context, boolean expiring) {
        this.source = source;
        this.context = context;
        this.expiring = expiring;
    }

    /** The record, read from the source the first time, or null when there is none. */
    public synchronized ConfigRecord getRecord() {
        if (!loaded) {
            loaded = true;
            JSONObject json = source.load();
            try {
                record = json != null ? ConfigRecord.fromJson(json, context) : null;
            } catch (Exception e) {
                Log2.forceWarning(TAG, String.valueOf(json), e);
                context.getErrorReporter().report(ErrorType.STORAGE_ERROR, e);
            }
        }
        return record;
    }

    public synchronized void save(ConfigRecord appInfo) {
        record = appInfo;
        loaded = true;
        if (isWritable()) {
            source.save(appInfo.toJson());
        }
    }

    /**
     * An expiring store drops its stored copy and keeps the record for this process only; any other store
     * forgets the record in memory, so the next read takes it from the source again.
     */
    public synchronized void refresh() {
        if (!isWritable()) {
            return;
        }
        if (expiring) {
            getRecord();
            source.clear();
        } else {
            loaded = false;
            record = null;
        }
    }

    public synchronized void clear() {
        record = null;
        loaded = true;
        if (isWritable()) {
            source.clear();
        }
    }

    private boolean isWritable() {
        return context.getConfig().isPersistenceEnabled();
    }
}
