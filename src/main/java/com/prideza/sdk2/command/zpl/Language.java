package com.prideza.sdk2.command.zpl;

/**
 * International encoding of ^CI, written as its numeric id. toString() gives the ZPL token.
 */
public enum Language {
    /** single-byte, USA 1 */
    USA("0"),
    /** multibyte Asian encodings with ASCII transparency */
    ASIAN_MULTIBYTE("26"),
    /** Unicode UTF-8 */
    UTF_8("28");

    private final String value;

    Language(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
