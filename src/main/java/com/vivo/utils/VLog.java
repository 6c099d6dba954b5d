/*
 * Passes the tag and message straight to android.util.Log at debug, info or error level, with no
 * filtering of its own.
 */
package com.vivo.utils;

import android.util.Log;

/**
 * The account client's log, onto android.util.Log.
 */
public class VLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
