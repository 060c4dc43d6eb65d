package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Utils.Log;

/**
 * Logger del package; solo escribe cuando {@code enabled} es true.
 */
class DebugLogger {

    private static boolean enabled = true;

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    protected static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }
}
