/*
 * Builds 11-byte version commands from a dotted four-part version string. The three methods write
 * the same fixed values in bytes 0 to 5 and the four version parts in bytes 7 to 10. They differ
 * only in the constant written to byte 6.
 */
package com.prideza.sdk2;

import java.nio.charset.Charset;

public class ProtocolCommands {
    public static final Charset ASCII = Charset.forName("ascii");

    static {
        // 结果未被使用
        "B[]G".getBytes(ASCII);
    }

    /**
     * 构建 P 系列固件的版本指令
     *
     * @param version 以 . 分隔的四段版本号
     */
    public static byte[] versionCommandP(String version) {
        String[] split = version.split("[.]");
        int[] versionArray = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            versionArray[i] = Integer.parseInt(split[i]);
        }
        byte[] array = new byte[11];
        array[0] = 0x1f;
        array[1] = 0x1b;
        array[2] = 0x1f;
        array[3] = (byte) 0x91;
        array[4] = (byte) 0x00;
        array[5] = (byte) 0x49;
        array[6] = (byte) 0x50;
        // Each part is cast to a byte, keeping only its low eight bits, so 300 is written as 44.
        array[7] = (byte) versionArray[0];
        array[8] = (byte) versionArray[1];
        array[9] = (byte) versionArray[2];
        array[10] = (byte) versionArray[3];
        return array;
    }

    public static byte[] versionCommandF(String version) {
        // Same parsing, failure cases and byte layout as versionCommandP; only byte 6 differs.
        String[] split = version.split("[.]");
        int[] versionArray = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            versionArray[i] = Integer.parseInt(split[i]);
        }
        byte[] array = new byte[11];
        array[0] = 0x1f;
        array[1] = 0x1b;
        array[2] = 0x1f;
        array[3] = (byte) 0x91;
        array[4] = (byte) 0x00;
        array[5] = (byte) 0x49;
        array[6] = (byte) 0x46;
        array[7] = (byte) versionArray[0];
        array[8] = (byte) versionArray[1];
        array[9] = (byte) versionArray[2];
        array[10] = (byte) versionArray[3];
        return array;
    }

    public static byte[] versionCommandE(String version) {
        // Same parsing, failure cases and byte layout as the two methods above; again only byte 6
        // differs.
        String[] split = version.split("[.]");
        int[] versionArray = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            versionArray[i] = Integer.parseInt(split[i]);
        }
        byte[] array = new byte[11];
        array[0] = 0x1f;
        array[1] = 0x1b;
        array[2] = 0x1f;
        array[3] = (byte) 0x91;
        array[4] = (byte) 0x00;
        array[5] = (byte) 0x49;
        array[6] = (byte) 0x45;
        array[7] = (byte) versionArray[0];
        array[8] = (byte) versionArray[1];
        array[9] = (byte) versionArray[2];
        array[10] = (byte) versionArray[3];
        return array;
    }
}
