package com.prideza.sdk2.util;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log. Off by default; {@link #init(boolean, File)} turns it on, to logcat and optionally to a
 * file. Safe to call from any thread, and never throws.
 */
public class KLog {

    /**
     * Tag of the forms without a tag
     */
    private static final String DEFAULT_TAG = "PrinterSdk";
    /**
     * File name used when {@link #init(boolean, File)} is given a directory
     */
    private static final String LOG_FILE_NAME = "printer_sdk.log";

    private static final Object LOCK = new Object();

    private static volatile boolean enable = false;
    /**
     * Cleared once android.util.Log turns out to be unusable (a plain JVM without the Android
     * runtime); records then go to stdout.
     */
    private static volatile boolean logcatAvailable = true;

    // Guarded by LOCK.
    private static File logFile;
    private static FileOutputStream logStream;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Turn the log on or off
     *
     * @param enable true to write log records, false to write none
     * @param file   where records are also appended: a directory (the file {@value #LOG_FILE_NAME}
     *               in it) or a file path, whose parent directories are created; null for logcat
     *               only
     */
    public static void init(boolean enable, @Nullable File file) {
        synchronized (LOCK) {
            closeStream();
            logFile = null;
            if (enable && file != null) {
                // An existing directory gets a file inside it; anything else is taken as the file
                // itself.
                logFile = file.isDirectory() ? new File(file, LOG_FILE_NAME) : file;
            }
            KLog.enable = enable;
        }
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * Log an exception with its stack trace
     */
    public static void e(String tag, Throwable tr) {
        if (!enable) {
            return;
        }
        String msg;
        try {
            msg = stackTrace(tr);
        } catch (Throwable t) {
            msg = "unprintable " + tr.getClass().getName();
        }
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (!enable) {
            return;
        }
        try {
            if (tag == null) {
                tag = DEFAULT_TAG;
            }
            if (msg == null) {
                msg = "null";
            }
            toLogcat(priority, tag, msg);
            toFile(priority, tag, msg);
        } catch (Throwable ignored) {
            // Logging must never disturb the caller.
        }
    }

    private static void toLogcat(int priority, String tag, String msg) {
        if (logcatAvailable) {
            try {
                switch (priority) {
                    case Log.DEBUG:
                        Log.d(tag, msg);
                        break;
                    case Log.INFO:
                        Log.i(tag, msg);
                        break;
                    default:
                        Log.e(tag, msg);
                        break;
                }
                return;
            } catch (RuntimeException | LinkageError e) {
                logcatAvailable = false;
            }
        }
        System.out.println(level(priority) + "/" + tag + ": " + msg);
    }

    private static void toFile(int priority, String tag, String msg) {
        synchronized (LOCK) {
            if (!enable || logFile == null) {
                return;
            }
            try {
                if (logStream == null) {
                    File parent = logFile.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    logStream = new FileOutputStream(logFile, true);
                }
                String record = DATE_FORMAT.format(new Date()) + " " + level(priority) + "/" + tag + ": " + msg + "\n";
                // One unbuffered write per record, so nothing is lost if the process dies.
                logStream.write(record.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | SecurityException e) {
                // A file that cannot be written is given up, so later records do not retry it.
                closeStream();
                File failed = logFile;
                logFile = null;
                toLogcat(Log.ERROR, DEFAULT_TAG, "Log file disabled, cannot write " + failed + ": " + e);
            }
        }
    }

    private static void closeStream() {
        if (logStream != null) {
            try {
                logStream.close();
            } catch (IOException ignored) {
            }
            logStream = null;
        }
    }

    private static String level(int priority) {
        switch (priority) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            default:
                return "E";
        }
    }

    private static String stackTrace(Throwable tr) {
        if (tr == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        // Without the final line break, which the record adds itself.
        return sw.toString().trim();
    }
}
