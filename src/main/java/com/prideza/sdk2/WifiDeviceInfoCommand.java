/*
 * Handles the device-information exchange. getBytes returns the fixed four-byte query. The static
 * helpers turn a reply of "KEY:VALUE;" pairs into a map and then into a WifiPrinterDevice. A reply
 * without a usable MAC, or any failure while reading fields, produces null rather than a partial
 * device.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.WifiPrinterDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WifiDeviceInfoCommand extends Cmd {

  /** Parses a "KEY:VALUE;KEY:VALUE;..." response into a map. */
  public static Map<String, String> parseKeyValues(byte[] data) {
    // A null or empty reply gives null, not an empty map.
    if (data == null || data.length < 1) {
      return null;
    }
    // Decodes the reply with the platform default charset.
    String text = new String(data);
    Map<String, String> map = new HashMap<>();
    String[] split = text.split(";");
    for (String s : split) {
      if (!s.isEmpty()) {
        // Only the text up to the second colon is kept as the value: "A:1:2" maps A to "1".
        // Segments with no colon are dropped. A repeated key keeps its last value, because
        // HashMap.put overwrites.
        String[] keyValuePair = s.split(":");
        if (keyValuePair.length >= 2) {
          map.put(keyValuePair[0], keyValuePair[1]);
        }
      }
    }
    return map;
  }

  public static WifiPrinterDevice parseWifiDevice(byte[] data) {
    if (data == null || data.length == 0) {
      return null;
    }
    try {
      WifiPrinterDevice found = new WifiPrinterDevice();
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
      // Spaces are removed first, so "00 11 22 33 44 55" becomes "001122334455" before formatting.
      mac = mac.replace(" ", "");

      found.setId(map.get("ID"));

      String deviceName = map.get("DEVICENAME");
      found.setName(deviceName);

      String version = map.get("VER");
      found.setVersion(version);

      String manufacturer = map.get("MFC");
      found.setMfc(manufacturer);

      String serial = map.get("SN");
      found.setSn(serial);

      // format the 12 MAC characters as XX-XX-XX-XX-XX-XX
      String pMac = mac;
      // This expects at least 12 characters after the spaces are removed. A shorter MAC makes
      // charAt throw, and the catch below then returns null.
      byte[] sb = new byte[17];
      sb[0] = (byte) pMac.charAt(0);
      sb[1] = (byte) pMac.charAt(1);
      sb[2] = '-';
      sb[3] = (byte) pMac.charAt(2);
      sb[4] = (byte) pMac.charAt(3);
      sb[5] = '-';
      sb[6] = (byte) pMac.charAt(4);
      sb[7] = (byte) pMac.charAt(5);
      sb[8] = '-';
      sb[9] = (byte) pMac.charAt(6);
      sb[10] = (byte) pMac.charAt(7);
      sb[11] = '-';
      sb[12] = (byte) pMac.charAt(8);
      sb[13] = (byte) pMac.charAt(9);
      sb[14] = '-';
      sb[15] = (byte) pMac.charAt(10);
      sb[16] = (byte) pMac.charAt(11);
      found.setMac(new String(sb));

      String dhcp = map.get("DHCP");
      // DHCP is true only for the exact text "Enable". A missing key or any other text gives
      // false.
      found.setDhcp(Objects.equals(dhcp, "Enable"));

      String dhcpTimeout = map.get("DTIMEOUT");
      found.setDhcpTimeout(dhcpTimeout);

      String ip = map.get("IP");
      found.setIp(ip);

      String netmask = map.get("SUBNETWORK");
      found.setNetmask(netmask);

      String gateway = map.get("GATEWAY");
      found.setGateway(gateway);

      String port = map.get("PRNPORT");
      if (port != null) {
        // A non-numeric PRNPORT throws NumberFormatException, which discards the whole device, not
        // just the port.
        found.setPort(Integer.parseInt(port));
      }

      return found;

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  /// 查询设备信息: "B[]G"
  @Override
  public byte[] getBytes() {
    // Unlike the addressed commands, the brackets here enclose no MAC bytes.
    return new byte[] {'B', '[', ']', 'G'};
  }
}
