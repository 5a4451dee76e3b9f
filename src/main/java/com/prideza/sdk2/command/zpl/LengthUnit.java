package com.prideza.sdk2.command.zpl;

/**
 * Unit of measurement of ^MU. toString() gives the ZPL token.
 */
public enum LengthUnit {
    /** dots */
    DOT("D"),
    /** inches */
    INCH("I"),
    /** millimeters */
    MILLIMETER("M");

    private final String value;

    LengthUnit(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
