package com.prideza.sdk2.util;

import java.net.InetAddress;

/**
 * Parsing of IPv4 and MAC addresses, and a reachability check
 */
public class NetworkUtils {

    /**
     * Timeout of {@link #isAvailableByPing(String)}, in milliseconds
     */
    private static final int PING_TIMEOUT = 1000;

    /**
     * Parse a dotted-decimal IPv4 address, such as "192.168.1.100"
     *
     * @param ip  the address text
     * @param out receives the four octets; written only when the text is valid
     * @return true when the text has exactly four parts, each 0 to 255
     */
    public static boolean getIP(String ip, byte[] out) {
        if (ip == null || ip.isEmpty() || out == null || out.length < 4) {
            return false;
        }
        // The negative limit keeps trailing empty parts, so "1.2.3.4." is rejected.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        byte[] octets = new byte[4];
        for (int i = 0; i < 4; i++) {
            String part = parts[i];
            // Digits only: no sign, spaces or empty parts.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            int value = 0;
            for (int j = 0; j < part.length(); j++) {
                char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    return false;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return false;
            }
            octets[i] = (byte) value;
        }
        System.arraycopy(octets, 0, out, 0, 4);
        return true;
    }

    /**
     * Parse a gateway address; same rules as {@link #getIP(String, byte[])}
     */
    public static boolean getGateway(String gateway, byte[] out) {
        return getIP(gateway, out);
    }

    /**
     * Parse a netmask; same rules as {@link #getIP(String, byte[])}, with no check of the mask bits
     */
    public static boolean getNetmask(String netmask, byte[] out) {
        return getIP(netmask, out);
    }

    /**
     * Parse a MAC address of six hex octets separated by '-' or ':', such as "00-11-22-AA-BB-CC",
     * in either letter case
     *
     * @param mac the address text
     * @param out receives the six octets; written only when the text is valid
     * @return true when the text is a valid MAC address
     */
    public static boolean getMac(String mac, byte[] out) {
        if (mac == null || mac.isEmpty() || out == null || out.length < 6) {
            return false;
        }
        String[] parts = mac.split("[-:]", -1);
        if (parts.length != 6) {
            return false;
        }
        byte[] octets = new byte[6];
        for (int i = 0; i < 6; i++) {
            String part = parts[i];
            if (part.length() != 2) {
                return false;
            }
            int high = hexValue(part.charAt(0));
            int low = hexValue(part.charAt(1));
            if (high < 0 || low < 0) {
                return false;
            }
            octets[i] = (byte) ((high << 4) | low);
        }
        System.arraycopy(octets, 0, out, 0, 6);
        return true;
    }

    /**
     * Value of an ASCII hex digit, or -1
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    /**
     * Whether the host answers within about one second
     *
     * @param ip the host address
     * @return false for an empty address, an unknown host or no answer
     */
    public static boolean isAvailableByPing(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            // Tries ICMP echo, or a TCP echo request where ICMP is not permitted.
            return InetAddress.getByName(ip).isReachable(PING_TIMEOUT);
        } catch (Exception e) {
            return false;
        }
    }
}
