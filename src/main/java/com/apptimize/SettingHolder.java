package com.apptimize;

/**
 * A registered setting of {@link PersistedSettings}: its parser and the setting.
 */
class SettingHolder<T> {
    private Parser<T> parser;
    private Setting<T> setting;

    Parser<T> getParser() {
        return parser;
    }

    void setParser(Parser<T> parser) {
        this.parser = parser;
    }

    Setting<T> getSetting() {
        return setting;
    }

    void setSetting(Setting<T> setting) {
        this.setting = setting;
    }
}
