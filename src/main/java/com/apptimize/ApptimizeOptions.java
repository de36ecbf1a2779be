package com.apptimize;

/**
 * Options an app passes to the library when it starts it.
 */
public class ApptimizeOptions {

    /** Log levels, from the most to the least verbose. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        public String getTag() {
            return name();
        }
    }

    private Long updateMetaDataTimeout;
    private String deviceName;

    /** How long, in milliseconds, a first variable read waits for the configuration; null: no wait. */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMs) {
        this.updateMetaDataTimeout = timeoutMs;
        return this;
    }

    /** The name this device shows under in the editor; null: the device's own name. */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
}
