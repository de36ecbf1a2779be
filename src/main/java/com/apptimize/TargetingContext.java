package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting conditions are evaluated against (also called the request context): the attribute
 * provider, the SDK's and the user's attributes, feature flags, event history, plugin sets, the
 * session's configuration, the release hash the request is tagged with, and the time and config
 * version of the evaluation (set by the {@code with} methods, which return changed copies).
 */
public class TargetingContext {
    private final AttributeProvider attributes;
    private final Map<String, Object> sdkAttributes;
    private final Map<String, Object> userAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> pluginSets;
    private final SessionState configuration;
    private final int releaseHash;
    private final long time;
    private final int version;

    public TargetingContext(AttributeProvider attributes, Map<String, Object> sdkAttributes, Map<String, Object> userAttributes,
                        Map<String, Boolean> featureFlags, List<Map<String, Object>> history, Map<String, Set<String>> pluginSets,
                        SessionState configuration, int releaseHash) {
        this(attributes, sdkAttributes, userAttributes, featureFlags, history, pluginSets, configuration, releaseHash, -1L, -1);
    }

    private TargetingContext(AttributeProvider attributes, Map<String, Object> sdkAttributes, Map<String, Object> userAttributes,
                         Map<String, Boolean> featureFlags, List<Map<String, Object>> history, Map<String, Set<String>> pluginSets,
                         SessionState configuration, int releaseHash, long time, int version) {
        this.attributes = attributes;
        this.sdkAttributes = sdkAttributes;
        this.userAttributes = userAttributes;
        this.featureFlags = featureFlags;
        this.history = history;
        this.pluginSets = pluginSets;
        this.configuration = configuration;
        this.releaseHash = releaseHash;
        this.time = time;
        this.version = version;
    }

    public TargetingContext withFlags(Map<String, Boolean> flags) {
        return new TargetingContext(attributes, sdkAttributes, userAttributes, flags, history, pluginSets, configuration, releaseHash, time, version);
    }

    public TargetingContext withTime(long now) {
        return new TargetingContext(attributes, sdkAttributes, userAttributes, featureFlags, history, pluginSets, configuration, releaseHash, now, version);
    }

    public TargetingContext withVersion(int configVersion) {
        return new TargetingContext(attributes, sdkAttributes, userAttributes, featureFlags, history, pluginSets, configuration, releaseHash, time, configVersion);
    }

    /** The attribute provider's attributes. */
    public AttributeProvider getAttributes() {
        return attributes;
    }

    public Map<String, Object> getSdkAttributes() {
        return sdkAttributes;
    }

    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public Map<String, Set<String>> getPluginSets() {
        return pluginSets;
    }

    public SessionState getConfiguration() {
        return configuration;
    }

    /** The values URL templates are filled from: the SDK's attributes, overridden by the user's. */
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (sdkAttributes != null) {
            parameters.putAll(sdkAttributes);
        }
        if (userAttributes != null) {
            parameters.putAll(userAttributes);
        }
        return parameters;
    }

    /** The number the request is tagged with (the last app release hash; -1 when none). */
    public int getReleaseHash() {
        return releaseHash;
    }
}
