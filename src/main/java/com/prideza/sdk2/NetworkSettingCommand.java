/*
 * Builds a packet that assigns an IP address to the printer with the given MAC. The constructor
 * validates both strings up front. getBytes then emits "B[", six MAC bytes, "]", the signature and
 * the IP exactly as the caller typed it, in ASCII.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

/** Network setting command for printer */
public class NetworkSettingCommand extends Cmd {

  public boolean valid = false;

  public String name;

  public byte[] ip = new byte[4];

  public byte[] mac = new byte[6];

  public final byte[] signature = "YJKE02GPRINTERGPW".getBytes(Charset.forName("ascii"));

  public NetworkSettingCommand(String mac, String ip) {
    // Both parsers run as separate statements, so mac and ip are each filled whether or not the
    // other string parsed.
    boolean addrValid = NetworkUtils.getMac(mac, this.mac);
    boolean ipValid = NetworkUtils.getIP(ip, this.ip);

    if (addrValid && ipValid) {
      // name keeps the caller's IP string, and getBytes sends that text rather than the four
      // parsed bytes.
      this.name = ip;
      valid = true;
    } else {
      valid = false;
    }
  }

  @Override
  public byte[] getBytes() {
    // If either parse failed, the command yields null instead of a packet.
    if (!valid) return null;

    byte[] ipText = name.getBytes(Charset.forName("ascii"));

    int sizePrefix = 1 + 1 + 6 + 1;
    byte[] text = new byte[sizePrefix + signature.length + ipText.length];
    text[0] = 'B';
    text[1] = '[';
    text[2] = mac[0];
    text[3] = mac[1];
    text[4] = mac[2];
    text[5] = mac[3];
    text[6] = mac[4];
    text[7] = mac[5];
    text[8] = ']';
    System.arraycopy(signature, 0, text, sizePrefix, signature.length);
    System.arraycopy(ipText, 0, text, sizePrefix + signature.length, ipText.length);
    return text;
  }
}

// data: B[ mac ] YJKE02GPRINTERGPW ip
