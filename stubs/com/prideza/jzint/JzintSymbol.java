/*
 * Stand-in for the symbol settings of the native JzInt (zint) wrapper, which Maven Central does not
 * serve. The public fields mirror zint's struct zint_symbol; JzInt reads them.
 */
package com.prideza.jzint;

/**
 * Settings of one symbol for {@link JzInt#create}.
 */
public class JzintSymbol {
    /** zint symbology id, e.g. 20 Code 128, 58 QR code */
    public int symbology;
    /** width in dots */
    public int width;
    /** height in dots, including the text below a 1D symbol */
    public int height;
    /** 1 draws the human-readable text below a 1D symbol, 0 does not */
    public int show_hrt;
    /** text size in pixels; 0 takes a default */
    public int fontsize;
    /** zint input mode; only 0 is used */
    public int input_mode;
    /** pixels per QR module; 0 fits the QR code to width */
    public float scale;
}
