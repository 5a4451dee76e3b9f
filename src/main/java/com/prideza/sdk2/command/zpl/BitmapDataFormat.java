package com.prideza.sdk2.command.zpl;

/**
 * Data format of the ^GF graphic field. toString() gives the ZPL token.
 */
public enum BitmapDataFormat {
    /** raw binary data */
    BINARY("B"),
    /** ASCII hexadecimal data */
    HEXADECIMAL_ASCII("A"),
    /** compressed data in ASCII (Z64), which ^GF also takes as type A */
    COMPRESSED_ASCII("A");

    /** Same constant as {@link #HEXADECIMAL_ASCII}. */
    public static final BitmapDataFormat ASCII = HEXADECIMAL_ASCII;
    /** Same constant as {@link #COMPRESSED_ASCII}. */
    public static final BitmapDataFormat COMPRESS = COMPRESSED_ASCII;

    private final String value;

    BitmapDataFormat(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
