package com.apptimize;

/**
 * The platform lacks what a property value needs (e.g. hidden framework methods).
 */
public class NotSupportedException extends PropertyException {
}
