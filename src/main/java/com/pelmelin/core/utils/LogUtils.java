/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at debug, info,
 * warning or error level. Only the warning level also has a form that takes a throwable.
 */
package com.pelmelin.core.utils;

import android.util.Log;

/**
 * Logging of the ReadID screens, to the Android log.
 */
public class LogUtils {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Log.w with a throwable also writes that throwable's stack trace.
     */
    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
