/*
 * Thin static wrappers around android.util.Log that pass the tag, message and throwable straight
 * through, leaving level filtering to the platform log.
 */
package com.vivo.unionpay.utils;

import android.util.Log;

/**
 * The SDK's log, onto android.util.Log. The long names are the short ones under another name.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Changing a short method also changes its long alias.
     */
    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Unlike the other long names, this one goes to Log.e directly, because there is no
     * three-argument e().
     */
    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
