package com.apptimize;

/**
 * Selects a user attribute: the one the app set, else the SDK's own attribute of that name.
 * The SDK's string attributes (app, OS and SDK versions) are compared as versions.
 */
class UserSelector extends Selector {
    UserSelector(String name, SdkContext environment) {
        super("", name);
    }

    @Override
    Object select(TargetingContext options) {
        if (options.getUserAttributes() != null && options.getUserAttributes().containsKey(name)) {
            return options.getUserAttributes().get(name);
        }
        return options.getSdkAttributes() == null ? null : options.getSdkAttributes().get(name);
    }

    @Override
    boolean selectsVersions(TargetingContext options) {
        return (options.getUserAttributes() == null || !options.getUserAttributes().containsKey(name))
                && options.getSdkAttributes() != null && options.getSdkAttributes().containsKey(name);
    }
}
