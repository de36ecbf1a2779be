package com.apptimize;

import java.util.List;

/**
 * A change that hands its payload to the event sink when its trigger (a view's start or stop) fires.
 */
public class ViewAction extends ValueListener {
    private final String trigger;

    public ViewAction(List<AttributeMap> path, String trigger, Object payload) {
        super(path, payload);
        this.trigger = trigger;
    }

    public String getTrigger() {
        return trigger;
    }
}
