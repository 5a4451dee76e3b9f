/*
 * Builds a packet that sends an integer value to the printer with the given MAC. Its layout
 * matches the flag command, except that the tail is the decimal text of value rather than a single
 * flag byte.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

import java.nio.charset.Charset;

/** Send device value for network printer */
public class DeviceValueCommand extends Cmd {

  public byte[] address = new byte[6];

  public int value;

  public boolean valid;

  public static final byte[] signature = "YJKE02GPRINTERGPt".getBytes(Charset.forName("ascii"));

  public DeviceValueCommand(String mac, int value) {
    this.value = value;
    this.valid = NetworkUtils.getMac(mac, this.address);
  }

  @Override
  public byte[] getBytes() {
    if (valid) {
      // Produces decimal ASCII with no padding. For example, 25 gives the two bytes "25", and -7
      // gives "-7", including the minus sign.
      byte[] digitBytes = Integer.toString(value).getBytes(Charset.forName("ascii"));

      int sizePrefix = 1 + 1 + 6 + 1;
      // The length is 9 prefix bytes plus 17 signature bytes plus the digit count. For value 25
      // that is 28 bytes.
      byte[] text = new byte[sizePrefix + signature.length + digitBytes.length];
      text[0] = 'B';
      text[1] = '[';
      System.arraycopy(address, 0, text, 2, 6);
      text[8] = ']';
      System.arraycopy(signature, 0, text, sizePrefix, signature.length);
      System.arraycopy(
          digitBytes, 0, text, sizePrefix + signature.length, digitBytes.length);
      return text;
    }
    return null;
  }
}
