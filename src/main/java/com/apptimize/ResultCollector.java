package com.apptimize;

/**
 * Collects what processing a configuration leaves for the session: the session settings it sends, pinned
 * when variants are forced (so that a stale configuration does not reset them while they are).
 */
class ResultCollector {
    private SessionState settings;
    private boolean pinned;

    static ResultCollector create() {
        return new ResultCollector();
    }

    synchronized void add(SessionState sessionSettings) {
        if (sessionSettings != null) {
            settings = sessionSettings;
        }
    }

    synchronized void pin() {
        pinned = true;
    }

    /** The collected settings, or null when the configuration sent none. */
    synchronized SessionState getResults() {
        if (settings == null || !pinned || settings.isPinned()) {
            return settings;
        }
        return new SessionState(settings.getCachedSessionKeys(), settings.getRecentKeys(), settings.getFallbackKeys(),
                settings.getKnownKeys(), true, settings.getForegroundInterval(), settings.getBackgroundInterval(),
                settings.getUrlTemplates());
    }
}
