package com.prideza.sdk2.model;

/**
 * access to the instruction set involved in the printer
 */
public enum Instruction {

    UNKNOWN("UNKNOWN"),
    ESC("ESC"),
    TSC("TSC"),
    CPCL("CPCL"),
    ZPL("ZPL");

    private String name;

    /**
     * The display name matches the constant name, so toString gives "ESC", "TSC" and so on.
     */
    Instruction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
