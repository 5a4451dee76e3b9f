/*
 * Run-length compresses and expands hex text in fixed-width rows, and wraps raw bytes in Base64
 * fields with a CRC-16 trailer. zip cuts the text into rows with split and turns each run of one
 * character into a count prefix built by getLengthFlag. It writes ':' for a row equal to the row
 * before. unzip reverses this using the shared letter-to-count map, which either method fills on
 * first use. b64 and z64 encode bytes and append the checksum from crc16Xmodem.
 */
package com.prideza.sdk2.util;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ZplCompressUtil {

  /**
   * Maps each count letter to its run length: G to Y give 1 to 19, and g to z give 20 to 400 in
   * steps of 20. unzip reads it, while getLengthFlag builds the same letters arithmetically.
   */
  private static volatile Map<String, Integer> map;

  private static void initMap() {
    // Filled before it is published, so another thread never sees a partly filled map.
    Map<String, Integer> map = new HashMap<>();
    map.put("G", 1);
    map.put("H", 2);
    map.put("I", 3);
    map.put("J", 4);
    map.put("K", 5);
    map.put("L", 6);
    map.put("M", 7);
    map.put("N", 8);
    map.put("O", 9);
    map.put("P", 10);
    map.put("Q", 11);
    map.put("R", 12);
    map.put("S", 13);
    map.put("T", 14);
    map.put("U", 15);
    map.put("V", 16);
    map.put("W", 17);
    map.put("X", 18);
    map.put("Y", 19);
    map.put("g", 20);
    map.put("h", 40);
    map.put("i", 60);
    map.put("j", 80);
    map.put("k", 100);
    map.put("l", 120);
    map.put("m", 140);
    map.put("n", 160);
    map.put("o", 180);
    map.put("p", 200);
    map.put("q", 220);
    map.put("r", 240);
    map.put("s", 260);
    map.put("t", 280);
    map.put("u", 300);
    map.put("v", 320);
    map.put("w", 340);
    map.put("x", 360);
    map.put("y", 380);
    map.put("z", 400);
    ZplCompressUtil.map = map;
  }

  public static String zip(String data, int lineChar) {
    if (data == null || data.isEmpty()) {
      return "";
    }

    // Text shorter than one row is returned unchanged.
    if (data.length() < lineChar) {
      return data;
    }

    if (map == null) {
      initMap();
    }

    String lastLine = "";
    // 行
    String[] lineArr = split(data, lineChar);
    StringBuilder buffer = new StringBuilder();
    for (String rowStr : lineArr) {
      if (rowStr.length() == 0) {
        continue;
      }

      // A row equal to the previous non-empty row is written as a single ':'.
      if (lastLine.equals(rowStr)) {
        buffer.append(':');
        continue;
      }
      // 上一位
      char lastChar = rowStr.charAt(0);
      // 重复个数
      int repeat = 0;

      // 每行
      for (int i = 0; i < rowStr.length(); i++) {
        // 这一位
        char currChar = rowStr.charAt(i);
        if (lastChar == currChar) {
          repeat++;
        } else {
          // A run just ended, so write its count prefix and then the character; a run of one still
          // gets 'G'.
          buffer.append(getLengthFlag(repeat));
          buffer.append(lastChar);
          repeat = 1;
          lastChar = currChar;
        }
        // The last run is flushed at the end of each row, so runs never span rows; for example,
        // row "AAB" becomes "HAGB".
        if (i == rowStr.length() - 1) {
          buffer.append(getLengthFlag(repeat));
          buffer.append(lastChar);
        }
      }
      lastLine = rowStr;
    }

    return buffer.toString();
  }

  public static String[] split(String str, int len) {
    if (str == null) {
      return null;
    }

    if (str.length() <= len) {
      return new String[] {str};
    }

    // Example: length 10 with len 4 gives a=2 and m=2, so three pieces of 4, 4 and 2, where the
    // last piece ends at i + m.
    int a = (str.length() / len);
    int m = (str.length() % len);
    String[] ss = new String[a + (m > 0 ? 1 : 0)];

    for (int i = 0, n = 0; i < str.length(); i = i + len, n++) {
      int end = i + len;
      if (end > str.length()) {
        end = i + m;
      }
      ss[n] = str.substring(i, end);
    }
    return ss;
  }

  private static String getLengthFlag(int len) {
    if (len <= 0) {
      return "";
    }
    StringBuilder rs = new StringBuilder();
    // Splits len into multiples of 20 (lowercase letters) and a remainder of 1 to 19 (uppercase
    // letters). Each 'z' is worth 400. For example, 850 gives p=42, so "zz", then p%20=2 as 'h',
    // then r=10 as 'P', making "zzhP".
    int r = len % 20;
    int p = len / 20;
    if (p > 0) {
      if (p > 20) {
        int pp = p / 20;
        for (int i = 0; i < pp; i++) {
          rs.append('z');
        }
        char pc = (char) (103 + (p %= 20) - 1);
        // When p is a multiple of 20, pc drops to 'f' and nothing is added, because the 'z's
        // already cover it.
        if (pc >= 'g') {
          rs.append(pc);
        }
      } else {
        rs.append((char) (103 + p - 1));
      }
    }
    if (r > 0) {
      rs.append((char) (71 + r - 1));
    }

    return rs.toString();
  }

  public static String unzip(String data, int lineChar) {
    if (map == null) {
      initMap();
    }
    char[] dataChars = data.toCharArray();
    int extend = 0;
    StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < dataChars.length; i++) {
      char c = dataChars[i];
      // Needs at least lineChar characters already decoded, otherwise substring throws.
      if (c == ':') {
        // A ':' repeats the previous row, the last lineChar characters written.
        buffer.append(buffer.substring(buffer.length() - lineChar));
        continue;
      }
      char upper = Character.toUpperCase(c);
      if ((upper >= '0' && upper <= '9') || (upper >= 'A' && upper <= 'F')) {
        // A hex digit, folded to upper case, is written as many times as the count letters before
        // it add up to, and then the count resets.
        if (extend > 0) {
          for (int j = 0; j < extend; j++) {
            buffer.append(upper);
          }
        }
        extend = 0;
        continue;
      }
      // repeat count flag (case-sensitive)
      Integer integer = map.get(String.valueOf(c));
      // Characters that are neither hex digits, ':' nor count letters are skipped.
      if (integer == null) {
        continue;
      }
      if (integer <= 0) {
        continue;
      }
      // Counts add up, so "zzhP" before a digit gives 850.
      extend += integer;
    }

    return buffer.toString();
  }

  public static String b64(byte[] data) {
    byte[] b64 = Base64.getMimeEncoder().encode(data);

    // The checksum covers the encoded Base64 text, which the MIME encoder breaks into lines. Its
    // high byte and then its low byte follow the last ':' in hex.
    short crc16 = crc16Xmodem(b64, 0, b64.length);
    // CRC check
    return ":B64:" + new String(b64) + ":" + HexUtil.hex((byte) (crc16 >> 8)) + HexUtil.hex((byte) (crc16 & 0xff));
  }

  public static String z64(byte[] data) {
    try {
      byte[] z64 = ZLibUtils.zLib(data);
      byte[] b64 = Base64.getMimeEncoder().encode(z64);
      short crc16 = crc16Xmodem(b64, 0, b64.length);
      return ":Z64:" + new String(b64) + ":" + HexUtil.hex((byte) (crc16 >> 8)) + HexUtil.hex((byte) (crc16 & 0xff));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static short crc16Xmodem(byte[] bytes, int off, int len) {
    short crc = 0; // initial value
    short polynomial = 0x1021;
    for (int index = off; index < off + len; index++) {
      // The byte is sign-extended, but the cast after << 8 keeps only its low 8 bits, placed in
      // the top byte.
      short b = bytes[index];
      // (crc ^ b<8) <- exclusive OR
      crc ^= (short) (b << 8);
      for (byte i = 0; i < 8; i++) {
        // Bits are processed most significant first: when bit 15 is set, shift and XOR with the
        // polynomial, and the short cast keeps the register at 16 bits.
        if ((crc & 0x8000) != 0) {
          crc = (short) ((crc << 1) ^ polynomial);
        } else {
          crc <<= 1;
        }
      }
    }
    return crc;
  }
}
