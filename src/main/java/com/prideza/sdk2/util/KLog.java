package com.prideza.sdk2.util;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log. Off by default; {@link #init(boolean, File)} turns it on, to logcat and optionally to a
 * file.
 */
public class KLog {

    /**
     * Tag of the forms without a tag
     */
    private static final String DEFAULT_TAG = "PrinterSdk";

    private static boolean enable = false;
    private static File logFile;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Turn the log on or off
     *
     * @param enable true to write log records, false to write none
     * @param file   file each record is also appended to; null for logcat only
     */
    public static synchronized void init(boolean enable, @Nullable File file) {
        KLog.enable = enable;
        KLog.logFile = file;
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, "I", DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, "E", DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    /**
     * Log an exception with its stack trace
     */
    public static void e(String tag, Throwable tr) {
        log(Log.ERROR, "E", tag, Log.getStackTraceString(tr));
    }

    private static synchronized void log(int priority, String level, String tag, String msg) {
        if (!enable) {
            return;
        }
        Log.println(priority, tag, msg);
        if (logFile == null) {
            return;
        }
        String record = DATE_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write(record.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(DEFAULT_TAG, "cannot write " + logFile, e);
        }
    }
}
