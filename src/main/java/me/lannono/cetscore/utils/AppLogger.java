package me.lannono.cetscore.utils;

import java.util.Stack;

/**
 * Static helpers, called without an instance.
 */
public class AppLogger {
    private static Stack<Long> traceTimeStack = new Stack<Long>();

    public static void d(String tag, String msg) {
    }

    public static void d(String msg) {
    }

    public static void printStackTrace(Exception e) {
    }

    public static void i(String msg) {
    }
}
