/*
 * Wraps a caller-supplied byte array as a command and passes its timeout and read-until-timeout
 * setting to the Cmd setters.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;

public class RawCmd extends Cmd {
    public byte[] data;

    public RawCmd(byte[] cmd, int timeout, boolean readUntilTimeout) {
        data = cmd;
        setResponseTimeout(timeout);
        setReadUntilTimeout(readUntilTimeout);
    }

    @Override
    public byte[] getBytes() {
        // Returns the very array the constructor received, so any later change the caller makes to
        // it shows up here.
        return data;
    }
}
