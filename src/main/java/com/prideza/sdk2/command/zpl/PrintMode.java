package com.prideza.sdk2.command.zpl;

/**
 * Media type of ^MT. toString() gives the ZPL token.
 */
public enum PrintMode {
    /** direct thermal */
    DIRECT_THERMAL("D"),
    /** thermal transfer */
    THERMAL_TRANSFER("T");

    private final String value;

    PrintMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
