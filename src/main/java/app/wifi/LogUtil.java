/*
 * Gates Android log output by level: each static method passes its tag, message and any throwable
 * to the matching android.util.Log call only when that level's flag is true.
 */
package app.wifi;

import android.util.Log;

public class LogUtil {

    /**
     * The flags are static, so one setting applies to every caller in the process.
     */
    private static boolean debugEnabled = true;
    private static boolean warnEnabled = true;
    /**
     * Info is the only level off here, so info() calls write nothing.
     */
    private static boolean infoEnabled = false;
    private static boolean errorEnabled = true;

    public static void debug(String tag, String msg) {
        if(debugEnabled)
            Log.d(tag, msg);
    }

    public static void debugThrowable(String tag, String msg, Throwable throwable) {
        if(debugEnabled)
            Log.d(tag, msg, throwable);
    }

    public static void errorThrowable(String tag, String msg, Throwable throwable) {
        if(errorEnabled)
            Log.e(tag, msg, throwable);
    }

    public static void info(String tag, String msg) {
        if(infoEnabled)
            Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if(warnEnabled)
            Log.w(tag, msg);
    }

    /**
     * Shares warnEnabled with warn(), so both warning forms switch together.
     */
    public static void warnThrowable(String tag, String msg, Throwable throwable) {
        if(warnEnabled)
            Log.w(tag, msg, throwable);
    }

}
