package com.prideza.sdk2.command.zpl;

/**
 * Justification of the ^FW field orientation. toString() gives the ZPL token.
 */
public enum TextAlignment {
    /** left */
    LEFT("0"),
    /** right */
    RIGHT("1"),
    /** auto, by script */
    AUTO("2");

    private final String value;

    TextAlignment(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
