/*
 * Command that returns a fixed byte sequence chosen by the instruction set. Only TSC and ESC have
 * bytes, and every other instruction sends nothing.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;

public class InstructionCmd extends Cmd {

     /**
      * These static arrays are shared by every instance and returned directly, so changing a
      * returned array changes what all later commands send.
      */
     public static final byte[] tscCommand = "\r\n~!T\r\n".getBytes();
     public static final byte[] escCommand = new byte[]{0x1d, 0x49, 0x43};
     public final Instruction instruction;

     public InstructionCmd(Instruction instruction) {
          this.instruction = instruction;
     }

     @Override
     public byte[] getBytes() {
          if (instruction == Instruction.TSC) {
               return tscCommand;
          } else if (instruction == Instruction.ESC) {
               return escCommand;
          }
          // WriteThread skips empty data, so for other instructions nothing is written.
          return new byte[0];
     }
}
