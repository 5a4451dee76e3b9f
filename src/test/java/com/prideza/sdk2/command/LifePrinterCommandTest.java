/*
 * Checks the frames LifePrinterCommand builds and the fixed CommonCmd command-set query, comparing
 * their hex forms so each command's bytes sit in one readable literal.
 */
package com.prideza.sdk2.command;

import static org.junit.Assert.assertEquals;

import com.prideza.sdk2.util.HexUtil;

import org.junit.Test;

public class LifePrinterCommandTest {

    @Test
    public void framesStartWith1F05AndTheirSubCommand() {
        String frames = String.join(" ",
                HexUtil.hex(LifePrinterCommand.getBaseInfo()),
                HexUtil.hex(LifePrinterCommand.getWorkInfo()),
                HexUtil.hex(LifePrinterCommand.getStatusInfo()),
                HexUtil.hex(LifePrinterCommand.getUserInfo()),
                HexUtil.hex(LifePrinterCommand.setSound(true)),
                HexUtil.hex(LifePrinterCommand.setSound(false)),
                HexUtil.hex(LifePrinterCommand.setPowerOff(300)),
                HexUtil.hex(LifePrinterCommand.setSize(50, 30)),
                HexUtil.hex(LifePrinterCommand.setGap(2)),
                HexUtil.hex(LifePrinterCommand.home()),
                HexUtil.hex(LifePrinterCommand.changeMode(1)),
                HexUtil.hex(LifePrinterCommand.setDensity(8)),
                HexUtil.hex(LifePrinterCommand.continuePrint()),
                HexUtil.hex(LifePrinterCommand.selfTest()));
        // Each frame is 1F 05, a sub-command byte, then any argument bytes. Values are sent as
        // single bytes: setPowerOff(300) gives 2C, the low byte of 0x12C, and setSize(50, 30)
        // gives 32 1E.
        assertEquals("1F054101 1F054102 1F054103 1F054104 1F050101 1F050100 1F05022C 1F0503321E "
                + "1F050402 1F0505 1F050601 1F050708 1F050801 1F0509", frames);
    }

    @Test
    public void commonCommandSetQueryIsFixed() {
        assertEquals("0A1F1B1F500505500A", HexUtil.hex(CommonCmd.getCmdSet()));
    }
}
