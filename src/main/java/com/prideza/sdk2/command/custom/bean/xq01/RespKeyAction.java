/*
 * Decodes a key-action reply by turning it into hex and reading the four bytes just before the
 * last two. Those bytes hold the key index and time unit, a 16-bit time and a continue-print
 * count.
 */
package com.prideza.sdk2.command.custom.bean.xq01;

import android.util.Log;

import androidx.annotation.NonNull;

import com.prideza.sdk2.util.HexUtil;

public class RespKeyAction {

    private int keyIndex = -1;
    private int timeUint = -1;
    private int time = -1;
    private int continuePrintNum = -1;

    public final String TAG = "RespKeyAction";

    /**
     * The index math counts two hex characters per byte: an 8-byte reply gives endIndex 12 and
     * startIndex 4, which is bytes 2 to 5. A reply shorter than six bytes gives a negative start,
     * so every field stays -1.
     */
    public RespKeyAction(byte[] bytes) {
        int length = bytes.length;
        int endIndex = (length - 2) * 2;
        int startIndex = endIndex - 4 * 2;
        if (startIndex < 0) {
            return;
        }
        String hex = HexUtil.hex(bytes);
        String payloadHex = hex.substring(startIndex, endIndex);
        try {
            String substring = payloadHex.substring(0, 2);
            int keyAndUnit = Integer.parseInt(substring, 16);
            // The high nibble is the key index and the low nibble is the time unit. For example,
            // payload 2301F405 gives key 2, unit 3, time 0x01F4 = 500 and count 5.
            this.keyIndex = (keyAndUnit & 0b1111_1111) >> 4;
            this.timeUint = keyAndUnit & 0b0000_1111;
            substring = payloadHex.substring(2, 6);
            // 时间，单位为上面时间单位。
            this.time = Integer.parseInt(substring, 16);
            substring = payloadHex.substring(6, 8);
            this.continuePrintNum = Integer.parseInt(substring, 16);
        } catch (Exception e) {
            Log.e(TAG, "RespKeyAction: " + e.getMessage());
        }
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getTimeUint() {
        return timeUint;
    }

    public int getTime() {
        return time;
    }

    public int getContinuePrintNum() {
        return continuePrintNum;
    }

    @NonNull
    @Override
    public String toString() {
        return "RespKeyAction{" +
                "keyIndex=" + keyIndex +
                ", timeUint=" + timeUint +
                ", time=" + time +
                ", continuePrintNum=" + continuePrintNum +
                '}';
    }
}
