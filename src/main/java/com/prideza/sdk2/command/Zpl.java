package com.prideza.sdk2.command;

import android.graphics.Bitmap;
import android.util.Log;

import com.prideza.fimage.FImage;
import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.command.zpl.Code128Mode;
import com.prideza.sdk2.command.zpl.DataMatrixFormat;
import com.prideza.sdk2.command.zpl.DiagonalLineMode;
import com.prideza.sdk2.command.zpl.ErrorLevel;
import com.prideza.sdk2.command.zpl.Language;
import com.prideza.sdk2.command.zpl.LengthUnit;
import com.prideza.sdk2.command.zpl.PaperType;
import com.prideza.sdk2.command.zpl.ParityMode;
import com.prideza.sdk2.command.zpl.PrintMode;
import com.prideza.sdk2.command.zpl.Rotation;
import com.prideza.sdk2.command.zpl.SpecialSysbol;
import com.prideza.sdk2.command.zpl.TextAlignment;
import com.prideza.sdk2.command.zpl.TextJustification;
import com.prideza.sdk2.command.zpl.TextOrientation;
import com.prideza.sdk2.command.zpl.ZFile;
import com.prideza.sdk2.command.zpl.ZFileType;
import com.prideza.sdk2.util.BitmapUtil;
import com.prideza.sdk2.util.HexUtil;
import com.prideza.sdk2.util.ZplCompressUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Builds ZPL as bytes appended through Cmd.addData, and most methods return this for chaining.
 * Every public method is synchronized on the instance, so the bytes of one call never interleave
 * with another thread's call. A sequence of calls made from several threads can still interleave.
 */
public class Zpl extends Cmd {

  private static final String TAG = "Zc";
  /**
   * All command names, parameters and field data are encoded as GB18030 before being appended.
   */
  private static Charset CHARSET = Charset.forName("GB18030");

  private static final String EMPTY = "";

  /**
   * These are the current control prefix, format prefix and delimiter. The three setCommand...
   * methods change them, and every command written afterwards uses the new value.
   */
  private byte commandPrefix = '~';
  private byte commandFormatprefix = '^';
  private byte commandDelimiter = ',';

  /**
   * Unboxes flag, so a null Boolean throws NullPointerException here, as it does in the overload
   * below.
   */
  private static char boolChar(Boolean flag) {
    return flag ? 'Y' : 'N';
  }

  private static char boolChar(Boolean flag, char y, char n) {
    return flag ? y : n;
  }

  /**
   * Throws IllegalArgumentException before anything is appended, so a wrong file type leaves the
   * buffer unchanged. It returns this so the command can be chained straight after the check.
   */
  private Zpl checkFileType(ZFile file, ZFileType type) {
    if (file.getType() != type) {
      throw new IllegalArgumentException("File type must be " + type);
    } else {
      return this;
    }
  }

  /**
   * Returns an empty string for a directory, a missing file or a read failure; otherwise it
   * returns the contents as hex text from HexUtil.
   */
  private String readFileHex(File file) {
    if (!file.isDirectory() && file.exists()) {
      String res = "";
      StringBuilder sb = new StringBuilder();
      byte[] tmp = new byte[1024];
      try {
        FileInputStream fis = new FileInputStream(file);
        int len;
        while ((len = fis.read(tmp, 0, 1024)) != -1) {
          sb.append(new String(tmp, 0, len));
        }
        res = HexUtil.hex(sb.toString().getBytes(), false);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return res;
    }
    return "";
  }

  // ~HS: Host Status Return
  public static byte[] getPrinterStatusBytes() {

    // Static, so a status request can be built without a Zpl instance. It always uses '~', not any
    // prefix set on an instance, and puts CR LF before the command.
    return "\r\n~HS".getBytes();
  }

  // Start format ^XA
  public synchronized Zpl pageBegin() {
    return addDataFormat("XA");
  }

  // End format ^XZ
  public synchronized Zpl pageEnd() {
    return addDataFormat("XZ");
  }

  // Writes the format prefix, the command and its delimited parameters
  public synchronized Zpl addDataFormat(String cmd, Object... args) {

    // The layout is prefix, command name, then parameters joined by the current delimiter, each
    // rendered with toString() and encoded as GB18030. For example, addDataFormat("FO", 10, 20)
    // writes "^FO10,20", and a call with no arguments writes only the prefix and name, as in
    // "^XA".
    addData(commandFormatprefix);
    addData(cmd.getBytes(CHARSET));
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        // A null argument becomes an empty field, so later parameters keep their positions: ("FB",
        // 400, null, 0) gives "^FB400,,0".
        String p = (args[i] == null ? EMPTY : args[i].toString());
        if (i == 0) {
          // The first parameter follows the command name directly, with no delimiter before it.
          addData(p.getBytes(CHARSET));
        } else {
          addData(commandDelimiter);
          addData(p.getBytes(CHARSET));
        }
      }
    }
    return this;
  }

  // ^B0: Aztec Bar Code
  public synchronized Zpl addBarcodeAztec(Rotation orientation, int barcodeHeight,
                                          boolean moreThanOneLetter, int symbol, boolean menuSymbol, int dataLength, String symbolChar,
                                          String data) {

    // Keeps at most 25 characters; shorter values pass unchanged. A null symbolChar throws
    // NullPointerException here.
    if (symbolChar.length() > 24) {
      symbolChar = symbolChar.substring(0, 25);
    }

    this.addDataFormat("B0", orientation, barcodeHeight, boolChar(moreThanOneLetter), symbol,
            boolChar(menuSymbol), dataLength, symbolChar);

    // ^FD*****^FS
    this.addText(data);

    return this;
  }

  // ^B1: Code 11 bar code.
  // Orientation Check Digit Height Print Line Print Top
  public synchronized Zpl addBarcode11(Rotation orientation, int barcodeHeight,
                                       boolean wantShowData, boolean wantShowTop, boolean checkDigit, String symbolChar) {

    // In ^B1 the check-digit flag comes before the height, unlike most of the bar codes below.
    this.addDataFormat("B1", orientation, boolChar(checkDigit), barcodeHeight,
            boolChar(wantShowData), boolChar(wantShowTop));
    // ^FD*****^FS
    this.addText(symbolChar);

    return this;
  }

  // ^B3: Code 39 bar code.
  // Orientation Check Digit Height Print Line Print Top
  public synchronized Zpl addBarcode39(Rotation orientation, int height, boolean wantShowData,
                                       boolean wantShowTop, boolean checkDigit, String symbolChar) {
    this.addDataFormat("B3", orientation, boolChar(checkDigit), height, boolChar(wantShowData),
            boolChar(wantShowTop));
    this.addText(symbolChar);
    return this;

  }

  // ^B4: Code 49 bar code.
  // Orientation Height Mode
  public synchronized Zpl addBarcode49(Rotation orientation, int barcodeHeight, boolean wantShowData,
                                       boolean startMode, char dataMode, String symbolChar) {

    // The mode letter is 'A' or 'B' only when wantShowData is true; otherwise it is 'N' whatever
    // startMode is.
    this.addDataFormat("B4", orientation, barcodeHeight,
            boolChar(wantShowData, startMode ? 'A' : 'B', 'N'), dataMode);
    this.addText(symbolChar);
    return this;
  }

  // ^B5: Planet Code bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodePlanet(Rotation orientation, int barcodeHeight,
                                           boolean printData, boolean printCheck, String symbolChar) {
    this.addDataFormat("B5", orientation, barcodeHeight, boolChar(printData),
            boolChar(printCheck));
    this.addText(symbolChar);
    return this;
  }

  // ^B7: PDF417 bar code.
  // Orientation Height Security Level Columns Rows Truncate
  public synchronized Zpl addBarcodePDF417(Rotation orientation, int barcodeHeight,
                                           int securityLevel, int numColom, int numRow, boolean wantsTruncated, String symbolChar) {
    this.addDataFormat("B7", orientation, barcodeHeight, securityLevel, numColom, numRow,
            boolChar(wantsTruncated));
    this.addText(symbolChar);
    return this;

  }

  // ^B8: EAN 8 bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodeEAN8(Rotation orientation, int barcodeHeight,
                                         boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("B8", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^B9: UPC E bar code.
  // Orientation Height Print Line Print Top Check Digit
  public synchronized Zpl addBarcodeUPCE(Rotation orientation, int barcodeHeight,
                                         boolean wantShowData, boolean printReadableCheckDigit, boolean wantPrintCheckDigit,
                                         String symbolChar) {
    this.addDataFormat("B9", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(printReadableCheckDigit), boolChar(wantPrintCheckDigit));

    this.addText(symbolChar);
    return this;
  }

  // ^BA: Code 93 bar code.
  // Orientation Height Print Line Print Top Check Digit
  public synchronized Zpl addBarcode93(Rotation orientation, int barcodeHeight,
                                       boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit, String symbolChar) {
    this.addDataFormat("BA", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit), boolChar(printTopCheckDigit));

    this.addText(symbolChar);
    return this;

  }

  // ^BC: Code 128 bar code.
  // Orientation Height Print Line Print Top Check Digit Mode
  public synchronized Zpl addBarcode128(Rotation orientation, int barcodeHeight,
                                        boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit,
                                        Code128Mode mode, String symbolChar) {
    this.addDataFormat("BC", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit), boolChar(printTopCheckDigit), mode);
    this.addText(symbolChar);
    return this;

  }

  // ^BE: EAN 13 bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodeEAN13(Rotation orientation, int barcodeHeight,
                                          boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("BE", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BF: MicroPDF417 bar code.
  // Orientation Height Mode
  public synchronized Zpl addBarcodeMicroPDF417(Rotation orientation, int barcodeHeight, int mode,
                                                String symbolChar) {
    this.addDataFormat("BF", orientation, barcodeHeight, mode);

    this.addText(symbolChar);
    return this;

  }

  // ^B2: Interleaved 2 of 5 bar code.
  // Orientation Height Print Line Print Top Check Digit
  public synchronized Zpl addBarcodeInterleaved2Of5(Rotation orientation, int barcodeHeight,
                                                    boolean wantShowData, boolean wantPrintCheckDigit, boolean printCheckDigit, String symbolChar) {
    this.addDataFormat("B2", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit), boolChar(printCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BI: Industrial 2 of 5 bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodeIndustrial2Of5(Rotation orientation, int barcodeHeight,
                                                   boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("BI", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BJ: Standard 2 of 5 bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodeStandard2Of5(Rotation orientation, int barcodeHeight,
                                                 boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("BJ", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));

    this.addText(symbolChar);
    return this;

  }

  // ^BK: ANSI Codabar bar code.
  // Orientation Check Digit Height Print Line Print Top Start Character Stop Character
  public synchronized Zpl addBarcodeBKANSICodabar(Rotation orientation, int barcodeHeight,
                                                  boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit, char startChar,
                                                  char stopChar, String symbolChar) {
    this.addDataFormat("BK", orientation, boolChar(printTopCheckDigit), barcodeHeight,
            boolChar(wantShowData), boolChar(wantPrintCheckDigit), startChar, stopChar);

    this.addText(symbolChar);
    return this;

  }

  // ^BL: LOGMARS bar code.
  // Orientation Height Print Line
  public synchronized Zpl addBarcodeLogoMars(Rotation orientation, int barcodeHeight,
                                             boolean wantShowData, String symbolChar) {
    this.addDataFormat("BL", orientation, barcodeHeight, boolChar(wantShowData));

    this.addText(symbolChar);
    return this;

  }

  // ^BM: MSI bar code.
  // Orientation Check Digit Height Print Line Print Top
  public synchronized Zpl addBarcodeMsi(Rotation orientation, int barcodeHeight,
                                        boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit, ParityMode mode,
                                        String symbolChar) {
    // The ParityMode value fills the slot right after orientation, ahead of the height.
    this.addDataFormat("BM", orientation, mode, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit), boolChar(printTopCheckDigit));

    this.addText(symbolChar);
    return this;

  }

  // ^BP: Plessey bar code.
  // Orientation Check Digit Height Print Line Print Top
  public synchronized Zpl addBarcodePlessey(Rotation orientation, int barcodeHeight,
                                            boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit, String symbolChar) {
    this.addDataFormat("BP", orientation, boolChar(printTopCheckDigit), barcodeHeight,
            boolChar(wantShowData), boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BQ: QR Code bar code.
  // Model Magnification Error Mask
  public synchronized Zpl addBarcodeQRCODE(boolean model2, int barcodeHeight, ErrorLevel errorLevel,
                                           int mask, String symbolChar) {
    // Orientation is always ROTATE_0 and model2 selects '2' or '1'. barcodeHeight fills the
    // magnification slot.
    this.addDataFormat("BQ", Rotation.ROTATE_0, boolChar(model2, '2', '1'), barcodeHeight,
            errorLevel, mask);
    this.addText(symbolChar);
    return this;

  }

  // ^BS: UPC/EAN Extensions bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodeUPCEANExtend(Rotation orientation, int barcodeHeight,
                                                 boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("BS", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BU: UPC A bar code.
  // Orientation Height Print Line Print Top Check Digit
  public synchronized Zpl addBarcodeUPCA(Rotation orientation, int barcodeHeight,
                                         boolean wantShowData, boolean wantPrintCheckDigit, boolean printTopCheckDigit, String symbolChar) {
    this.addDataFormat("BU", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit), boolChar(printTopCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BX: Data Matrix bar code.
  // Orientation Height Symbol Quality Columns Rows Format Escape
  public synchronized Zpl addBarcodeDataMatrix(Rotation orientation, int barcodeHeight, int escape,
                                               int columns, int rows, DataMatrixFormat format, char escapeChar, int sizeOfSquare,
                                               String symbolChar) {
    this.addDataFormat("BX", orientation, barcodeHeight, escape, columns, rows, format, escapeChar,
            sizeOfSquare);

    this.addText(symbolChar);
    return this;

  }

  // ^BZ: POSTNET bar code.
  // Orientation Height Print Line Print Top
  public synchronized Zpl addBarcodePostNet(Rotation orientation, int barcodeHeight,
                                            boolean wantShowData, boolean wantPrintCheckDigit, String symbolChar) {
    this.addDataFormat("BZ", orientation, barcodeHeight, boolChar(wantShowData),
            boolChar(wantPrintCheckDigit));
    this.addText(symbolChar);
    return this;

  }

  // ^BY: Default Bar Code settings.
  public synchronized Zpl setBarcodeDefaultSize(int gridWidth, float narrowRatio, int barcodeHeight,
                                                String symbolChar) {
    // Locale.US guarantees a '.' decimal point; the ',' used by some locales would be read as a
    // parameter delimiter. For example, 2.5f is written as "2.5". The following addText then
    // writes ^FD...^FS.
    this.addDataFormat("BY", gridWidth, String.format(Locale.US, "%.1f", narrowRatio),
            barcodeHeight);

    this.addText(symbolChar);
    return this;
  }

  // ^CC: Change Format Prefix.
  public synchronized Zpl setCommandFormatPrefix(byte prefix) {
    // ^CC itself goes out with the current prefix, which the printer still knows; every later
    // format command from this instance starts with the new prefix.
    addDataFormat("CC", (char) prefix);
    this.commandFormatprefix = prefix;
    return this;
  }

  // ^CD: Change Delimiter.
  public synchronized Zpl setCommandFormatDelimiter(byte delimiter) {
    // Every format command written after this one separates its parameters with the new delimiter.
    this.commandDelimiter = delimiter;
    return addDataFormat("CD", (char) delimiter);
  }

  // ^CT: Change Control Prefix.
  public synchronized Zpl setCommandPrefix(byte prefix) {
    // Only the tilde commands here read commandPrefix (~EG, ~TA, ~PS, ~WC, ~JD/~JE, ~DN). Format
    // commands keep using commandFormatprefix.
    this.commandPrefix = prefix;
    return addDataFormat("CT", (char) prefix);
  }

  // ^FB: Field Block.
  // Width Lines Spacing between lines Justification Hanging indent
  public synchronized Zpl addTextBlock(int blockDotsWidth, int maxlines, int spacingLines,
                                       TextJustification align, int hangingIndent) {
    this.addDataFormat("FB", blockDotsWidth, maxlines, spacingLines, align, hangingIndent);
    return this;
  }

  // ^FD: Field Data
  public synchronized Zpl addText(String text) {

    // Every field data string is closed with ^FS, and a null text writes an empty ^FD.
    return addDataFormat("FD", text).addFieldSeparator();
  }

  // ^FH: Field Hexadecimal Indicator
  // Escape Character
  public synchronized Zpl addTextESC(char esc) {
    this.addDataFormat("FH", esc);
    return this;
  }

  // ^FR: Field Reverse Print
  public synchronized Zpl addTextReverseColor(String text) {
    return this.addDataFormat("FR").addText(text);

  }

  // ^GS: Graphic Symbol
  // Orientation Height Width, then the special symbol character as field data
  public synchronized Zpl addTextSpecialSysbol(Rotation orientation, int height, int width,
                                               SpecialSysbol symbol) {
    this.addDataFormat("GS", orientation, height, width).addText(symbol.toString());
    return this;
  }

  // ^FN: Field Number
  public synchronized Zpl setTextId(int id) {
    return this.addDataFormat("FN", id);
  }

  // ^FO: Field Origin
  public synchronized Zpl moveTo(int x, int y) {

    return this.addDataFormat("FO", x, y);
  }

  // ^FP: Field Parameter
  public synchronized Zpl setTextParam(TextOrientation orientation, int dotsWidth) {

    return this.addDataFormat("FP", orientation, dotsWidth);
  }

  // ^FT: Field Typeset
  public synchronized Zpl setTextCompose(int x, int y) {

    return this.addDataFormat("FT", x, y);
  }

  // ^FV: Field Variable
  public synchronized Zpl setTextVariable(byte[] text) {
    return this.addDataFormat("FV", new String(text, CHARSET));
  }

  // ^FW: Field Orientation
  public synchronized Zpl setTextAlignAndRotation(Rotation rotation, TextAlignment align) {

    return this.addDataFormat("FW", rotation, align);
  }

  // ^FD + ^SF: Field Data with Serialization Field
  public synchronized Zpl addTextSerialized(String textData, String maskString, int incVal) {
    // ^SF sits between the field data and ^FS, so the serialization applies to that field.
    return this.addDataFormat("FD", textData).addDataFormat("SF", maskString, incVal)
            .addFieldSeparator();
  }

  // ^SN: Serialization Data
  public synchronized Zpl addTextSerialized(int startValue, int incvalue, boolean leadingZero) {
    return this.addDataFormat("SN", startValue, incvalue, boolChar(leadingZero));
  }

  // ^TB: Text Blocks
  public synchronized Zpl addTextBlock(Rotation rotation, int textBlockHeight,
                                       int numberOfTextBlocks) {
    return this.addDataFormat("TB", rotation, textBlockHeight, numberOfTextBlocks);
  }

  // ^FX: Comment
  public synchronized Zpl addComment(String comment) {

    return this.addDataFormat("FX", comment);
  }

  // ^GB: Graphic Box.
  // Width Height Border Thickness Color Rounding
  public synchronized Zpl addBox(int width, int height, int borderThickness, boolean isFull,
                                 int rounding) {

    // Filling sets the border thickness to the height, which gives a solid box; the color is
    // always 'B'. For example, addBox(200, 4, 1, true, 0) writes "^GB200,4,4,B,0^FS".
    return this
            .addDataFormat("GB", width, height, isFull ? height : borderThickness, 'B', rounding)
            .addFieldSeparator();
  }

  // Line drawn as a filled ^GB box
  public synchronized Zpl addLine(int width, int height) {

    // The height doubles as the thickness, so addLine(300, 2) writes "^GB300,2,2,B,0^FS".
    return this.addBox(width, height, 1, true, 0);
  }

  // ^GD: Graphic Diagonal Line.
  // Width Height Border Thickness Color Orientation
  public synchronized Zpl addDiagonalLine(int width, int height, int lineThickness,
                                          DiagonalLineMode diagonalDirection) {

    return this.addDataFormat("GD", width, height, lineThickness, 'B', diagonalDirection);
  }

  // ^GC: Graphic Circle.
  // Diameter Border Thickness Color
  public synchronized Zpl addCircle(int circleDiameter, int borderThickness, boolean isFull) {

    // The first field is twice the argument, so circleDiameter acts as a radius, and filling sets
    // the thickness to that same value. For example, addCircle(50, 3, true) writes "^GC100,50,B",
    // while addCircle(50, 3, false) writes "^GC100,3,B".
    return this.addDataFormat("GC", circleDiameter * 2, isFull ? circleDiameter : borderThickness,
            'B');
  }

  // ^GE: Graphic Ellipse.
  // Width Height Border Thickness Color
  public synchronized Zpl addOval(int width, int height, int borderThickness, boolean isFull) {

    // A filled ellipse uses the shorter side as its border thickness: addOval(100, 60, 2, true)
    // writes "^GE100,60,60,B".
    int diameter = Math.min(width, height);
    return this.addDataFormat("GE", width, height, isFull ? diameter : borderThickness, 'B');
  }

  // ^GF: Graphic Field.
  // Compression Type Binary Byte Count Graphic Field Count Bytes Per Row Data String
  public synchronized Zpl addBitmap(Bitmap image, BitmapDataFormat compressionType,
                                    boolean useFImage) {
    // An unusable bitmap is logged and skipped. Nothing is appended, and the chain continues with
    // this instance.
    if (image == null) {
      Log.e(TAG, "bitmap can not be null", new NullPointerException());
      return this;
    }
    if (image.isRecycled()) {
      Log.e(TAG, "bitmap is recycled", new IllegalStateException());
      return this;
    }
    if (image.getWidth() < 1 || image.getHeight() < 1) {
      Log.e(TAG, "bitmap width or height canot be less than 1", new IllegalStateException());
      return this;
    }

    // Width must be a multiple of 8 dots
    if (image.getWidth() % 8 != 0) {
      // Rounds the width up to the next multiple of 8 and scales the height by the same ratio,
      // truncating the result. For example, a 100x50 bitmap becomes 104 wide and (int)(104 * 50 /
      // 100) = 52 high.
      int w = (int) (Math.ceil((float) image.getWidth() / 8l) * 8);
      int h = (int) (1f * w * image.getHeight() / image.getWidth());
      image = BitmapUtil.resizeBitmap(image, w, h);
    }

    // After the resize the width is a multiple of 8, so this division is exact; a 104-dot row
    // packs into 13 bytes.
    int bytesPerRow = (int) Math.ceil((float) image.getWidth() / 8);

    if (useFImage) {
      // Thresholding runs only when useFImage is true, and only after the width has been padded.
      image = FImage.threshold(image, 0, 1, useFImage);
    }

    byte[] binary = BitmapUtil.getDotMatrixOfBitmapForPrint(image, false);

    switch (compressionType) {
      case BINARY:
        // For raw data both counts are the array length. The comma and bytes are appended directly
        // so the binary values do not pass through toString() or the charset.
        this.addDataFormat("GF", compressionType, binary.length, binary.length, bytesPerRow);
        this.addData((byte) ',');
        this.addData(binary);
        this.addFieldSeparator();
        break;
      case HEXADECIMAL_ASCII:
        // For ASCII data the byte count matches the field count, binary.length.
        // An empty hex string writes nothing for this image.
        String hex = HexUtil.hex(binary, false);
        if (!hex.isEmpty()) {
          this.addDataFormat("GF", compressionType, binary.length, binary.length, bytesPerRow);
          this.addData((byte) ',');
          this.addData(hex.getBytes(CHARSET));
          this.addFieldSeparator();
        }
        break;
      case COMPRESSED_ASCII:
        String data = ZplCompressUtil.z64(binary);
        // A null result from ZplCompressUtil.z64 writes nothing for this image.
        if (data != null) {
          this.addDataFormat("GF", BitmapDataFormat.ASCII, data.length() - 5, binary.length,
                  bytesPerRow, data);
          this.addFieldSeparator();
          this.addData("\r\n".getBytes(CHARSET));
        }
        break;
    }

    return this;
  }

  // ^IM: Image Move
  public synchronized Zpl addBitmap(ZFile file) {
    // Only PICTURE and PNG files are accepted; any other type throws before a byte is written.
    if (file.getType() != ZFileType.PICTURE && file.getType() != ZFileType.PNG) {
      throw new IllegalArgumentException("file type must be CRF or PNG");
    }
    return this.addDataFormat("IM", file).addFieldSeparator();
  }

  // ^IS: Image Save, without printing
  public synchronized Zpl saveCurrentAsBitmap(ZFile file) {
    if (file.getType() != ZFileType.PNG && file.getType() != ZFileType.PICTURE) {
      throw new IllegalArgumentException("file type must be CRF or PNG");
    }
    // 'N' stores the image without printing it; saveCurrentAsBitmapAndPrint sends 'Y' instead.
    return this.addDataFormat("IS", file, 'N');
  }

  // ^IS: Image Save, then print
  public synchronized Zpl saveCurrentAsBitmapAndPrint(ZFile file) {
    if (file.getType() != ZFileType.PNG && file.getType() != ZFileType.PICTURE) {
      throw new IllegalArgumentException("file type must be CRF or PNG");
    }

    return this.addDataFormat("IS", file, 'Y');
  }

  // ^HF: Request Stored Format
  public synchronized Zpl getUploadedZpl(ZFile file) {
    return checkFileType(file, ZFileType.ZPL).addDataFormat("HF", file);
  }

  // ^HG: Request Stored Graphic
  public synchronized Zpl getUploadedPicture(ZFile file) {

    return checkFileType(file, ZFileType.PICTURE).addDataFormat("HG", file);
  }

  // Host Configuration Status Return
  public synchronized Zpl getPrinterConfiguration() {
    return this.addDataFormat("HH");
  }

  // Host RAM Status Return
  public synchronized Zpl getPrinterMemoryInfo() {
    return this.addDataFormat("HM");
  }

  // Host Status Return
  public synchronized Zpl getPrinterStatus() {
    return this.addDataFormat("HS");
  }

  /**
   * ^JB: Initialize Memory Device (初始化内存设备)
   *
   * @param format Memory Device Character
   * @return this
   */
  public synchronized Zpl initMemoryDevice(char format) {
    return addDataFormat("JB", format);
  }

  /**
   * ^ID: Object Delete (移除文件)
   *
   * @param file Object to be deleted
   * @return this
   */
  public synchronized Zpl deleteFile(ZFile file) {
    return addDataFormat("ID", file);
  }

  // ~EG: 删除所有图片
  public synchronized Zpl deleteAllPicture() {

    // Tilde commands use commandPrefix, take no parameters here, and are not closed with ^FS.
    addData(commandPrefix);
    addData("EG".getBytes(CHARSET));
    return this;
  }

  // ^LH: Label Home.
  // x axis y axis
  public synchronized Zpl setReferencePoint(int x, int y) {
    return this.addDataFormat("LH", x, y).addFieldSeparator();
  }

  // ^LS: Label Shift, ^LT: Label Top.
  public synchronized Zpl setOffset(int xOffset, int yOffset) {
    // ^LS and ^LT each get their own ^FS.
    this.addDataFormat("LS", xOffset).addFieldSeparator();
    return this.addDataFormat("LT", yOffset).addFieldSeparator();
  }

  // ^MC: Map Clear
  public synchronized Zpl setCleanUpAfterPrint(boolean state) {
    return this.addDataFormat("MC", boolChar(state, 'Y', 'N'));
  }

  // ^MD: Media Darkness.
  public synchronized Zpl setDensity(int density) {
    return this.addDataFormat("MD", density);
  }

  // ^MM: Print Mode.
  // Mode
  public synchronized Zpl setTearMode(boolean turn) {
    // true gives 'T' and false gives 'U'.
    return this.addDataFormat("MM", boolChar(turn, 'T', 'U'));
  }


  // ~TA: Tear-off Adjust Position
  public synchronized Zpl setTearOffset(int tearOffset) {
    addData(commandPrefix);
    // The offset is zero-padded to three characters: 5 gives "~TA005", -5 gives "~TA-05", and 1234
    // is written in full as "~TA1234".
    addData(("TA" + String.format(Locale.US, "%03d", tearOffset)).getBytes(CHARSET));
    return this;
  }

  // ^MN: Media Tracking.
  public synchronized Zpl setPaperType(PaperType mediaTracking, int customLabelLength) {
    return this.addDataFormat("MN", mediaTracking, customLabelLength).addFieldSeparator();
  }

  // ^MT: Media Type.
  public synchronized Zpl setPrintMode(PrintMode mediaType) {

    return this.addDataFormat("MT", mediaType);
  }

  // ^MU: Set Units of Measurement.
  public synchronized Zpl setGlobalLengthUnit(LengthUnit unit) {
    return this.addDataFormat("MU", unit);
  }

  // ^PH
  public synchronized Zpl setFeedToBlackLineAfterPrint() {
    return this.addDataFormat("PH");
  }

  // ^PM: Print Mirror Image of Label.
  public synchronized Zpl setHorizontalMirror(boolean mirrorOn) {
    return this.addDataFormat("PM", boolChar(mirrorOn));
  }

  // ^PW: Print Width, ^LL: Label Length.
  public synchronized Zpl setSize(int width, int length) {

    // ^PW and ^LL share one trailing ^FS.
    return this.addDataFormat("PW", width)
            .addDataFormat("LL", length)
            .addFieldSeparator();
  }

  // ^PO: Print Orientation.
  public synchronized Zpl setVerticalReverse(boolean isReverse) {
    // true gives 'I' and false gives 'N'.
    return this.addDataFormat("PO", boolChar(isReverse, 'I', 'N'));
  }

  // ^PQ: Print Quantity.
  // Qty Pause Replicates Override
  public synchronized Zpl setPrintCount(int qty, int pause, int replicates, boolean done) {
    return this.addDataFormat("PQ", qty, pause, replicates, boolChar(done));
  }

  // 设置打印数量
  public synchronized Zpl setPrintCount(int qty) {
    // Uses no pause and no replicates, with override 'N'.
    return setPrintCount(qty, 0, 0, false);
  }

  // ^PR: Print Rate.
  // Print speed
  public synchronized Zpl setSpeed(int speed) {

    return this.addDataFormat("PR", speed);
  }

  // ~PS: Print Start.
  public synchronized Zpl setPrintStart() {
    addData(commandPrefix);
    addData("PS".getBytes(CHARSET));
    return this;
  }

  // ~WC: Print Configuration Label
  public synchronized Zpl setPrintDeviceInfo() {
    addData(commandPrefix);
    addData("WC".getBytes(CHARSET));
    return this;
  }

  // ^WD: Print Directory Label
  public synchronized Zpl setPrintMemoryInfo(ZFile file) {

    return addDataFormat("WD", file);
  }

  // ^SE: Select Encoding Table
  public synchronized Zpl setEncoding(ZFile file) {
    checkFileType(file, ZFileType.ENCODE);
    return addDataFormat("SE", file);
  }

  // ^TO: Transfer Object, then delete the source
  public synchronized Zpl moveFile(ZFile source, ZFile target) {
    // The ^ID for the source is queued after ^TO, so in the byte stream the delete follows the
    // transfer.
    return this.addDataFormat("TO", source, target).deleteFile(source);

  }

  // ^TO: Transfer Object
  public synchronized Zpl copyFile(ZFile source, ZFile target) {
    return this.addDataFormat("TO", source, target);

  }

  // ^JU: Restore Factory Settings
  public synchronized Zpl setFactoryParameter() {
    return this.addDataFormat("JU", 'F');
  }

  // ^JU: Restore Factory Internet Parameter
  public synchronized Zpl setFactoryInternetParameter() {
    return this.addDataFormat("JU", 'N');
  }

  // ^JU: Restore Saved Setting
  public synchronized Zpl setSavedParameter() {
    return this.addDataFormat("JU", 'R');
  }

  // ^JU: Save Current Setting
  public synchronized Zpl saveParameter() {
    return this.addDataFormat("JU", 'S');
  }

  // ^CI: Change International Encoding
  public synchronized Zpl setPrintLanguage(Language printLanguage) {
    return this.addDataFormat("CI", printLanguage);
  }

  // ^CM: Change Memory Letter Designation
  public synchronized Zpl setMemoryDeviceAlias(String imageDeviceAlias, String softDeviceAlias,
                                               String fontDeviceAlias, String formatDeviceAlias) {
    return this.addDataFormat("CM", imageDeviceAlias, softDeviceAlias, fontDeviceAlias,
            formatDeviceAlias);
  }

  // ^CV: Code Validation (确定参数)
  public synchronized Zpl setCodeValidation(boolean confirm) {
    return this.addDataFormat("CV", boolChar(confirm));
  }

  // ~JD / ~JE: Enable / Disable Communications Diagnostics
  public synchronized Zpl setTransferDebug(boolean toDebug) {
    addData(commandPrefix);
    // true sends ~JD and false sends ~JE.
    addData((toDebug ? "JD" : "JE").getBytes(CHARSET));
    return this;
  }

  // ^JM: Set Dots per Millimeter
  public synchronized Zpl setResolutionZoom(boolean highResolution) {
    // true selects 'B' and false selects 'A'.
    return this.addDataFormat("JM", boolChar(highResolution, 'B', 'A')).addFieldSeparator();

  }

  // ^CF: Change Alphanumeric Default Font
  public synchronized Zpl setDefaultFont(char font, int height, int width) {
    // Height is written before width.
    return this.addDataFormat("CF", font, height, width);

  }

  // Select font (selective font)
  public synchronized Zpl setFont(char font, Rotation orientation, int height, int width) {
    // As with ^CF, height is written before width; the orientation follows the font letter directly.
    return addDataFormat("A" + font, orientation, height, width);

  }

  // User custom font selection (用户自定义选择)
  public synchronized Zpl setFont(ZFile fontFileName, Rotation orientation, int height, int width) {
    // Orientation comes first and the font file last, with no font letter.
    return addDataFormat("A@", orientation, height, width, fontFileName);

  }

  // ^CW: Font Identifier
  public synchronized Zpl setFontId(char font, ZFile fontFileName) {
    return addDataFormat("CW", font, fontFileName);

  }

  @Deprecated
  public synchronized Zpl uploadFont(File binFile, ZFile fontFileName, Rotation orientation,
                                     int height, int width, int space, int space2, int space3, String desc) {
    checkFileType(fontFileName, ZFileType.TYPEFACE);
    return this.addDataFormat("DB", fontFileName, "FNT", orientation, width, height, space, space2,
            space3, desc);
  }

  @Deprecated
  public synchronized Zpl uploadEncoding(File real, ZFile encodeZFile, int totalByte) {
    checkFileType(encodeZFile, ZFileType.ENCODE);
    return this.addDataFormat("DE", encodeZFile, totalByte);
  }

  @Deprecated
  public synchronized Zpl uploadZpl(ZFile fileWithoutExt, String data) {
    checkFileType(fileWithoutExt, ZFileType.ZPL);
    this.addDataFormat("DF", fileWithoutExt);
    this.addFieldSeparator();
    addData(data.getBytes(CHARSET));
    return this;
  }

  @Deprecated
  public synchronized Zpl uploadBitmap(ZFile graphZFile, long bytesOfBitmap, int bytesPerRow,
                                       byte[] data) {
    checkFileType(graphZFile, ZFileType.PICTURE);
    return this.addDataFormat("DG", graphZFile, bytesOfBitmap, bytesPerRow,
            new String(data, CHARSET));
  }

  @Deprecated
  public synchronized Zpl uploadBitmapCancel() {
    addData(commandPrefix);
    addData("DN".getBytes(CHARSET));
    return this;

  }

  @Deprecated
  public synchronized Zpl uploadTrueTypeFont(ZFile trueTypeFontZFile, long bytesOfTrueType,
                                             byte[] data) {
    return this.addDataFormat("DU", trueTypeFontZFile, bytesOfTrueType, new String(data, CHARSET));
  }

  // ^FS: Field Separator
  public synchronized Zpl addFieldSeparator() {

    // Uses the current format prefix, so ^FS follows any change made by setCommandFormatPrefix.
    addData(commandFormatprefix);
    addData("FS".getBytes(CHARSET));
    return this;
  }

}
