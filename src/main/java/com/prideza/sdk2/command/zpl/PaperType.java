package com.prideza.sdk2.command.zpl;

/**
 * Media tracking of ^MN. toString() gives the ZPL token.
 */
public enum PaperType {
    /** continuous media */
    CONTINUOUS("N"),
    /** non-continuous media, web sensing */
    GAP("Y"),
    /** non-continuous media, mark sensing */
    BLACKLINE("M"),
    /** auto-detect */
    AUTO("A");

    private final String value;

    PaperType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
