package com.prideza.sdk2.command.zpl;

/**
 * Format id of the ^BX Data Matrix bar code. toString() gives the ZPL token.
 */
public enum DataMatrixFormat {
    /** numeric and space */
    FORMAT_1("1"),
    /** upper-case alphanumeric and space */
    FORMAT_2("2"),
    /** upper-case alphanumeric, space, period, comma, dash and slash */
    FORMAT_3("3"),
    /** upper-case alphanumeric and space */
    FORMAT_4("4"),
    /** full 128 ASCII set */
    FORMAT_5("5"),
    /** full 256 ISO 8-bit set */
    FORMAT_6("6");

    private final String value;

    DataMatrixFormat(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
