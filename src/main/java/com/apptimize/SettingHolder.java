package com.apptimize;

/**
 * A registered setting of {@link PersistedSettings}: its parser and its registry.
 */
class SettingHolder<T> {
    private Parser<T> parser;
    private SettingRegistry<T> registry;

    Parser<T> getParser() {
        return parser;
    }

    void setParser(Parser<T> parser) {
        this.parser = parser;
    }

    SettingRegistry<T> getRegistry() {
        return registry;
    }

    void setRegistry(SettingRegistry<T> registry) {
        this.registry = registry;
    }
}
