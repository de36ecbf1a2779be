package com.apptimize;

/**
 * Selects an attribute of the {@link AttributeProvider}; its name also picks the URL template
 * the attribute is fetched from.
 */
class AttributeSelector extends Selector {
    AttributeSelector(String name) {
        super("", name);
    }

    static String attributeName(AttributeSelector selector) {
        return selector.name;
    }

    @Override
    Object select(TargetingContext options) {
        AttributeProvider attributes = options.getAttributes();
        return attributes != null && attributes.contains(name) ? attributes.lookup(name) : null;
    }
}
