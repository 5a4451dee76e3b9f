/*
 * Turns one label image into a list of printer commands for the instruction dialect chosen in the
 * printer config. buildCommands scales the image to the label size in printer dots and optionally
 * rotates it. It then hands the result to one of four per-dialect builders, and any other
 * instruction value yields an empty list. When slicing is enabled and the image is over 720 rows,
 * the TSPL and ZPL builders (on continuous paper only) and the ESC builder (on any paper) cut it
 * into horizontal strips through sliceBitmap. Each builder returns Cmd objects in send order,
 * handling copies either with a print count or by repeating entries.
 */
package com.prideza.sdk2;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.prideza.sdk2.command.Cmd;
import com.prideza.sdk2.command.Cpcl;
import com.prideza.sdk2.command.EscCommand;
import com.prideza.sdk2.command.Tspl;
import com.prideza.sdk2.command.Zpl;
import com.prideza.sdk2.command.zpl.BitmapDataFormat;
import com.prideza.sdk2.command.zpl.LengthUnit;
import com.prideza.sdk2.model.Dpi;
import com.prideza.sdk2.model.PaperType;
import com.prideza.sdk2.model.PrintMode;
import com.prideza.sdk2.model.TearMode;
import com.prideza.sdk2.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 布局指令工具类
 */
public class CommandBuilder {


    /**
     * 根据参数设置构建布局指令集
     *
     * @param printerConfig 打印配置参数
     * @param bitmap        图片
     * @param count         打印份数
     */
    public static List<Cmd> buildCommands(PrinterConfig printerConfig, Bitmap bitmap, int count) {
        List<Cmd> cmds;

        // 将 bitmap 缩放为打印机 dpi 的大小
        int desWidth = printerConfig.getDpi() == Dpi.DPI_203 ? printerConfig.getLabelWidth() * 8 : printerConfig.getLabelWidth() * 12;
        int desHeight = printerConfig.getDpi() == Dpi.DPI_203 ? printerConfig.getLabelHeight() * 8 : printerConfig.getLabelHeight() * 12;
        // Label width and height are multiplied by 8 dots at 203 dpi and by 12 at any other dpi. A
        // 40 x 30 label becomes 320 x 240 at 203 dpi or 480 x 360 otherwise, and the builders
        // later divide by the same factor to get label sizes back.
        Bitmap resizeBitmap = BitmapUtil.resizeBitmap(bitmap, desWidth, desHeight);
        // 旋转图片
        if (printerConfig.getRotation() != 0) {
            // Rotation runs after scaling, so a 90 or 270 degree turn swaps width and height (320
            // x 240 becomes 240 x 320). Every builder sizes the label from this rotated bitmap,
            // not from the configured label size.
            Matrix matrix = new Matrix();
            matrix.postRotate(printerConfig.getRotation());
            resizeBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
        }

        switch (printerConfig.getInstruction()) {
            case ESC://ESC
                // 构建小票机指令
                cmds = buildEscCommands(printerConfig, resizeBitmap, count);
                break;
            case TSC://TSPL
                // 构建标签机指令
                cmds = buildTsplCommands(printerConfig, resizeBitmap, count);
                break;
            case CPCL://CPCL
                // 构建标签机指令
                cmds = buildCpclCommands(printerConfig, resizeBitmap, count);
                break;
            case ZPL://ZPL
                // 构建标签机指令
                cmds = buildZplCommands(printerConfig, resizeBitmap, count);
                break;
            // Instruction values outside these four give an empty list, so nothing is sent.
            default:
                cmds = new ArrayList<>();
                break;
        }

        return cmds;
    }


    /**
     * 构建 ZPL 标签机指令集
     *
     * @param printerConfig 打印参数
     * @param bitmap        图片
     * @param count         打印份数
     */
    public static List<Cmd> buildZplCommands(PrinterConfig printerConfig, Bitmap bitmap, int count) {

        // Two Zpl commands are produced in order. The first carries only media and print settings,
        // and the second carries the image, copy count and page end.
        List<Cmd> cmds = new ArrayList<>();

        // 定义一个Zpl打印指令集
        Zpl zplCommand = new Zpl();
        // ^XA opens the label format here; the image command closes it with ^XZ.
        zplCommand.pageBegin();
        // 设置指令前缀分隔符为 ,
        zplCommand.setCommandFormatDelimiter((byte) ',')
                // 打印后清理缓存
                .setCleanUpAfterPrint(true)
                // 不启用指令格式特殊字符校验
                .setCodeValidation(false)
                // 设置默认字体（字体名、默认字体宽度，默认字体高度）
                .setDefaultFont('0', 30, 40)
                // 不镜像打印，纵向不反转
                .setHorizontalMirror(false).setVerticalReverse(false)
                // 设置打印长度单位为点
                .setGlobalLengthUnit(LengthUnit.DOT)
                // 设置标签大小
                .setSize(bitmap.getWidth(), bitmap.getHeight())
                // 设置浓度
                .setDensity(printerConfig.getDensity())
                // 设置偏移量
                .setOffset(printerConfig.getxOffset(), printerConfig.getyOffset())
                // 设置速度
                .setSpeed((int) printerConfig.getSpeed());
        // The SDK's own PrintMode is mapped onto the ZPL enum; any value other than DIRECT_THERMAL
        // selects thermal transfer.
        if (printerConfig.getPrintMode() == PrintMode.DIRECT_THERMAL) {
            zplCommand.setPrintMode(com.prideza.sdk2.command.zpl.PrintMode.DIRECT_THERMAL);
        } else {
            zplCommand.setPrintMode(com.prideza.sdk2.command.zpl.PrintMode.THERMAL_TRANSFER);
        }
        // 设置撕纸模式
        zplCommand.setTearMode(printerConfig.getTearMode() == TearMode.TEAR);
        // The tear offset is fixed at 20 and is set only in tear mode; every other mode just
        // passes false to setTearMode.
        if (printerConfig.getTearMode() == TearMode.TEAR) {
            zplCommand.setTearOffset(20);
        }
        // 设置纸张类型
        if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            zplCommand.setPaperType(com.prideza.sdk2.command.zpl.PaperType.CONTINUOUS, 0);
        } else if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
            zplCommand.setPaperType(com.prideza.sdk2.command.zpl.PaperType.GAP, printerConfig.getGap());
        } else if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_BLACK_LINE) {
            // 如果是黑标纸，需要设置为Zpl 的 BLACKLINE 模式，并且需要设置黑标长度
            zplCommand.setPaperType(com.prideza.sdk2.command.zpl.PaperType.BLACKLINE, printerConfig.getBlackLineHeight());
            // 打印后走纸到黑标
            zplCommand.setFeedToBlackLineAfterPrint();
        } else {
            // Any paper type not matched above falls back to AUTO with a length of 0.
            zplCommand.setPaperType(com.prideza.sdk2.command.zpl.PaperType.AUTO, 0);
        }
        cmds.add(zplCommand);

        // 打印图片（如果需要分割打印图片）
        if (printerConfig.isSlice() && bitmap.getHeight() > 720 && printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            // Strips are 144 rows tall and stacked inside one label: each moveTo places the next
            // strip at the running height. A 1000-row image puts seven strips at y = 0, 144, ...,
            // 864, with the last one 136 rows tall. Each strip is recycled right after addBitmap,
            // so it must not be touched afterwards.
            List<Bitmap> sliceBitmaps = sliceBitmap(bitmap, 144);
            Zpl bitmapZplCommand = new Zpl();
            bitmapZplCommand.moveTo(0, 0);
            int currHeight = 0;
            for (int i = 0; i < sliceBitmaps.size(); i++) {
                Bitmap sliceBitmap = sliceBitmaps.get(i);
                bitmapZplCommand.moveTo(0, currHeight);
                currHeight += sliceBitmap.getHeight();
                bitmapZplCommand.addBitmap(sliceBitmap,
                        printerConfig.isCompressBitmap() ? BitmapDataFormat.COMPRESS : BitmapDataFormat.ASCII, printerConfig.isBitmapShake());
                sliceBitmap.recycle();
            }
            // The copy count sits on the image command, so one label format is printed count times
            // instead of being repeated in the list.
            bitmapZplCommand.setPrintCount(count).pageEnd();
            cmds.add(bitmapZplCommand);
        } else {
            Zpl bitmapZplCommand = new Zpl();
            bitmapZplCommand.moveTo(0, 0);
            // Without slicing, the whole image is placed at the origin in a single bitmap command.
            bitmapZplCommand.addBitmap(bitmap, printerConfig.isCompressBitmap() ? BitmapDataFormat.COMPRESS : BitmapDataFormat.ASCII, printerConfig.isBitmapShake());
            bitmapZplCommand.setPrintCount(count).pageEnd();
            cmds.add(bitmapZplCommand);
        }


        return cmds;
    }


    /**
     * 构建 标签机指令集
     *
     * @param printerConfig 打印参数
     * @param bitmap        图片
     * @param count         打印份数
     */
    public static List<Cmd> buildTsplCommands(PrinterConfig printerConfig, Bitmap bitmap, int count) {
        List<Cmd> cmds = new ArrayList<>();
        // The compression flag only chooses which bitmap mode every addBitmap call below uses.
        Tspl.BITMAP_MODE bitmapMode = printerConfig.isCompressBitmap() ? Tspl.BITMAP_MODE.OVERWRITE_COMPRESS : Tspl.BITMAP_MODE.OVERWRITE;
        // 打印图片（如果需要分割打印图片）
        if (printerConfig.isSlice() && bitmap.getHeight() > 720 && printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            // Each slice becomes its own TSPL label printed once, so the whole run of slices is
            // listed once per copy at the end of this branch.
            List<Bitmap> sliceBitmaps = sliceBitmap(bitmap, 144);
            // Over 720 rows cut into 144-row strips always gives at least six strips (721 rows is
            // 5 full strips plus 1 row), so the first, middle and last entries are distinct
            // strips.
            Bitmap firstBitmap = sliceBitmaps.get(0);
            Tspl labelCommandFirst = new Tspl();
            if (printerConfig.getDpi() == Dpi.DPI_203) {
                // Integer division turns dots back into label size and truncates: a 383-dot width
                // becomes 47 at 203 dpi.
                labelCommandFirst.addSize(firstBitmap.getWidth() / 8, firstBitmap.getHeight() / 8);
            } else {
                labelCommandFirst.addSize(firstBitmap.getWidth() / 12, firstBitmap.getHeight() / 12);
            }
            labelCommandFirst.addCls();

            if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
                labelCommandFirst.addGap(0);
            } else if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
                labelCommandFirst.addGap(printerConfig.getGap());
            } else {
                labelCommandFirst.addBlineGap(printerConfig.getBlackLineHeight());
            }
            // Only the first strip's label sets density, speed, media type and the y offset, and
            // it switches cutter, tear and peel off. The middle strips change none of these.
            labelCommandFirst.addData("DENSITY " + printerConfig.getDensity() + "\r\n");
            labelCommandFirst.addReference(printerConfig.getxOffset(), printerConfig.getyOffset());
            labelCommandFirst.addData("SET CUTTER OFF\r\n");
            labelCommandFirst.addData("SET TEAR OFF\r\n");
            labelCommandFirst.addData("SET PEEL OFF\r\n");
            labelCommandFirst.addData("SPEED " + printerConfig.getSpeed() + "\r\n");
            labelCommandFirst.addBitmap(0, 0, firstBitmap, firstBitmap.getWidth(),
                    bitmapMode, printerConfig.isBitmapShake());
            // Each strip label prints one copy; extra copies come from repeating the whole list at
            // the end.
            labelCommandFirst.addPrint(1);
            cmds.add(labelCommandFirst);
            // The first strip is recycled once its bitmap command has been built.
            firstBitmap.recycle();


            for (int i = 0; i < sliceBitmaps.size(); i++) {
                // 第一个 和 最后一个 额外处理
                if (i == 0 || i == sliceBitmaps.size() - 1) {
                    continue;
                }
                Bitmap sliceBitmap = sliceBitmaps.get(i);
                Tspl labelCommand = new Tspl();
                int width = printerConfig.getDpi() == Dpi.DPI_203 ? sliceBitmap.getWidth() / 8 : sliceBitmap.getWidth() / 12;
                int height = printerConfig.getDpi() == Dpi.DPI_203 ? sliceBitmap.getHeight() / 8 : sliceBitmap.getHeight() / 12;
                labelCommand.addSize(width, height);
                labelCommand.addCls();
                // Middle strips keep the x offset but pass 0 for y, so only the first label
                // applies the configured y offset.
                labelCommand.addReference(printerConfig.getxOffset(), 0);
                labelCommand.addBitmap(0, 0, sliceBitmap, sliceBitmap.getWidth(), bitmapMode, printerConfig.isBitmapShake());
                labelCommand.addPrint(1);
                cmds.add(labelCommand);
                sliceBitmap.recycle();
            }
            Bitmap lastSliceBitmap = sliceBitmaps.get(sliceBitmaps.size() - 1);
            Tspl labelCommandLast = new Tspl();
            int width = printerConfig.getDpi() == Dpi.DPI_203 ? lastSliceBitmap.getWidth() / 8 : lastSliceBitmap.getWidth() / 12;
            int height = printerConfig.getDpi() == Dpi.DPI_203 ? lastSliceBitmap.getHeight() / 8 : lastSliceBitmap.getHeight() / 12;
            labelCommandLast.addSize(width, height);
            labelCommandLast.addCls();
            labelCommandLast.addReference(printerConfig.getxOffset(), 0);
            // The configured finishing mode is applied only on the last strip's label, after the
            // first label turned all three off. A mode outside the four listed cases adds nothing.
            switch (printerConfig.getTearMode()) {
                case TEAR:
                    labelCommandLast.addData("SET TEAR ON\r\n");
                    labelCommandLast.addData("SET PEEL OFF\r\n");
                    labelCommandLast.addData("SET CUTTER OFF\r\n");
                    break;

                case PEEL:
                    labelCommandLast.addData("SET TEAR OFF\r\n");
                    labelCommandLast.addData("SET PEEL ON\r\n");
                    labelCommandLast.addData("SET CUTTER OFF\r\n");
                    break;

                case CUT:
                    labelCommandLast.addData("SET TEAR OFF\r\n");
                    labelCommandLast.addData("SET PEEL OFF\r\n");
                    labelCommandLast.addData("SET CUTTER 1\r\n");
                    break;
                case CUT_END:
                    labelCommandLast.addData("SET TEAR OFF\r\n");
                    labelCommandLast.addData("SET PEEL OFF\r\n");
                    labelCommandLast.addData("SET CUTTER BATCH\r\n");
                    break;
                default:
                    break;
            }
            labelCommandLast.addBitmap(0, 0, lastSliceBitmap, lastSliceBitmap.getWidth(), bitmapMode, printerConfig.isBitmapShake());
            labelCommandLast.addPrint(1);
            cmds.add(labelCommandLast);
            lastSliceBitmap.recycle();
            // The snapshot holds each strip label once. With six strips and count 3, the list ends
            // with 18 entries, and a count of 1 or less leaves a single run.
            List<Cmd> copy = new ArrayList<>(cmds);
            for (int i = 1; i < count; i++) {
                cmds.addAll(copy);
            }
        } else {
            // Without slicing, one TSPL label holds the whole image and addPrint(count) prints
            // every copy.
            Tspl labelCommand = new Tspl();
            if (printerConfig.getDpi() == Dpi.DPI_203) {
                labelCommand.addSize(bitmap.getWidth() / 8, bitmap.getHeight() / 8);
            } else {
                labelCommand.addSize(bitmap.getWidth() / 12, bitmap.getHeight() / 12);
            }
            labelCommand.addCls();
            if (printerConfig.isBeep()) {
                // The beep is added only on this path; the sliced path emits no sound command.
                labelCommand.addSound(50, 10);
            }
            labelCommand.addData("DENSITY " + printerConfig.getDensity() + "\r\n");
            labelCommand.addData("SPEED " + printerConfig.getSpeed() + "\r\n");

            if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
                labelCommand.addGap(0);
            } else if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_INTERVAL) {
                labelCommand.addGap(printerConfig.getGap());
            } else {
                // Black-line media and any other non-continuous, non-interval paper get a raw
                // BLINE line here, while the sliced path uses addBlineGap instead.
                labelCommand.addData("BLINE " + printerConfig.getBlackLineHeight() + " mm,0 mm\r\n");
            }
            labelCommand.addReference(printerConfig.getxOffset(), printerConfig.getyOffset());
            switch (printerConfig.getTearMode()) {
                case TEAR:
                    labelCommand.addData("SET TEAR ON\r\n");
                    labelCommand.addData("SET PEEL OFF\r\n");
                    labelCommand.addData("SET CUTTER OFF\r\n");
                    break;

                case PEEL:
                    labelCommand.addData("SET TEAR OFF\r\n");
                    labelCommand.addData("SET PEEL ON\r\n");
                    labelCommand.addData("SET CUTTER OFF\r\n");
                    break;

                case CUT:
                    labelCommand.addData("SET TEAR OFF\r\n");
                    labelCommand.addData("SET PEEL OFF\r\n");
                    labelCommand.addData("SET CUTTER 1\r\n");
                    break;
                case CUT_END:
                    labelCommand.addData("SET TEAR OFF\r\n");
                    labelCommand.addData("SET PEEL OFF\r\n");
                    labelCommand.addData("SET CUTTER BATCH\r\n");
                    break;
                default:
                    break;
            }
            labelCommand.addBitmap(0, 0, bitmap, bitmap.getWidth(), bitmapMode, printerConfig.isBitmapShake());
            labelCommand.addPrint(count);
            cmds.add(labelCommand);
        }
        return cmds;
    }

    /**
     * 构建 ESC 小票机指令集
     *
     * @param printerConfig 打印参数
     * @param bitmap        图片
     * @param count         打印份数
     */
    public static List<Cmd> buildEscCommands(PrinterConfig printerConfig, Bitmap bitmap, int count) {
        List<Cmd> cmds = new ArrayList<>();
        // One EscCommand holds the whole job, and the same instance is added count times, so every
        // copy sends identical data.
        EscCommand escCommand = new EscCommand();
        escCommand.addInitializePrinter();
        escCommand.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
        // Continuous paper gets a leading line feed and black-line paper the two-byte sequence
        // below; other paper types get neither.
        if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_CONTINUOUS) {
            escCommand.addPrintAndLineFeed();
        } else if (printerConfig.getPaperType() == PaperType.PAPER_TYPE_BLACK_LINE) {
            byte[] cut = new byte[2];
            cut[0] = 0x1d; // GS
            cut[1] = 0x0c; // FF
            escCommand.addData(cut);
        }

        // 打印图片（如果需要分割打印图片）
        if (printerConfig.isSlice() && bitmap.getHeight() > 720) {
            // ESC strips are 100 rows, are cut on any paper type and are appended one after
            // another into the same command. A 721-row image gives eight strips, the last one 21
            // rows tall.
            List<Bitmap> sliceBitmaps = sliceBitmap(bitmap, 100);
            for (int i = 0; i < sliceBitmaps.size(); i++) {
                Bitmap sliceBitmap = sliceBitmaps.get(i);
                escCommand.addBitmap(sliceBitmap, sliceBitmap.getWidth(), printerConfig.isBitmapShake());
            }
        } else {
            escCommand.addBitmap(bitmap, bitmap.getWidth(), printerConfig.isBitmapShake());
        }

        // Only CUT adds a cut command; tear, peel and CUT_END add nothing for ESC.
        if (printerConfig.getTearMode() == TearMode.CUT) {
            escCommand.addCutAndFeedPaper((byte) 0x00);
        }

        if (printerConfig.isBeep()) {
            escCommand.addSound((byte) 0x32, (byte) 0x0A);
        }
        for (int i = 0; i < count; i++) {
            cmds.add(escCommand);
        }
        return cmds;
    }

    /**
     * 构建cpcl布局指令
     *
     * @param printerConfig 打印参数
     * @param bitmap        图片
     * @param count         打印总份数
     */
    public static List<Cmd> buildCpclCommands(PrinterConfig printerConfig, Bitmap bitmap, int count) {
        // A single Cpcl command covers all copies because count is written into the header line
        // rather than repeating list entries.
        List<Cmd> cmds = new ArrayList<>();
        // 定义一个cpcl指令
        Cpcl cpclCommand = new Cpcl();
        // 设置 cpcl 指令头：偏移量、分辨率、标签高度、打印份数
        if (printerConfig.getDpi() == Dpi.DPI_203) {
            // The 203-dpi branch writes 200 for both resolution fields and the other branch 300.
            // Label height is the bitmap height in dots, and page width is the bitmap width.
            cpclCommand.addData("\r\n! " + printerConfig.getxOffset() + " 200 200 " + bitmap.getHeight() + " " + count + "\r\n");
            cpclCommand.addPagewidth(bitmap.getWidth());
        } else {
            cpclCommand.addData("\r\n! " + printerConfig.getxOffset() + " 300 300 " + bitmap.getHeight() + " " + count + "\r\n");
            cpclCommand.addPagewidth(bitmap.getWidth());
        }
        // 设置速度
        cpclCommand.addData("SPEED " + (int) printerConfig.getSpeed() + "\r\n");
        // 设置响声
        if (printerConfig.isBeep()) {
            // The beep goes before the image and print commands when enabled.
            cpclCommand.addBeep(100);
        }

        cpclCommand.addJustification(Cpcl.ALIGNMENT.CENTER);

        // 添加 bitmap指令
        cpclCommand.addBitmap(0, 0, bitmap, printerConfig.isCompressBitmap(),
                printerConfig.isBitmapShake());
        // 设置打印指令
        cpclCommand.addPrint();
        // 将 cpcl 指令加入集合
        cmds.add(cpclCommand);

        return cmds;

    }


    /**
     * 将 一张tempBitmap 构建成一个 bitmap 集合
     *
     * @param tempBitmap  原始图片
     * @param sliceHeight 需要分割的高度
     * @return 返回分割后的图片集合
     */
    public static List<Bitmap> sliceBitmap(Bitmap tempBitmap, int sliceHeight) {
        // Slices top to bottom using ceiling division: 1000 rows at 144 gives 1000 % 144 = 136, so
        // 6 + 1 = 7 strips. sliceHeight must be non-zero, since the modulo would otherwise throw
        // ArithmeticException.
        List<Bitmap> sliceBitmap = new ArrayList<>();
        int sliceCount = 0;
        if (tempBitmap.getHeight() % sliceHeight == 0) {
            sliceCount = tempBitmap.getHeight() / sliceHeight;
        } else {
            sliceCount = (tempBitmap.getHeight() / sliceHeight) + 1;
        }

        for (int i = 0; i < sliceCount; i++) {
            Bitmap indexBitmap = null;
            // Every strip is full width and sliceHeight rows tall except the last, which takes the
            // remaining rows, so the strips cover each row exactly once. They are new bitmaps made
            // without a matrix or filtering, and the ZPL and TSPL builders recycle them.
            indexBitmap = Bitmap.createBitmap(tempBitmap, 0, i * sliceHeight, tempBitmap.getWidth(), i == sliceCount - 1 ? tempBitmap.getHeight() - (i * sliceHeight) : sliceHeight, null, false);
            sliceBitmap.add(indexBitmap);
        }
        return sliceBitmap;
    }

}
