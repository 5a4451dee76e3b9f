package com.prideza.sdk2.model;

/**
 * Printer resolution
 */
public enum Dpi {
    /**
     * 203 dpi, 8 dots per mm
     */
    DPI_203,
    /**
     * 300 dpi, 12 dots per mm
     */
    DPI_300
}
