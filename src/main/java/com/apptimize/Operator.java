package com.apptimize;

/**
 * The comparison and logic operators a targeting {@link Condition} can use. An operator is written
 * and read by its name; a name no operator has reads as {@link #UNSUPPORTED}.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    MATCHES_ANY,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    RESULT_UNKNOWN,
    RESULT_KNOWN,
    IS_NULL,
    IS_NOT_NULL,
    EXISTS,
    NOT_EXISTS,
    IS_SUPPORTED_OPERATOR,
    IS_UNSUPPORTED_OPERATOR,
    UNSUPPORTED;

    /** The operator whose {@link #toString()} is {@code name}, or UNSUPPORTED. */
    public static Operator fromString(String name) {
        for (Operator op : values()) {
            if (op != UNSUPPORTED && op.toString().equals(name)) {
                return op;
            }
        }
        return UNSUPPORTED;
    }
}
