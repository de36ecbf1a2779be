package com.apptimize;

/** The threads the dispatcher can post work to. */
public enum ThreadType {
    MAIN, BACKGROUND
}
