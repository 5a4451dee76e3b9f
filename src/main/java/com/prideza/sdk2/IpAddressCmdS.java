/*
 * Builds the same kind of frame as IpAddressCmdI, a MAC address followed by an IPv4 address as
 * text, but with the final header byte 'S'. getBytes returns null unless the constructor's MAC and
 * IP checks both passed.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

public class IpAddressCmdS extends Cmd {
    public final byte[] HEADER = "YJKE02GPRINTERGPS".getBytes(Charset.forName("ascii"));
    public String ipAddress;
    public byte[] ipBytes = new byte[4];
    public byte[] mac = new byte[6];
    public boolean valid = false;

    /**
     * The IP text is kept in ipAddress only when both NetworkUtils checks succeed; otherwise valid
     * stays false.
     */
    public IpAddressCmdS(String macAddress, String ipAddress) {

        boolean validMac = NetworkUtils.getMac(macAddress, mac);
        boolean validIp = NetworkUtils.getIP(ipAddress, ipBytes);

        if(validMac && validIp) {
            this.ipAddress = ipAddress;
            valid = true;
        } else {
            valid = false;
        }
    }

    @Override
    public byte[] getBytes() {
        if(!valid)
            return null;

        byte[] ip = ipAddress.getBytes(Charset.forName("ascii"));
        byte[] data = new byte[HEADER.length + 9 + ip.length];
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
        System.arraycopy(ip, 0, data, 9 + HEADER.length, ip.length);
        return data;
    }
}
