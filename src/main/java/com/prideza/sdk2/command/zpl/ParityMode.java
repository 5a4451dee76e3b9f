package com.prideza.sdk2.command.zpl;

/**
 * Check digit selection of the ^BM MSI bar code. toString() gives the ZPL token.
 */
public enum ParityMode {
    /** no check digits */
    NONE("A"),
    /** 1 Mod 10 */
    MOD_10("B"),
    /** 2 Mod 10 */
    MOD_10_MOD_10("C"),
    /** 1 Mod 11 and 1 Mod 10 */
    MOD_11_MOD_10("D");

    private final String value;

    ParityMode(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
