/*
 * Builds a command frame that carries a MAC address and an IPv4 address string. The constructor
 * parses both, and getBytes returns null unless both parsed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class SetIpGpiCmd extends Cmd {

    public final byte[] header;

    public boolean valid = false;

    public byte[] ipBytes = new byte[4];
    public byte[] macBytes = new byte[6];

    public String ipAddress;

    public SetIpGpiCmd(String macAddress, String ipAddress) {
        header = "YJKE02GPRINTERGPI".getBytes(Charset.forName("ascii"));
        valid = NetworkUtils.getMac(macAddress, macBytes);
        // getIP sits on the left of &&, so both parsers always run, and valid ends up true only if
        // both succeed.
        valid = NetworkUtils.getIP(ipAddress, ipBytes) && valid;
        if (valid) {
            this.ipAddress = ipAddress;
        }
    }

    @Override
    public byte[] getBytes() {
        if (!valid) return null;
        // The address goes into the frame as ASCII text, not as the parsed ipBytes.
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
