package com.apptimize;

/**
 * A name shown for something together with its id, e.g. a rule's label and identifier.
 */
public class NamedIdentifier {
    private final String name;
    private final String id;

    public NamedIdentifier(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
