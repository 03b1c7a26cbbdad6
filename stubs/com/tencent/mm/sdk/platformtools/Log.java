// Stand-in for the platform's log: writes to Android's log.
package com.tencent.mm.sdk.platformtools;

public final class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void printErrStackTrace(String tag, Throwable t, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args), t);
    }
}
