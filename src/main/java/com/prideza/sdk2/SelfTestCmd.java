/*
 * Command that sends a self-test request. Only TSC has one, and other instruction sets send
 * nothing.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;

public class SelfTestCmd extends Cmd {

    public Instruction instruction;

    public SelfTestCmd(Instruction instruction) {
        this.instruction = instruction;
    }

    @Override
    public byte[] getBytes() {

        if (instruction == Instruction.TSC) {
            return "SELFTEST\r\n".getBytes();
        }
        // WriteThread skips empty data, so nothing is written.
        return new byte[0];

    }
}
