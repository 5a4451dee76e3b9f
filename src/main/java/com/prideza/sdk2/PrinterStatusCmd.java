/*
 * Builds a status query for each instruction set and decodes the first byte of the printer's reply
 * into a PrinterState. Only the first byte is read. Each instruction set assigns its own meaning
 * to each bit, and ZPL replies are never decoded.
 */
package com.prideza.sdk2;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.model.Instruction;
import com.prideza.sdk2.model.PrinterState;

public class PrinterStatusCmd extends Cmd {

     public Instruction instruction;

     public PrinterStatusCmd(Instruction instruction) {
          this.instruction = instruction;
     }


     @Override
     public byte[] getBytes() {
          byte[] data = null;
          // An instruction with no case here leaves data null, and WriteThread then sends nothing.
          switch (instruction) {
               case TSC:
                    data = new byte[7];
                    data[0] = 0x0d;
                    data[1] = 0x0a;
                    data[2] = 0x1b;
                    data[3] = 0x21;
                    data[4] = 0x3f;
                    data[5] = 0x0d;
                    data[6] = 0x0a;
                    break;
               case ESC:
                    data = new byte[]{0x0d, 0x0a, 0x10, 0x04, 0x02, 0x0d, 0x0a};
                    break;
               case CPCL:
                    data = new byte[]{0x0d, 0x0a, 0x1b, 0x68, 0x0d, 0x0a};
                    break;
               case ZPL:
                    data = "^XA~HS^XZ".getBytes();
                    break;
          }
          return data;
     }

     /**
      * Returns null for a null or empty reply. Otherwise the decoder matching the instruction set
      * reads data[0].
      */
     public static PrinterState parseStatus(byte[] data, Instruction instruction) {

          if (data == null || data.length < 1) {
               return null;
          }

          if (instruction == Instruction.TSC) {
               parseTscStatus(data);
          } else {
               parseEscStatus(data);
          }

          switch (instruction) {

               case TSC:
                    return parseTscStatus(data);
               case ESC:
                    return parseEscStatus(data);
               case CPCL:
                    return parseCpclStatus(data);
               case ZPL:
                    return parseZplStatus(data);
          }

          return null;
     }


     public static PrinterState parseZplStatus(byte[] data) {
          // ZPL status parsing is not supported
          return null;
     }

     /**
      * Example: a status of 0x05 means the cover is open and the printer is printing, with paper
      * present.
      */
     public static PrinterState parseCpclStatus(byte[] data) {

          final byte status = data[0];

          PrinterState state = new PrinterState();
          state.setStatus(status);
          state.setOpenCover((status & 0x04) > 0);
          state.setOutOfPaper((status & 0x02) > 0);
          state.setPrinting((status & 0x01) > 0);

          return state;
     }

     /**
      * Example: 0x24 sets both the open-cover and out-of-paper flags. The other bits are kept only
      * in the raw status.
      */
     public static PrinterState parseEscStatus(byte[] data) {
          final byte status = data[0];

          PrinterState state = new PrinterState();
          state.setStatus(status);
          state.setOpenCover((status & 0x04) == 0x04);
          state.setOutOfPaper((status & 0x20) == 0x20);
          state.setOtherError((status & 0x40) == 0x40);

          return state;
     }

     /**
      * Example: 0x81 sets open cover and other error. Masking with 0x80 works on the signed byte,
      * because the byte is widened to an int before the & and the 0x80 bit survives.
      */
     public static PrinterState parseTscStatus(byte[] data) {
          final byte status = data[0];

          PrinterState state = new PrinterState();
          state.setStatus(status);
          state.setOpenCover((status & 0x01) == 0x01);
          state.setJampPaper((status & 0x02) == 0x02);
          state.setOutOfPaper((status & 0x04) == 0x04);
          state.setNoCarbon((status & 0x08) == 0x08);
          state.setPausePrint((status & 0x10) == 0x10);
          state.setPrinting((status & 0x20) == 0x20);
          state.setOtherError((status & 0x80) == 0x80);

          return state;
     }
}
