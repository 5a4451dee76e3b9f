package com.prideza.sdk2.command.zpl;

/**
 * Text justification of the ^FB field block. toString() gives the ZPL token.
 */
public enum TextJustification {
    /** left */
    LEFT("L"),
    /** center */
    CENTER("C"),
    /** right */
    RIGHT("R"),
    /** justified */
    JUSTIFIED("J");

    private final String value;

    TextJustification(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
