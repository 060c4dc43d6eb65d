/*
 * The library's log: android.util.Log behind a debug flag that RedCLSConfigurationLibrary turns off.
 */
package es.lorlavan.paysys.Utils;

public class Log {

    private static boolean logDebug = true;

    private Log() {}

    public static void setLogDebug(boolean debug) {
        logDebug = debug;
    }

    // android.util.Log throws on a null message, and callers log values that may be null.
    public static void d(String tag, String msg) {
        if (logDebug) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (logDebug) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (logDebug) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (logDebug) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logDebug) android.util.Log.e(tag, String.valueOf(msg), tr);
    }
}
