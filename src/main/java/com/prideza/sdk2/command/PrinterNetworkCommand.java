/*
 * Builds the byte commands and HTTP requests used to change a networked printer's address
 * settings, and parses replies to a printer search. The direct builders start with a fixed
 * four-byte prefix and two selector bytes, then append the binary address. The UDP builders wrap a
 * six-byte binary MAC between 0x42 0x5B and 0x5D, then append an ASCII header and the value as
 * text. Every builder that takes an address or MAC checks it with NetworkUtils first and returns
 * an empty array if the check fails. All methods are static and share no state.
 */
package com.prideza.sdk2.command;

import com.prideza.sdk2.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class PrinterNetworkCommand {
  /**
   * 设置打印机IP 若IP的格式正确则返回对应的指令，否则返回空的数据
   *
   * @param ip IP
   * @return Data
   */
  public static byte[] setPrinterIPCommand(String ip) {
    // NetworkUtils.getIP fills this caller-owned buffer with the four octets, and its boolean
    // result decides whether a command is built at all.
    byte[] buff = new byte[4];
    if (NetworkUtils.getIP(ip, buff)) {
      // The array holds 7 prefix and selector bytes plus the 4 octets copied at offset 7, which is
      // exactly 11 bytes.
      byte[] data = new byte[11];
      data[0] = 0x1F;
      data[1] = 0x1B;
      data[2] = 0x1F;
      data[3] = (byte) 0x91;
      data[4] = 0x00;
      data[5] = 0x49;
      data[6] = 0x50;
      System.arraycopy(buff, 0, data, 7, 4);
      return data;
    }
    return new byte[0];
  }

  /**
   * 设置打印机Mac地址，若MAC地址不合法则返回空的字节数组
   *
   * @param mac MAC地址
   * @return Data
   */
  public static byte[] setPrinterMacCommand(String mac) {
    byte[] buff = new byte[6];
    if (NetworkUtils.getMac(mac, buff)) {
      // The array holds the same 7-byte prefix plus 6 MAC bytes at offset 7, so 13 bytes in total;
      // only data[6] differs from the IP form.
      byte[] data = new byte[13];
      data[0] = 0x1F;
      data[1] = 0x1B;
      data[2] = 0x1F;
      data[3] = (byte) 0x91;
      data[4] = 0x00;
      data[5] = 0x49;
      data[6] = 0x44;
      System.arraycopy(buff, 0, data, 7, 6);
      return data;
    }
    return new byte[0];
  }

  /**
   * 设置网关，若网关IP不正确则返回空的字节数组
   *
   * @param gateway 网关IP
   * @return Data
   */
  public static byte[] setPrinterGatewayCommand(String gateway) {
    byte[] buff = new byte[4];
    if (NetworkUtils.getGateway(gateway, buff)) {
      // This has the same 11-byte layout as the IP command; the gateway octets come from
      // getGateway and data[6] selects the field.
      byte[] data = new byte[11];
      data[0] = 0x1F;
      data[1] = 0x1B;
      data[2] = 0x1F;
      data[3] = (byte) 0x91;
      data[4] = 0x00;
      data[5] = 0x49;
      data[6] = 0x46;
      System.arraycopy(buff, 0, data, 7, 4);
      return data;
    }
    return new byte[0];
  }

  /**
   * 设置子网掩码，如果子网掩码不合法则返回空的字节数组
   *
   * @param netmask 子网掩码
   * @return Data
   */
  public static byte[] setPrinterNetMaskCommand(String netmask) {
    byte[] buff = new byte[4];
    if (NetworkUtils.getNetmask(netmask, buff)) {
      // This is again the 11-byte layout, with the mask octets from getNetmask and a different
      // selector in data[6].
      byte[] data = new byte[11];
      data[0] = 0x1F;
      data[1] = 0x1B;
      data[2] = 0x1F;
      data[3] = (byte) 0x91;
      data[4] = 0x00;
      data[5] = 0x49;
      data[6] = 0x45;
      System.arraycopy(buff, 0, data, 7, 4);
      return data;
    }
    return new byte[0];
  }

  /**
   * Sends the whole TCP/IP setup as one GET query to the printer's web configuration page; the
   * caller sees only the IOException raised on connect or read failures.
   */
  public static void httpSetPrinterNetwork(
      String printerIPAddress,
      boolean enableDHCP,
      int dhcpTimeout,
      String ipAddress,
      String netmask,
      String gateway)
      throws IOException {
    StringBuilder content = new StringBuilder();
    // Each address must split into at least four dot-separated parts, or the indexing below throws
    // ArrayIndexOutOfBoundsException; extra parts are ignored, and the values go into the query
    // without validation or URL encoding.
    String[] ips = ipAddress.split("[.]");
    String[] masks = netmask.split("[.]");
    String[] gateways = gateway.split("[.]");

    content.append("dhcp_mode=" + (enableDHCP ? 1 : 0));
    // The DHCP timeout field is added only when DHCP is on, so dhcpTimeout is ignored otherwise.
    if (enableDHCP) {
      content.append("&DHCP_time=").append(dhcpTimeout);
    }

    content.append("&IP_1=").append(ips[0]);
    content.append("&IP_2=").append(ips[1]);
    content.append("&IP_3=").append(ips[2]);
    content.append("&IP_4=").append(ips[3]);
    content.append("&MASK_1=").append(masks[0]);
    content.append("&MASK_2=").append(masks[1]);
    content.append("&MASK_3=").append(masks[2]);
    content.append("&MASK_4=").append(masks[3]);
    content.append("&GW_IP_1=").append(gateways[0]);
    content.append("&GW_IP_2=").append(gateways[1]);
    content.append("&GW_IP_3=").append(gateways[2]);
    content.append("&GW_IP_4=").append(gateways[3]);
    content.append("&__use_dhcp=0");
    content.append("&save=+Save+");

    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(String.format("http://%s/tcpip_cfg.htm?%s", printerIPAddress, content.toString()))
                .openConnection();

    connection.setConnectTimeout(6000);
    connection.setReadTimeout(10000);
    connection.setDoInput(true);

    // The request is sent only once the input stream is requested; up to 1024 response bytes are
    // read and then discarded.
    byte[] buff = new byte[1024];
    try {
      connection.getInputStream().read(buff, 0, 1024);
      connection.getInputStream().close();
    } finally {
      // disconnect runs in finally, so the connection is released even when the read throws.
      connection.disconnect();
    }
  }

  /**
   * Triggers a printer reboot through its web interface, using the same timeouts, request and read
   * pattern as httpSetPrinterNetwork.
   */
  public static void httpRebootPrinter(String printerIPAddress) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(String.format("http://%s/reset_srv?reboot=Reboot", printerIPAddress))
                .openConnection();

    connection.setConnectTimeout(6000);
    connection.setReadTimeout(10000);
    connection.setDoInput(true);

    byte[] buff = new byte[1024];
    try {
      connection.getInputStream().read(buff, 0, 1024);
      connection.getInputStream().close();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * 设置打印机IP地址，若格式错误将返回空的字节数组
   *
   * @param mac MAC地址
   * @param ip IP地址
   * @return Data
   */
  public static byte[] udpSetPrinterIPCommand(String mac, String ip) {
    // Both the MAC and the IP must pass validation; the binary IP bytes only act as a check, since
    // the payload carries the IP as text.
    byte[] macByte = new byte[6];
    byte[] ipByte = new byte[4];

    if (NetworkUtils.getMac(mac, macByte) && NetworkUtils.getIP(ip, ipByte)) {
      byte[] cmdHead = "YJKE02GPRINTERGPI".getBytes(Charset.forName("ascii"));
      byte[] ipStr = ip.getBytes(Charset.forName("ascii"));
      // The length is 2 lead bytes, 6 MAC bytes and the closing 0x5D (9 in all), plus the header
      // and the IP text; a 12-character IP adds 12 bytes after the header.
      byte[] data = new byte[9 + cmdHead.length + ipStr.length];

      data[0] = 0x42;
      data[1] = 0x5B;

      // The MAC occupies offsets 2 through 7, so the closing byte lands at 8 and the header starts
      // at 9.
      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);
      System.arraycopy(ipStr, 0, data, 9 + cmdHead.length, ipStr.length);

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 设置打印机网关，若格式错误则将返回空的字节数组
   *
   * @param mac MAC地址
   * @param gateway 网关
   * @return Data
   */
  public static byte[] udpSetPrinterGatewayCommand(String mac, String gateway) {
    byte[] macByte = new byte[6];
    byte[] gatewayByte = new byte[4];

    // This is the same frame as udpSetPrinterIPCommand, with a different final header letter and
    // the gateway string as the payload.
    if (NetworkUtils.getMac(mac, macByte) && NetworkUtils.getGateway(gateway, gatewayByte)) {
      byte[] cmdHead = "YJKE02GPRINTERGPW".getBytes(Charset.forName("ascii"));
      byte[] ipStr = gateway.getBytes(Charset.forName("ascii"));
      byte[] data = new byte[9 + cmdHead.length + ipStr.length];

      data[0] = 0x42;
      data[1] = 0x5B;

      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);
      System.arraycopy(ipStr, 0, data, 9 + cmdHead.length, ipStr.length);

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 设置打印机子网掩码，若格式错误则将返回空的字节数组
   *
   * @param mac MAC地址
   * @param netmask 子网掩码
   * @return Data
   */
  public static byte[] udpSetPrinterNetMaskCommand(String mac, String netmask) {
    byte[] macByte = new byte[6];
    byte[] maskByte = new byte[4];

    // This is the same frame again, with the netmask text appended after its own header.
    if (NetworkUtils.getMac(mac, macByte) && NetworkUtils.getNetmask(netmask, maskByte)) {
      byte[] cmdHead = "YJKE02GPRINTERGPS".getBytes(Charset.forName("ascii"));
      byte[] ipStr = netmask.getBytes(Charset.forName("ascii"));
      byte[] data = new byte[9 + cmdHead.length + ipStr.length];

      data[0] = 0x42;
      data[1] = 0x5B;

      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);
      System.arraycopy(ipStr, 0, data, 9 + cmdHead.length, ipStr.length);

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 设置是否启用DHCP获取IP
   *
   * @param mac mac地址
   * @param enable true 启用
   * @return Data
   */
  public static byte[] udpSetPrinterDHCPCommand(String mac, boolean enable) {
    byte[] macByte = new byte[6];

    if (NetworkUtils.getMac(mac, macByte)) {
      byte cmdHead[] = "YJKE02GPRINTERGPD".getBytes(Charset.forName("ascii"));

      // The payload is a single byte after the header, the ASCII digit '1' (0x31) for enabled or
      // '0' (0x30) for disabled.
      byte[] data = new byte[9 + cmdHead.length + 1];

      data[0] = 0x42;
      data[1] = 0x5B;

      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);
      if (enable) {
        data[9 + cmdHead.length] = 0x31;
      } else {
        data[9 + cmdHead.length] = 0x30;
      }
      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 设置DHCP获取IP超时时间
   *
   * @param mac MAC地址
   * @param timeout 超时时间
   * @return Data
   */
  public static byte[] udpSetPrinterDHCPTimeoutCommand(String mac, int timeout) {
    byte[] macByte = new byte[6];

    if (NetworkUtils.getMac(mac, macByte)) {
      byte[] cmdHead = "YJKE02GPRINTERGPt".getBytes(Charset.forName("ascii"));
      // The timeout is sent as decimal ASCII text, so 30 becomes the two bytes "30"; a negative
      // value keeps its leading '-'.
      byte[] timeoutStr = Integer.toString(timeout).getBytes(Charset.forName("ascii"));
      byte[] data = new byte[9 + cmdHead.length + timeoutStr.length];

      data[0] = 0x42;
      data[1] = 0x5B;

      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);
      System.arraycopy(timeoutStr, 0, data, 9 + cmdHead.length, timeoutStr.length);

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 重置打印机网络参数
   *
   * @param mac MAC地址
   * @return Data
   */
  public static byte[] udpResetPrinterCommand(String mac) {
    byte[] macByte = new byte[6];

    if (NetworkUtils.getMac(mac, macByte)) {
      byte[] cmdHead = "YJKE02GPRINTERGPR".getBytes(Charset.forName("ascii"));
      // The frame has no payload, only the MAC wrapper and the header.
      byte[] data = new byte[9 + cmdHead.length];

      data[0] = 0x42;
      data[1] = 0x5B;
      System.arraycopy(macByte, 0, data, 2, 6);
      data[8] = 0x5D;
      System.arraycopy(cmdHead, 0, data, 9, cmdHead.length);

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 重启打印机
   *
   * @param mac MAC地址
   * @return Data
   */
  public static byte[] udpRebootPrinterCommand(String mac) {
    byte[] macByte = new byte[6];

    if (NetworkUtils.getMac(mac, macByte)) {
      // The reboot frame is a fixed 15 bytes: the 9-byte MAC wrapper followed by six constant
      // bytes at offsets 9 through 14.
      byte[] data = new byte[15];

      data[0] = 0x42;
      data[1] = 0x5B;

      System.arraycopy(macByte, 0, data, 2, 6);

      data[8] = 0x5D;

      data[9] = 0x45;
      data[10] = 0x4A;
      data[11] = 0x4B;
      data[12] = 0x45;
      data[13] = 0x30;
      data[14] = 0x32;

      return data;
    } else {
      return new byte[0];
    }
  }

  /**
   * 打印机自检打印标签
   *
   * @param mac MAC地址
   * @return Data
   */
  public static byte[] udpPrintSelfTestLabelCommand(String mac) {
    return new byte[] {0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02};
  }

  /**
   * 搜索打印机
   *
   * @return Data
   */
  public static byte[] udpSearchPrinterCommand() {
    // The frame uses the same lead byte pair and closing 0x5D as the MAC-addressed frames, but
    // with no MAC between them and one trailing byte.
    return new byte[] {0x42, 0x5B, 0x5D, 0x47};
  }

  /**
   * 解析搜索的打印信息广播数据
   *
   * @param data 广播数据
   * @return PrinterInfoMap
   */
  public static Map<String, String> udpSearchPrinterCommandDecodeResponse(byte[] data) {
    // A null or zero-length reply returns null rather than an empty map, so callers must check for
    // null.
    if (data != null && data.length >= 1) {
      Map<String, String> result = new HashMap<>();

      // The bytes are decoded with the platform default charset.
      String dataStr = new String(data);

      // The reply is read as ';'-separated key:value pairs split at the first colon; for example
      // "a:1;b:;c" yields only {a=1}, because "b:" has nothing after its colon and "c" has none.
      String[] lines = dataStr.split(";");
      for (String line : lines) {
        if (!line.isEmpty()) {
          int indexOfColon = line.indexOf(":");
          // A colon at index 0 is accepted, so ":x" stores the value "x" under an empty key.
          if (indexOfColon > -1 && indexOfColon < line.length() - 1) {
            String key = line.substring(0, indexOfColon).trim();
            String value = line.substring(indexOfColon + 1).trim();
            // A repeated key keeps the value from its last occurrence in the reply.
            result.put(key, value);
          }
        }
      }

      return result;
    } else {
      return null;
    }
  }
}
