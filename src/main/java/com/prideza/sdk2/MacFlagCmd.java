/*
 * Builds a frame that sends an on/off flag for a device named by its MAC address. The constructor
 * records the flag and the MAC check result, and getBytes returns null when that check failed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class MacFlagCmd extends Cmd {
    public static final byte[] HEADER = "YJKE02GPRINTERGPD".getBytes(Charset.forName("ascii"));
    public byte[] mac = new byte[6];
    public boolean flag = false;
    public boolean macValid;

    public MacFlagCmd(String macAddress, boolean enabled) {
        flag = enabled;
        macValid = NetworkUtils.getMac(macAddress, mac);
    }

    @Override
    public byte[] getBytes() {
        if(!macValid)
            return null;

        // One byte follows the 9-byte MAC prefix and the 17-byte HEADER, so the flag sits at index
        // 26 as ASCII '1' or '0' and the frame is 27 bytes.
        byte[] data = new byte[HEADER.length + 9 + 1];
        int i = 0;
        data[i++] = 'B';
        data[i++] = '[';
        data[i++] = mac[0];
        data[i++] = mac[1];
        data[i++] = mac[2];
        data[i++] = mac[3];
        data[i++] = mac[4];
        data[i++] = mac[5];
        data[i++] = ']';

        System.arraycopy(HEADER, 0, data, 9, HEADER.length);
        // flag byte goes right after the header
        if(flag)
            data[HEADER.length + 9] = '1';
        else
            data[HEADER.length + 9] = '0';
        return data;
    }
}
