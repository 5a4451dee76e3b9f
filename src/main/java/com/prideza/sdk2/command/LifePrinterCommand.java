/*
 * Stateless factory methods that each return a fresh command array for the printer. Every command
 * starts with 0x1f 0x05, followed by a selector byte and, for most commands, one or two argument
 * bytes. The int arguments are narrowed with a byte cast, so only their low 8 bits are sent. The
 * class only builds bytes, and sending them is left to the caller.
 */
package com.prideza.sdk2.command;

public class LifePrinterCommand {


    /// 基本信息
    public static byte[] getBaseInfo() {
        // The four information queries share selector 65 and differ only in the last byte, which
        // runs from 1 to 4.
        return new byte[]{
                0x1f,
                0x05,
                65,
                0x01
        };
    }
    /// 工作信息
    public static byte[] getWorkInfo() {
        return new byte[]{
                0x1f,
                0x05,
                65,
                0x02
        };
    }
    /// 状态信息
    public static byte[] getStatusInfo() {
        return new byte[]{
                0x1f,
                0x05,
                65,
                0x03,
        };
    }
    /// 用户信息
    public static byte[] getUserInfo() {
        return new byte[]{
                0x1f,
                0x05,
                65,
                0x04,
        };
    }
    /// 设置声音
    public static byte[] setSound(boolean enable) {
        // Selector 1 takes 1 to enable and 0 to disable.
        return enable ? new byte[]{
                0x1f,
                0x05,
                1,
                1,
        } : new byte[]{
                0x1f,
                0x05,
                1,
                0x00,
        };
    }
    /// 关机时间
    public static byte[] setPowerOff(int hour) {
        // The cast keeps the low 8 bits: 24 stays 24, but 300 becomes 44.
        return new byte[]{
                0x1f,
                0x05,
                2,
                (byte)hour,
        };
    }
    /// 标签尺寸
    public static byte[] setSize(int width, int height) {
        // This is the only five-byte command, with width and height each narrowed separately. For
        // example, setSize(300, 40) sends 44 and 40.
        return new byte[]{
                0x1f,
                0x05,
                3,
                (byte)width,
                (byte)height,
        };
    }
    /// 设置间隙类型
    public static byte[] setGap(int type) {
        return new byte[]{
                0x1f,
                0x05,
                4,
                (byte)type,
        };
    }
    ///自动找起点：1F 05 05
    public static byte[] home() {
        // Three bytes with no argument. selfTest follows the same form with selector 9.
        return new byte[]{
                0x1f,
                0x05,
                5,
        };
    }
    /// 打印模式
    public static byte[] changeMode(int mode) {
        return new byte[]{
                0x1f,
                0x05,
                6,
                (byte)mode,
        };
    }
    /// 设置浓度
    public static byte[] setDensity(int density) {
        return new byte[]{
                0x1f,
                0x05,
                7,
                (byte)density,
        };
    }
    /// 继续打印
    public static byte[] continuePrint() {
        // The argument byte is fixed at 1, so the caller has nothing to choose.
        return new byte[]{
                0x1f,
                0x05,
                8,
                1,
        };
    }
    ///自检打印
    public static byte[] selfTest() {
        return new byte[]{
                0x1f,
                0x05,
                9
        };
    }


}
