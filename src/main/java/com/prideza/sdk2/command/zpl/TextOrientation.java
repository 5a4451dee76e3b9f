package com.prideza.sdk2.command.zpl;

/**
 * Direction of the ^FP field parameter. toString() gives the ZPL token.
 */
public enum TextOrientation {
    /** horizontal printing, left to right */
    HORIZONTAL("H"),
    /** vertical printing, top to bottom */
    VERTICAL("V"),
    /** reverse printing, right to left */
    REVERSE("R");

    private final String value;

    TextOrientation(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
