package com.apptimize;

/**
 * Marks the package-private constructors that stand for a private one (the form of a synthetic accessor);
 * only null is passed for it.
 */
final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
