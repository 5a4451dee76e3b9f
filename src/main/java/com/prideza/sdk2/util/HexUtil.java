/*
 * Converts between byte arrays and hexadecimal text. The encoders emit two characters per byte by
 * looking up its high and low nibble in a 16-character table, and bytes() reverses this by parsing
 * two-character pairs.
 */
package com.prideza.sdk2.util;

import android.text.TextUtils;

public class HexUtil {

    private final static char[] HEX_ARRAY_UPPER = "0123456789ABCDEF".toCharArray();
    private final static char[] HEX_ARRAY_LOWER = "0123456789abcdef".toCharArray();

    public static String hex(byte data) {
        char[] hexChars = new char[2];
        // Masking with 0xFF maps negative bytes into 0..255, so (byte) -1 becomes 255 and encodes
        // as "FF" instead of giving a negative index.
        int v = data & 0xFF;
        hexChars[0] = HEX_ARRAY_UPPER[v >>> 4];
        hexChars[1] = HEX_ARRAY_UPPER[v & 0x0F];
        return new String(hexChars);
    }

    public static String hex(byte[] bytes) {
        // Null or empty input gives an empty string, not null.
        if (bytes == null || bytes.length == 0) return "";

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY_UPPER[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY_UPPER[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String hex(byte[] bytes, boolean uppercase) {
        if (bytes == null || bytes.length == 0) return "";

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            if (uppercase) {
                hexChars[j * 2] = HEX_ARRAY_UPPER[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY_UPPER[v & 0x0F];
            } else {
                hexChars[j * 2] = HEX_ARRAY_LOWER[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY_LOWER[v & 0x0F];
            }
        }
        return new String(hexChars);
    }

    public static String hex(byte[] bytes, String separator) {
        // Inserts the separator between the two-character pairs of the uppercase text, so {0x01,
        // 0x2A} with ":" gives "01:2A".
        String hex = hex(bytes);
        // Without this check, substring(0, 2) would throw on empty text.
        if(hex.isEmpty()) return "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(hex.substring(0, 2));
        for (int i = 2; i < hex.length(); i = i + 2) {
            stringBuilder.append(separator).append(hex.substring(i, i + 2));
        }
        return stringBuilder.toString();
    }

    public static byte[] bytes(String hexStr) {
        // Null or empty input returns null, but text made only of spaces returns an empty array.
        if (TextUtils.isEmpty(hexStr)) return null;
        // Only plain spaces are removed; any other non-hex character makes Integer.parseInt throw
        // NumberFormatException.
        hexStr = hexStr.replaceAll(" ", "");
        byte[] retBytes;
        int len = hexStr.length();
        // Odd length is padded with a leading zero and len is raised to match, so "ABC" becomes
        // "0ABC" and yields {0x0A, (byte) 0xBC}.
        if (len % 2 == 1) {
            retBytes = new byte[++len / 2];
            hexStr = "0" + hexStr;
        } else {
            retBytes = new byte[len / 2];
        }
        int index = 0;
        for (int i = 0; i < len; ) {
            // The start index is read before i += 2 runs, so this one expression both takes the
            // current pair and advances the loop.
            retBytes[index++] = (byte) Integer.parseInt(hexStr.substring(i, i += 2), 16);
        }
        return retBytes;
    }

    /**
     * 比较二个16进制字符串，忽略空格
     */
    public static boolean compareHexStrIgnoreSpace(String hexStr1, String hexStr2) {
        // Returns false if either side is null, even when both are null.
        if (hexStr1 == null || hexStr2 == null) return false;
        return hexStr1.replaceAll(" ", "").toUpperCase().equals(hexStr2.replaceAll(" ", "").toUpperCase());
    }
}
