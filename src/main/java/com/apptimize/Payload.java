package com.apptimize;

/**
 * A configuration node the editor is told about: its id and its targeting.
 */
public interface Payload extends TargetedNode {
    Long getId();
}
