package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The session's server settings: the candidate keys the configuration is fetched with (one list for each
 * state of the fetch), their hash, whether they are pinned (then a stale configuration does not reset them),
 * the poll intervals in the foreground and the background, and the URL templates attributes are read from.
 */
public class SessionState {
    /** Poll interval while the app is in the foreground: 10 minutes. */
    static final long FOREGROUND_INTERVAL_MS = 10 * 60 * 1000L;
    /** Poll interval while the app is in the background: 1 hour. */
    static final long BACKGROUND_INTERVAL_MS = 60 * 60 * 1000L;

    /** The built-in keys: their text is hidden in this build, so the one key is blank. */
    private static final List<String> BUILT_IN_KEYS = Collections.singletonList("");

    /** The settings before the server has sent any. */
    public static final SessionState DEFAULT = new SessionState(BUILT_IN_KEYS, BUILT_IN_KEYS, BUILT_IN_KEYS,
            BUILT_IN_KEYS, false, FOREGROUND_INTERVAL_MS, BACKGROUND_INTERVAL_MS, Collections.<String, String>emptyMap());

    private final List<String> cachedSessionKeys;
    private final List<String> recentKeys;
    private final List<String> fallbackKeys;
    private final List<String> knownKeys;
    private final String keyHashes;
    private final boolean pinned;
    private final long foregroundInterval;
    private final long backgroundInterval;
    private final Map<String, String> urlTemplates;

    /**
     * @param cachedSessionKeys keys tried when only a cached configuration may be used
     * @param recentKeys        keys tried while the first fetch is pending and a configuration is cached
     * @param fallbackKeys      keys tried while the first fetch is pending and none is cached
     * @param knownKeys         keys tried once a configuration is known
     */
    public SessionState(List<String> cachedSessionKeys, List<String> recentKeys, List<String> fallbackKeys,
                        List<String> knownKeys, boolean pinned, long foregroundInterval, long backgroundInterval,
                        Map<String, String> urlTemplates) {
        this.cachedSessionKeys = cachedSessionKeys;
        this.recentKeys = recentKeys;
        this.fallbackKeys = fallbackKeys;
        this.knownKeys = knownKeys;
        this.keyHashes = Checks.buildHashes(cachedSessionKeys, recentKeys, fallbackKeys, knownKeys);
        this.pinned = pinned;
        this.foregroundInterval = foregroundInterval;
        this.backgroundInterval = backgroundInterval;
        this.urlTemplates = urlTemplates;
    }

    public List<String> getCachedSessionKeys() {
        return cachedSessionKeys;
    }

    public List<String> getRecentKeys() {
        return recentKeys;
    }

    public List<String> getFallbackKeys() {
        return fallbackKeys;
    }

    public List<String> getKnownKeys() {
        return knownKeys;
    }

    /** The hash of the four key lists; a configuration is stored with it, to tell which keys it came from. */
    public String getKeyHashes() {
        return keyHashes;
    }

    public boolean isPinned() {
        return pinned;
    }

    public long getForegroundInterval() {
        return foregroundInterval;
    }

    public long getBackgroundInterval() {
        return backgroundInterval;
    }

    /** URL templates by attribute name. */
    public Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }
}
