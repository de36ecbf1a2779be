package com.apptimize;

/**
 * A named value that is one entry of a keyed variable; a variable read with a key takes it only when the keys match.
 */
interface KeyedValue {
    String getKey();
}
