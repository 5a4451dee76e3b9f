/*
 * Builds the same frame as SetIpGpiCmd, a MAC address and an IPv4 address string behind a fixed
 * ASCII header, and differs only in the header text. getBytes returns null unless both addresses
 * parsed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class SetIpGpsCmd extends Cmd {

    public final byte[] header;

    public boolean valid = false;

    public byte[] ipBytes = new byte[4];
    public byte[] macBytes = new byte[6];

    public String ipAddress;

    public SetIpGpsCmd(String macAddress, String ipAddress) {
        header = "YJKE02GPRINTERGPS".getBytes(Charset.forName("ascii"));
        valid = NetworkUtils.getMac(macAddress, macBytes);
        // Both parsers run before the && is decided, so valid is true only when the MAC and the IP
        // both parse.
        valid = NetworkUtils.getIP(ipAddress, ipBytes) && valid;
        if (valid) {
            this.ipAddress = ipAddress;
        }
    }

    @Override
    public byte[] getBytes() {
        if (!valid) return null;
        byte[] address = ipAddress.getBytes(Charset.forName("ascii"));
        byte[] bytes = new byte[9 + header.length + address.length];
        bytes[0] = 0x42;
        bytes[1] = 0x5B;
        bytes[2] = macBytes[0];
        bytes[3] = macBytes[1];
        bytes[4] = macBytes[2];
        bytes[5] = macBytes[3];
        bytes[6] = macBytes[4];
        bytes[7] = macBytes[5];
        bytes[8] = 0x5D;
        System.arraycopy(header, 0, bytes, 9, header.length);
        System.arraycopy(address, 0, bytes, 9 + header.length, address.length);
        return bytes;
    }
}
