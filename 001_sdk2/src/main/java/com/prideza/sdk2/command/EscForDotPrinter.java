package com.prideza.sdk2.command;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.prideza.jzint.JzInt;
import com.prideza.jzint.JzintSymbol;
import com.prideza.sdk2.BitmapHelper;

/**
 * 此类为针式打印机的pos命令实现<br>
 * for dot-printer
 */
public class EscForDotPrinter extends Esc {
  /**
   * Draws the barcode with JzInt into a bitmap and sends it through addBitmap, so the printer
   * receives an image, not a barcode command.
   */
  @SuppressLint("SwitchIntDef")
  public void addBarcode(
      @BarcodeType int barcodeType,
      int width,
      int height,
      boolean showBarcodeText,
      int fontSize,
      String data) {
    JzintSymbol sym = new JzintSymbol();
    sym.width = width;
    sym.height = height;
    // show_hrt is 1 or 0, and the same flag also picks the 2-or-0 argument passed to JzInt.create.
    sym.show_hrt = showBarcodeText ? 1 : 0;
    sym.fontsize = fontSize;
    sym.input_mode = 0;

    // map the ESC/POS barcode type to a Zint symbology
    switch (barcodeType) {
      // Types 67 and 68 share one symbology. Any type not listed falls to the default case instead
      // of failing.
      case 65:
        sym.symbology = 34;
        break;
      case 66:
        sym.symbology = 37;
        break;
      case 67:
      case 68:
        sym.symbology = 13;
        break;
      case 69:
        sym.symbology = 8;
        break;
      case 70:
        sym.symbology = 89;
        break;
      case 71:
        sym.symbology = 18;
        break;
      case 72:
        sym.symbology = 25;
        break;
      default:
        sym.symbology = 20;
        break;
    }

    boolean preferHumanReadableTextGreaterThanBarcode = true;
    boolean clipDescenderAtDrawing = true;

    Bitmap bitmap =
        JzInt.create(
            sym,
            data,
            Typeface.DEFAULT,
            preferHumanReadableTextGreaterThanBarcode,
            clipDescenderAtDrawing,
            showBarcodeText ? 2 : 0,
            1);
    // This goes through the addBitmap override below, so the image is not centered and the third
    // argument is 0.
    addBitmap(bitmap, false);
  }

  public void addQrcode(int width, int height, String data) {
    JzintSymbol sym = new JzintSymbol();
    sym.width = width;
    sym.height = height;
    // Scale grows with the requested width: 210 gives 210 / 42 + 2 = 7.0, 100 gives about 4.38,
    // and 0 gives 2.0.
    sym.scale = width / 42.0f + 2.0f;
    sym.input_mode = 0;
    sym.symbology = 58;

    boolean preferHumanReadableTextGreaterThanBarcode = true;
    boolean clipDescenderAtDrawing = true;

    Bitmap bitmap =
        JzInt.create(
            sym,
            data,
            Typeface.DEFAULT,
            preferHumanReadableTextGreaterThanBarcode,
            clipDescenderAtDrawing,
            0,
            1);

    // The rendered code is resized to the requested width and height before it is sent.
    Bitmap qrcodeWrap = BitmapHelper.scale(bitmap, width, height, true);

    addBitmap(qrcodeWrap, false);
  }

  @Override
  public void addBitmap(@Nullable Bitmap bitmap, boolean isAlignCenter) {
    // Always passes 0 as the third argument; only isAlignCenter comes from the caller.
    super.addBitmap(bitmap, isAlignCenter, 0);
  }

  @Override
  public void setRestoreOnError(boolean enabled) {
    // Enabled sends 0 and disabled sends 2, in the frame 16, 5, value.
    int value = enabled ? 0 : 2;
    addData(new byte[] {16, 5, (byte) value});
  }

  // -------------------- unsupport
  @Override
  @Deprecated
  public void addBarcode(@BarcodeType int barcodeType, String data) {
    // These overrides only forward to Esc unchanged. The deprecation warns callers, but the
    // command bytes are still added.
    super.addBarcode(barcodeType, data);
  }

  @Override
  @Deprecated
  public void addQrcode(String data) {
    super.addQrcode(data);
  }

  @Override
  @Deprecated
  public void addQrcodeFromMemory() {
    super.addQrcodeFromMemory();
  }

  @Override
  @Deprecated
  public void setBarcodeHeight(int hByte) {
    super.setBarcodeHeight(hByte);
  }

  @Override
  @Deprecated
  public void setBarcodeHumanReadTextFont(@TextFont int font) {
    super.setBarcodeHumanReadTextFont(font);
  }

  @Override
  @Deprecated
  public void setBarcodeHumanReadTextLocation(@BarcodeHumanReadTextLocation int location) {
    super.setBarcodeHumanReadTextLocation(location);
  }

  @Override
  @Deprecated
  public void setBarcodeModuleWidth(int nByte) {
    super.setBarcodeModuleWidth(nByte);
  }

  @Override
  @Deprecated
  public void setQrcodeToMemory(String content) {
    super.setQrcodeToMemory(content);
  }

  @Override
  @Deprecated
  public void setQrcodeErrorLevel(@QrcodeErrorLevel int errorLevel) {
    super.setQrcodeErrorLevel(errorLevel);
  }

  @Override
  @Deprecated
  public void setQrcodeModuleSize(int moduleSize) {
    super.setQrcodeModuleSize(moduleSize);
  }

  @Override
  @Deprecated
  public void printAndExitPageMode() {
    super.printAndExitPageMode();
  }

  @Override
  @Deprecated
  public void printAndKeepInPageMode() {
    super.printAndKeepInPageMode();
  }

  @Override
  @Deprecated
  public void setClearPageModeBuffer() {
    super.setClearPageModeBuffer();
  }

  @Override
  @Deprecated
  public void setEnterPageMode() {
    super.setEnterPageMode();
  }

  @Override
  @Deprecated
  public void setPrintAreaInPageMode(
      int leftOffset, int topOffset, int printWidth, int printHeight) {
    super.setPrintAreaInPageMode(leftOffset, topOffset, printWidth, printHeight);
  }

  @Override
  @Deprecated
  public void setBitmapToMemory(@Nullable Bitmap bitmap, boolean enableDithering) {
    super.setBitmapToMemory(bitmap, enableDithering);
  }

  @Override
  @Deprecated
  public void addBitmapFromFlash(int index, boolean canBeMirrored, boolean isAlignCenter) {
    super.addBitmapFromFlash(index, canBeMirrored, isAlignCenter);
  }

  @Override
  @Deprecated
  public void addBitmapFromMemory(boolean canBeMirrored, boolean isAlignCenter) {
    super.addBitmapFromMemory(canBeMirrored, isAlignCenter);
  }

  @Override
  @Deprecated
  public void setBitmapToFlash(boolean enableDithering, @Nullable Bitmap... bitmaps) {
    super.setBitmapToFlash(enableDithering, bitmaps);
  }

  @Override
  @Deprecated
  public void getPrinterStatus() {
    super.getPrinterStatus();
  }

  @Override
  @Deprecated
  public void getPrinterModel() {
    super.getPrinterModel();
  }

  @Override
  @Deprecated
  public void getPrinterBrand() {
    super.getPrinterBrand();
  }

  @Override
  @Deprecated
  public void setReverseColor(boolean enable) {
    super.setReverseColor(enable);
  }

  @Override
  @Deprecated
  public void setTextMultiply(int vnH, int vnV) {
    super.setTextMultiply(vnH, vnV);
  }

  @Override
  @Deprecated
  public void setRotation90(boolean rotation90) {
    super.setRotation90(rotation90);
  }

  @Override
  @Deprecated
  public void setOpenCashDrawerRT(int pin, int onTime, int offTime) {
    super.setOpenCashDrawerRT(pin, onTime, offTime);
  }

  @Override
  @Deprecated
  public void setMotionUnit(int nHorizontal, int nVertical) {
    super.setMotionUnit(nHorizontal, nVertical);
  }

  @Override
  @Deprecated
  public void moveCursorTo(int nH) {
    super.moveCursorTo(nH);
  }

  @Override
  @Deprecated
  public void moveCursorRelativeTo(int rH) {
    super.moveCursorRelativeTo(rH);
  }

  @Override
  @Deprecated
  public void setMarginLeft(int nL) {
    super.setMarginLeft(nL);
  }

  @Override
  @Deprecated
  public void setPrintableWidth(int nL) {
    super.setPrintableWidth(nL);
  }

  @Override
  @Deprecated
  public void setPrintEnable(boolean enable) {
    super.setPrintEnable(enable);
  }

  @Override
  @Deprecated
  public void setBeepAndLedLightOnPrint(int nL, int nH, @Esc.PrintBehavior int printBehavior) {
    super.setBeepAndLedLightOnPrint(nL, nH, printBehavior);
  }
}
