package com.prideza.sdk2.command;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.prideza.jzint.JzInt;
import com.prideza.jzint.JzintSymbol;
import com.prideza.sdk2.util.BitmapUtil;

/**
 * @Description: 针式打印机使用的ESC指令
 */
public class EscForDotPrinter extends Esc {
    /**
     * 添加条形码打印
     *
     * @param type       条形码类型(参考Esc类常量)
     * @param width      条形码宽度
     * @param height     条形码高度
     * @param showHRT    是否打印字符
     * @param fontsize   字符字体大小
     * @param barcodeStr 条形码内容
     */
    @SuppressLint("SwitchIntDef")
    public void addBarcode(@BarcodeType int type, int width, int height, boolean showHRT, int fontsize,
                           String barcodeStr) {
        // Builds the barcode as a bitmap instead of sending barcode commands. The text size and
        // the text flag passed to JzInt.create below both follow showHRT.
        JzintSymbol symbol = new JzintSymbol();

        symbol.width = width;
        symbol.height = height;
        symbol.show_hrt = showHRT ? 1 : 0;
        symbol.fontsize = fontsize;
        symbol.input_mode = 0;

        // 将条形码类型映射为Jzint的码制编号
        switch (type) {
            case BARCODE_UPC_A:
                symbol.symbology = 34;
                break;
            case BARCODE_UPC_E:
                symbol.symbology = 37;
                break;
            case BARCODE_EAN13:
            case BARCODE_EAN8:
                symbol.symbology = 13;
                break;
            case BARCODE_CODE39:
                symbol.symbology = 8;
                break;
            case BARCODE_ITF:
                symbol.symbology = 89;
                break;
            case BARCODE_CODABAR:
                symbol.symbology = 18;
                break;
            case BARCODE_CODE93:
                symbol.symbology = 25;
                break;
            default:
                symbol.symbology = 20;
        }

        // When showHRT is false this argument is 0, so no text area is drawn. The bitmap goes
        // through addBitmap without cutting.
        Bitmap bitmap = JzInt.create(symbol, barcodeStr, Typeface.DEFAULT, true, true,
                showHRT ? 2 : 0, 1);
        addBitmap(bitmap, false);
    }

    /**
     * 添加二维码
     *
     * @param width         二维码宽度
     * @param height        二维码高度
     * @param qrcodeContent 二维码内容
     */
    public void addQrcode(int width, int height, String qrcodeContent) {
        // JzInt sizes the symbol by scale, not by width and height, so the result is resized to
        // the exact requested size afterwards.
        JzintSymbol symbol = new JzintSymbol();
        symbol.width = width;
        symbol.height = height;
        // Float division, so the scale grows smoothly with width. For example, width 84 gives 84 /
        // 42 + 2 = 4.0, and width 210 gives 5 + 2 = 7.0.
        symbol.scale = width / 42.0F + 2.0F;
        symbol.input_mode = 0;
        symbol.symbology = 58;
        Bitmap bitmap =
                JzInt.create(symbol, qrcodeContent, Typeface.DEFAULT, true, true, 0, 1);
        // The resize makes the printed size exactly width by height dots, whatever size JzInt
        // produced.
        bitmap = BitmapUtil.resizeBitmap(bitmap, width, height, true);
        addBitmap(bitmap, false);
    }

    /**
     * 添加位图打印
     * 以固定参数0调用{@link Esc}的位图打印方法
     *
     * @param bitmap 位图对象
     * @param isCut  打印完成后是否切纸
     */
    @Override
    public void addBitmap(@Nullable Bitmap bitmap, boolean isCut) {
        // Every bitmap from this class, including the generated barcodes and QR codes, is sent
        // with the fixed third argument 0.
        super.addBitmap(bitmap, isCut, BITMAP_MODE_8_BITS);
    }

    /**
     * 设置错误恢复模式
     *
     * @param isEnable true 打印机自动切换回正确页模式继续执行页模式命令
     *                 false 打印机不会自动切换回正确页模式而忽略页模式命令，直到页模式正确为止
     */
    @Override
    public void setRestoreOnError(boolean isEnable) {
        // The mode byte is 0x00 when enabled and 0x02 when disabled. The command is always three
        // bytes.
        int mode = isEnable ? 0x00 : 0x02;
        byte[] data = new byte[]{0x10, 0x05, (byte) mode};
        addData(data);
    }

    /**
     * 打印条形码
     *
     * @param barcodeType 条形码类型
     * @param content     条形码内容
     */
    @Override
    @Deprecated
    public void addBarcode(@BarcodeType int barcodeType, String content) {
        // The deprecated overrides below only delegate to Esc and add no behaviour for dot
        // printers.
        super.addBarcode(barcodeType, content);
    }

    /**
     * 存储二维码到内存并且直接打印二维码
     *
     * @param data 存储到内存二维码的内容
     */
    @Override
    @Deprecated
    public void addQrcode(String data) {
        super.addQrcode(data);
    }

    /**
     * 打印存储过的二维码
     */
    @Override
    @Deprecated
    public void addQrcodeFromMemory() {
        super.addQrcodeFromMemory();
    }

    /**
     * 设置条形码高度
     *
     * @param heightRatio 高度（单位：点（dot））
     */
    @Override
    @Deprecated
    public void setBarcodeHeight(int heightRatio) {
        super.setBarcodeHeight(heightRatio);
    }

    /**
     * 设置可识别字符打印字体
     *
     * @param font (参考Esc类常量)
     */
    @Override
    @Deprecated
    public void setBarcodeHumanReadTextFont(@TextFont int font) {
        super.setBarcodeHumanReadTextFont(font);
    }

    /**
     * 设置可识别字符打印位置
     *
     * @param position (参考Esc类常量)
     */
    @Override
    @Deprecated
    public void setBarcodeHumanReadTextLocation(@BarcodeHumanReadTextLocation int position) {
        super.setBarcodeHumanReadTextLocation(position);
    }

    /**
     * 设置条形码宽度
     *
     * @param densityRatio 条宽（dot）
     */
    @Override
    @Deprecated
    public void setBarcodeModuleWidth(int densityRatio) {
        super.setBarcodeModuleWidth(densityRatio);
    }

    /**
     * 存储二维码到内存
     *
     * @param data 二维码内容
     */
    @Override
    @Deprecated
    public void setQrcodeToMemory(String data) {
        super.setQrcodeToMemory(data);
    }

    /**
     * 设置二维码容错等级
     *
     * @param level 等级
     */
    @Override
    @Deprecated
    public void setQrcodeErrorLevel(@QrcodeErrorLevel int level) {
        super.setQrcodeErrorLevel(level);
    }

    /**
     * 设置打印二维码时的像素大小
     *
     * @param moduleSize 像素大小
     */
    @Override
    @Deprecated
    public void setQrcodeModuleSize(int moduleSize) {
        super.setQrcodeModuleSize(moduleSize);
    }

    /**
     * 打印并退出页模式
     */
    @Override
    @Deprecated
    public void printAndExitPageMode() {
        super.printAndExitPageMode();
    }

    /**
     * 打印并继续停留在页模式
     */
    @Override
    @Deprecated
    public void printAndKeepInPageMode() {
        super.printAndKeepInPageMode();
    }

    /**
     * 清除在页模式缓冲区的打印数据
     */
    @Override
    @Deprecated
    public void setClearPageModeBuffer() {
        super.setClearPageModeBuffer();
    }

    /**
     * 进入页面模式
     */
    @Override
    @Deprecated
    public void setEnterPageMode() {
        super.setEnterPageMode();
    }

    /**
     * 在页模式下设置打印区域
     *
     * @param offsetX 偏移X坐标
     * @param offsetY 偏移Y坐标
     * @param width   打印宽度
     * @param height  打印高度
     */
    @Override
    @Deprecated
    public void setPrintAreaInPageMode(int offsetX, int offsetY, int width, int height) {
        super.setPrintAreaInPageMode(offsetX, offsetY, width, height);
    }

    /**
     * 存储位图到内存
     *
     * @param bitmap 位图
     * @param isHD   是否是高清位图
     */
    @Override
    @Deprecated
    public void setBitmapToMemory(@Nullable Bitmap bitmap, boolean isHD) {
        super.setBitmapToMemory(bitmap, isHD);
    }

    /**
     * 存储的位图打印并裁纸
     *
     * @param type         类型
     * @param isHD         是否是高清打印
     * @param isAutoPaper2 是否自动分成
     */
    @Override
    @Deprecated
    public void addBitmapFromFlash(int type, boolean isHD, boolean isAutoPaper2) {
        super.addBitmapFromFlash(type, isHD, isAutoPaper2);
    }

    /**
     * 内存位图打印并裁纸
     *
     * @param isHD         是否是高清打印
     * @param isAutoPaper2 是否自动分成
     */
    @Override
    @Deprecated
    public void addBitmapFromMemory(boolean isHD, boolean isAutoPaper2) {
        super.addBitmapFromMemory(isHD, isAutoPaper2);
    }

    /**
     * 存储位图到flash
     *
     * @param isHD    是否是高清存储
     * @param bitmaps 位图数组
     */
    @Override
    @Deprecated
    public void setBitmapToFlash(boolean isHD, @Nullable Bitmap... bitmaps) {
        super.setBitmapToFlash(isHD, bitmaps);
    }

    /**
     * 获取打印机状态
     */
    @Override
    @Deprecated
    public void getPrinterStatus() {
        super.getPrinterStatus();
    }

    /**
     * 获取打印机型号
     */
    @Override
    @Deprecated
    public void getPrinterModel() {
        super.getPrinterModel();
    }

    /**
     * 获取打印机品牌
     */
    @Override
    @Deprecated
    public void getPrinterBrand() {
        super.getPrinterBrand();
    }

    /**
     * 反显打印
     *
     * @param isEnable 是否开启反显
     */
    @Override
    @Deprecated
    public void setReverseColor(boolean isEnable) {
        super.setReverseColor(isEnable);
    }

    /**
     * 设置字体大小
     *
     * @param wrate 宽度放大倍数
     * @param hrate 高度放大倍数
     */
    @Override
    @Deprecated
    public void setTextMultiply(int wrate, int hrate) {
        super.setTextMultiply(wrate, hrate);
    }

    /**
     * 旋转90
     */
    @Override
    @Deprecated
    public void setRotation90(boolean enable) {
        super.setRotation90(enable);
    }

    /**
     * 配置打开钱箱参数
     *
     * @param pin   钱箱引脚
     * @param onMs  正脉冲持续时间
     * @param offMs 负脉冲持续时间
     */
    @Override
    @Deprecated
    public void setOpenCashDrawerRT(int pin, int onMs, int offMs) {
        super.setOpenCashDrawerRT(pin, onMs, offMs);
    }

    /**
     * 设置移动单位
     *
     * @param x x轴单位
     * @param y y轴单位
     */
    @Override
    @Deprecated
    public void setMotionUnit(int x, int y) {
        super.setMotionUnit(x, y);
    }

    /**
     * 移动光标到指定位置
     *
     * @param cursor 指定位置
     */
    @Override
    @Deprecated
    public void moveCursorTo(int cursor) {
        super.moveCursorTo(cursor);
    }

    /**
     * 移动光标位置变更指定距离
     *
     * @param distance 距离
     */
    @Override
    @Deprecated
    public void moveCursorRelativeTo(int distance) {
        super.moveCursorRelativeTo(distance);
    }

    /**
     * 设置打印的最左侧位置
     *
     * @param margin (单位：点（dot）)
     */
    @Override
    @Deprecated
    public void setMarginLeft(int margin) {
        super.setMarginLeft(margin);
    }

    /**
     * 设置打印区域的宽度
     *
     * @param width (单位：点（dot）)
     */
    @Override
    @Deprecated
    public void setPrintableWidth(int width) {
        super.setPrintableWidth(width);
    }

    /**
     * 是否允许打印
     *
     * @param enable true 允许打印后续所有打印任务
     *               false 屏蔽所有打印任务
     */
    @Override
    @Deprecated
    public void setPrintEnable(boolean enable) {
        super.setPrintEnable(enable);
    }

    /**
     * 打印完成后蜂鸣器和LED灯闪烁
     *
     * @param beepNumber  蜂鸣器响的次数
     * @param ledNumber   LED灯闪烁次数
     * @param printMethod 打印方法（参考Esc类常量）
     */
    @Override
    @Deprecated
    public void setBeepAndLedLightOnPrint(int beepNumber, int ledNumber, @PrintBehavior int printMethod) {
        super.setBeepAndLedLightOnPrint(beepNumber, ledNumber, printMethod);
    }
}
