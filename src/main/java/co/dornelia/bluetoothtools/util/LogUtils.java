/*
 * Logs under one fixed tag and prefixes each message with the calling class, method and line
 * number, which getLogTitle reads from the current thread's stack trace.
 */
package co.dornelia.bluetoothtools.util;

import android.util.Log;

/**
 * description：日志管理类
 */

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void i(String msg) {
        Log.i(TAG, getLogTitle() + msg);
    }

    public static void i(String msg, Throwable e) {
        Log.i(TAG, getLogTitle() + msg, e);
    }

    public static void d(String msg) {
        Log.d(TAG, getLogTitle() + msg);
    }

    public static void d(String msg, Throwable e) {
        Log.d(TAG, getLogTitle() + msg, e);
    }

    public static void e(String msg) {
        Log.e(TAG, getLogTitle() + msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, getLogTitle() + msg, e);
    }

    public static String getLogTitle() {
        StringBuilder stringBuilder = new StringBuilder();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 skips the stack-trace call frames, getLogTitle and the i/d/e wrapper to reach
        // the wrapper's caller; calling getLogTitle directly lands one frame higher. Shorter
        // stacks fall back to their last element.
        int skip = 4;
        if (stackTrace.length <= 4) {
            skip = stackTrace.length - 1;
        }
        // The result reads like "[pkg.Foo.bar():lineNumber=42]", and the message follows it
        // directly.
        stringBuilder.append("[")
                .append(stackTrace[skip].getClassName())
                .append(".")
                .append(stackTrace[skip].getMethodName())
                .append("()")
                .append(":");
        stringBuilder.append("lineNumber=").append(stackTrace[skip].getLineNumber());
        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}
