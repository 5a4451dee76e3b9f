package com.prideza.sdk2.command.zpl;

/**
 * Mode of the ^BC Code 128 bar code. toString() gives the ZPL token.
 */
public enum Code128Mode {
    /** no selected mode */
    NONE("N"),
    /** UCC case mode */
    UCC_CASE("U"),
    /** automatic mode */
    AUTO("A"),
    /** UCC/EAN mode */
    UCC_EAN("D");

    private final String value;

    Code128Mode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
