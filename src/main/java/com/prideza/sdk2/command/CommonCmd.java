package com.prideza.sdk2.command;

import com.prideza.sdk2.util.HexUtil;

public class CommonCmd {

  /**
   * @return fixed command byte sequence
   */
  public static byte[] getCmdSet() {
    // Fixed command given as space-separated hex pairs, converted on every call.
    return HexUtil.bytes("0A 1F 1B 1F 50 05 05 50 0A");
  }
}
