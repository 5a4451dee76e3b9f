package com.prideza.sdk2.command.zpl;

/**
 * Orientation of the ^GD diagonal line. toString() gives the ZPL token.
 */
public enum DiagonalLineMode {
    /** right-leaning, / */
    RIGHT_LEANING("R"),
    /** left-leaning, \ */
    LEFT_LEANING("L");

    private final String value;

    DiagonalLineMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
