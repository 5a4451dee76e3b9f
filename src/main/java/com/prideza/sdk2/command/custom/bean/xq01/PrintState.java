/*
 * Decodes a one-byte printer status reply into four flags, each a single bit taken from bits 0 to
 * 3.
 */
package com.prideza.sdk2.command.custom.bean.xq01;

import androidx.annotation.NonNull;

public class PrintState {
    private int printState = -1;
    private int paperState = -1;
    private int temperature = -1;
    private int nfcState = -1;

    /**
     * A reply longer than one byte returns early and leaves every field at -1, while an empty
     * array reaches bytes[0] and throws. For example, 0b0000_1010 gives printState 0, paperState
     * 1, temperature 0 and nfcState 1.
     */
    public PrintState(byte[] bytes) {
        if (bytes.length > 1) {
            return;
        }
        int value = bytes[0];
        this.printState = (value & 0b0000_0001);
        this.paperState = (value & 0b0000_0011) >> 1;
        this.temperature = (value & 0b0000_0111) >> 2;
        this.nfcState = (value & 0b0000_1111) >> 3;
    }

    public int getPrintState() {
        return printState;
    }

    public int getPaperState() {
        return paperState;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getNfcState() {
        return nfcState;
    }

    @NonNull
    @Override
    public String toString() {
        return "PrintState{" +
                "printState=" + printState +
                ", paperState=" + paperState +
                ", temperature=" + temperature +
                ", nfcState=" + nfcState +
                '}';
    }
}
