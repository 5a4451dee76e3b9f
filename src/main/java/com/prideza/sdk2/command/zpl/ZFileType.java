package com.prideza.sdk2.command.zpl;

/**
 * File extension of a ZFile. toString() gives the ZPL token.
 */
public enum ZFileType {
    /** graphic */
    PICTURE("GRF"),
    /** PNG image */
    PNG("PNG"),
    /** stored format */
    ZPL("ZPL"),
    /** encoding table */
    ENCODE("DAT"),
    /** font */
    TYPEFACE("FNT");

    private final String value;

    ZFileType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
