/*
 * Provides static wrappers over android.util.Log; most of them use the fixed "cetscore" tag, and
 * printStackTrace logs the full trace at error level.
 */
package me.lannono.cetscore.utils;

import android.util.Log;

import java.util.Stack;

public class AppLogger {
    private static Stack<Long> traceTimeStack = new Stack<Long>();
    private static final String TAG = "cetscore";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
