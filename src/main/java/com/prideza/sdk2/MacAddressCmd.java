/*
 * Command that sends a MAC address wrapped in fixed framing bytes. It returns null when the
 * address cannot be converted to six bytes.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.util.NetworkUtils;

public class MacAddressCmd extends Cmd {

    public String macAddress;

    public MacAddressCmd(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public byte[] getBytes() {
        byte[] macBytes = new byte[6];
        // When getMac succeeds, the six address bytes fill data[2..7], between the fixed prefix
        // and suffix bytes.
        if (NetworkUtils.getMac(macAddress, macBytes)) {
            byte[] data = new byte[15];
            data[0] = 0x42;
            data[1] = 0x5b;
            System.arraycopy(macBytes, 0, data, 2, macBytes.length);
            data[8] = 0x5d;
            data[9] = 0x45;
            data[10] = 0x4a;
            data[11] = 0x4b;
            data[12] = 0x45;
            data[13] = 0x30;
            data[14] = 0x32;
            return data;
        }
        // WriteThread skips null data, so an unparsable address sends nothing.
        return null;
    }
}
