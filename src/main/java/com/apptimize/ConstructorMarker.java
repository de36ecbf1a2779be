package com.apptimize;

/**
 * Marks the package-private constructors that stand for a private one; only null is passed for it.
 */
final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
