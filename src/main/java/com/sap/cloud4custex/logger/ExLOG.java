/*
 * Static logger: print drops any message below logLevel and writes the rest to logcat, appending
 * the throwable's stack trace. appendLogs goes straight to the logger adapter without any level
 * check.
 */
package com.sap.cloud4custex.logger;

import android.util.Log;

/**
 * The app's log: prints to logcat at or above the level set, and hands file logging on to the
 * LoggerAdapter (appendLogs).
 */
public class ExLOG {
    /**
     * Android priorities rise from DEBUG 3 to INFO 4 to ERROR 6. With this default, d() calls
     * print nothing until setLogLevel lowers the level.
     */
    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void e(String tag, String msg, String detail) {
        print(Log.ERROR, tag, msg + " " + detail, null);
    }

    public static void appendLogs(String tag, String msg, String level) {
        C4CExtAppLog.getLoggerAdapterObject(null).appendLogs(tag, msg, level);
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        if (priority < logLevel) {
            return;
        }
        // A null message prints as "null" and a null tag as "ExLOG", so logcat always gets text
        // and a tag.
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            text += '\n' + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag == null ? "ExLOG" : tag, text);
    }
}
