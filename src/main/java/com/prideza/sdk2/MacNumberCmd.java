/*
 * Builds a frame pairing a MAC address with an integer written as decimal ASCII text. getBytes
 * returns null if the MAC check in the constructor failed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class MacNumberCmd extends Cmd {
    public static final byte[] HEADER = "YJKE02GPRINTERGPt".getBytes(Charset.forName("ascii"));
    public byte[] mac = new byte[6];
    public int number = 0;
    public boolean macValid;

    public MacNumberCmd(String macAddress, int num) {
        number = num;
        macValid = NetworkUtils.getMac(macAddress, mac);
    }

    @Override
    public byte[] getBytes() {
        if(!macValid)
            return null;

        // The number's text length varies: 42 becomes "42" and a 28-byte frame (9 + 17 + 2), while
        // -5 becomes "-5" with its sign included.
        byte[] numberBytes = Integer.toString(number).getBytes(Charset.forName("ascii"));
        byte[] data = new byte[HEADER.length + 9 + numberBytes.length];
        int i = 0;
        data[i++] = 'B';
        data[i++] = '[';
        // A running index replaces fixed offsets, giving the same 'B' '[' MAC ']' HEADER layout as
        // the other MAC commands.
        System.arraycopy(mac, 0, data, i, mac.length);
        i += mac.length;
        data[i++] = ']';
        System.arraycopy(HEADER, 0, data, i, HEADER.length);
        i += HEADER.length;
        System.arraycopy(numberBytes, 0, data, i, numberBytes.length);
        return data;
    }
}
