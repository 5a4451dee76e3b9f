package com.prideza.sdk2.command.zpl;

/**
 * Field orientation of ZPL bar codes and fonts. toString() gives the ZPL token.
 */
public enum Rotation {
    /** normal */
    ROTATE_0("N"),
    /** rotated 90 degrees clockwise */
    ROTATE_90("R"),
    /** inverted 180 degrees */
    ROTATE_180("I"),
    /** read from bottom up, 270 degrees */
    ROTATE_270("B");

    private final String value;

    Rotation(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
