package com.prideza.sdk2.command.zpl;

/**
 * Storage device of a ZFile, written before the colon. toString() gives the ZPL token.
 */
public enum MemoryDevice {
    /** DRAM */
    DRAM("R"),
    /** flash memory */
    FLASH("E"),
    /** memory card */
    MEMORY_CARD("B"),
    /** compact flash */
    COMPACT_FLASH("A"),
    /** internal read-only memory */
    INTERNAL("Z");

    private final String value;

    MemoryDevice(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
