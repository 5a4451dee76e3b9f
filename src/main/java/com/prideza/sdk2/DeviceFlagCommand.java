/*
 * Builds one datagram-style packet that carries an on/off flag to the printer whose MAC address is
 * given. The constructor parses the MAC into address once, and getBytes later lays out "B[", the
 * six raw MAC bytes, "]", the fixed signature and a single '1' or '0' character.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

/** Send device flag for network printer */
public class DeviceFlagCommand extends Cmd {

  public byte[] address = new byte[6];

  public boolean enabled;

  public boolean valid;

  public static final byte[] signature = "YJKE02GPRINTERGPD".getBytes(Charset.forName("ascii"));

  public DeviceFlagCommand(String mac, boolean enabled) {
    this.enabled = enabled;
    // valid keeps the boolean returned by NetworkUtils.getMac, which fills address; getBytes
    // checks it before building anything.
    this.valid = NetworkUtils.getMac(mac, this.address);
  }

  @Override
  public byte[] getBytes() {
    if (valid) {
      // The prefix is 9 bytes: 'B', '[', six MAC bytes, ']'. With the 17-byte signature and one
      // flag byte, the packet is 27 bytes.
      int sizePrefix = 1 + 1 + 6 + 1;
      byte[] text = new byte[sizePrefix + signature.length + 1];
      text[0] = 'B';
      text[1] = '[';
      text[2] = address[0];
      text[3] = address[1];
      text[4] = address[2];
      text[5] = address[3];
      text[6] = address[4];
      text[7] = address[5];
      text[8] = ']';
      System.arraycopy(signature, 0, text, sizePrefix, signature.length);
      if (enabled) {
        text[sizePrefix + signature.length] = '1';
      } else {
        text[sizePrefix + signature.length] = '0';
      }
      return text;
    }
    // When the MAC was not accepted, there is no packet, so callers must handle null.
    return null;
  }
}

// data: B[ mac ] YJKE02GPRINTERGPD '1' | '0'
