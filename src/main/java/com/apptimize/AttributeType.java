package com.apptimize;

/**
 * Who set an attribute: the app's user, the library itself, or an attribute provider.
 */
public enum AttributeType {
    USER, SDK, PROVIDER
}
