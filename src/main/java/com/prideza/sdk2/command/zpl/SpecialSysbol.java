package com.prideza.sdk2.command.zpl;

/**
 * Special symbol of ^GS. toString() gives the ZPL token.
 */
public enum SpecialSysbol {
    /** registered trademark */
    REGISTERED("A"),
    /** copyright */
    COPYRIGHT("B"),
    /** trademark */
    TRADEMARK("C"),
    /** Underwriters Laboratories approval */
    UL("D"),
    /** Canadian Standards Association approval */
    CSA("E");

    private final String value;

    SpecialSysbol(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
