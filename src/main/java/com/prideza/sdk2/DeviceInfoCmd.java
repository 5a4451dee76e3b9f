/*
 * Builds the fixed device-info request and turns the printer's text reply into a
 * WifiPrinterDevice. The reply is read as "KEY:VALUE" pairs separated by ';'. parseWifiDevice
 * first builds a map with parseKeyValues, then copies known keys into the device and reformats the
 * MAC.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DeviceInfoCmd extends Cmd {


    @Override
    public byte[] getBytes() {
        // A new array is returned on every call, so callers may modify it freely.
        return new byte[]{0x42, 0x5b, 0x5d, 0x47};
    }

    /**
     * Returns null for null or empty input. Pairs without a ':' are dropped, only the first two
     * parts of a pair are kept ("A:B:C" maps A to B), and a repeated key keeps its last value. For
     * example, "ID:7;MAC:AA" gives {ID=7, MAC=AA}. The bytes are decoded with the platform default
     * charset.
     */
    public static Map<String, String> parseKeyValues(byte[] data) {

        if (data == null || data.length < 1) {
            return null;
        }

        Map<String, String> map = new HashMap<>();

        String dataStr = new String(data);

        String[] keyValues = dataStr.split(";");
        for (String keyValue : keyValues) {
            if (keyValue.isEmpty()) {
                continue;
            }
            String[] kv = keyValue.split(":");
            if (kv.length >= 2) {
                map.put(kv[0], kv[1]);
            }
        }
        return map;
    }

    /**
     * Returns null when the reply is empty, has no MAC or has an empty MAC. Any exception inside
     * the try, such as a short MAC or a non-numeric port, is logged and also yields null.
     */
    public static WifiPrinterDevice parseWifiDevice(byte[] data) {

        if (data == null || data.length == 0) {
            return null;
        }

        try {
            WifiPrinterDevice device = new WifiPrinterDevice();

            Map<String, String> map = parseKeyValues(data);
            if (map == null) {
                return null;
            }

            String mac = map.get("MAC");
            if (mac == null) {
                return null;
            }

            if (mac.isEmpty()) {
                return null;
            }

            // After spaces are removed, the MAC needs at least 12 characters. A shorter MAC throws
            // from charAt, which the catch turns into null. Characters after the twelfth are
            // ignored.
            mac = mac.replace(" ", "");

            device.setId(map.get("ID"));
            device.setName(map.get("DEVICENAME"));
            device.setVersion(map.get("VER"));
            device.setMfc(map.get("MFC"));
            device.setSn(map.get("SN"));

            // Inserts a '-' after every two characters, so "AABBCCDDEEFF" becomes
            // "AA-BB-CC-DD-EE-FF".
            byte[] macBytes = new byte[17];
            macBytes[0] = (byte) mac.charAt(0);
            macBytes[1] = (byte) mac.charAt(1);
            macBytes[2] = 0x2d; // -
            macBytes[3] = (byte) mac.charAt(2);
            macBytes[4] = (byte) mac.charAt(3);
            macBytes[5] = 0x2d;
            macBytes[6] = (byte) mac.charAt(4);
            macBytes[7] = (byte) mac.charAt(5);
            macBytes[8] = 0x2d;
            macBytes[9] = (byte) mac.charAt(6);
            macBytes[10] = (byte) mac.charAt(7);
            macBytes[11] = 0x2d;
            macBytes[12] = (byte) mac.charAt(8);
            macBytes[13] = (byte) mac.charAt(9);
            macBytes[14] = 0x2d;
            macBytes[15] = (byte) mac.charAt(10);
            macBytes[16] = (byte) mac.charAt(11);

            device.setMac(new String(macBytes));
            // DHCP is on only for the exact, case-sensitive value "Enable". A missing key counts
            // as off.
            device.setDhcp(Objects.equals(map.get("DHCP"), "Enable"));
            device.setDhcpTimeout(map.get("DTIMEOUT"));
            device.setIp(map.get("IP"));
            device.setNetmask(map.get("SUBNETWORK"));
            device.setGateway(map.get("GATEWAY"));

            // A missing PRNPORT leaves the port unset. A non-numeric PRNPORT throws, and the whole
            // device is discarded.
            String port = map.get("PRNPORT");
            if (port != null) {
                device.setPort(Integer.parseInt(port));
            }

            return device;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
