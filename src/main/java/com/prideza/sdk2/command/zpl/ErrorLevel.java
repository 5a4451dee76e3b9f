package com.prideza.sdk2.command.zpl;

/**
 * Error correction level of the ^BQ QR code. toString() gives the ZPL token.
 */
public enum ErrorLevel {
    /** ultra-high reliability */
    HIGH("H"),
    /** high reliability */
    QUARTILE("Q"),
    /** standard */
    MEDIUM("M"),
    /** high density */
    LOW("L");

    private final String value;

    ErrorLevel(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
