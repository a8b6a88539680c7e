/*
 * Routes log messages to both Firebase Crashlytics breadcrumbs and Android logcat, with one static
 * flag per level. Every method first tries Crashlytics and swallows the IllegalStateException
 * thrown when Firebase is not initialised, so the logcat output still happens. reportCrash also
 * serialises the throwable, stores it in CacheDatabase and opens ConfirmCrashReportActivity.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.ConfirmCrashReportActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private static final String LOG_TAG = "y0.d";

    /**
     * Nothing in this class sets these flags. As initialised, only warn and error calls produce
     * output; debug, info and verbose calls return at once.
     */
    private static boolean verboseEnabled;
    private static boolean infoEnabled;
    private static boolean debugEnabled;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.d(tag, msg);
        }
    }

    public static void logDebugThrowable(final String tag, final String msg, final Throwable tr) {
        if (debugEnabled) {
            try {
                final FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                // The stack trace goes to Crashlytics as a second breadcrumb after the message,
                // both prefixed with the tag.
                final String stackTrace = getStackTraceString(tr);
                instance.log(tag + ":" + msg);
                instance.log(tag + ":" + stackTrace);
            } catch (IllegalStateException e) {

            }
            Log.d(tag, msg, tr);
        }
    }

    public static void logError(String tag, String msg) {
        if (errorEnabled) {
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.e(tag, msg);
        }
    }

    public static void logErrorThrowable(final String tag, final String msg, final Throwable tr) {
        if (errorEnabled) {
            try {
                final FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                // Unlike the warn and debug variants, only the message reaches Crashlytics here;
                // the throwable goes to logcat alone.
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.e(tag, msg, tr);
        }
    }

    public static void reportCrash(final String tag, final String msg, final Throwable tr, final Context context) {
        // These progress messages go through logDebug, so while its flag is off they are dropped.
        logDebug(tag, "Log.e" + tr);
        if (errorEnabled) {
            logDebug(tag, "ENABLE_LOG_E");
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                logDebug(tag, "Fabric initialized");
                // The throwable is serialised before anything is logged or stored, so the same
                // Base64 text goes to Crashlytics and to the cache.
                final String serializedCrash = CircleHomeApplication.serializeToBase64(tr);
                instance.log(tag + ":" + msg);
                instance.log(tag + ":" + serializedCrash);
                Intent intent = new Intent();
                intent.setClass(context, ConfirmCrashReportActivity.class);
                // Stored before the activity is started, so the crash text is already in the cache
                // under "crashOccurred" when that screen opens.
                CacheDatabase.storeValue(
                        context,
                        "crashOccurred",
                        serializedCrash);
                logDebug(tag, "Starting confirm crash report activity");
                context.startActivity(intent);
                logDebug(tag, "Started activity");
            } catch (IllegalStateException e) {

            }
            // Runs even after an IllegalStateException cuts the block short; in that case the
            // crash may not have been cached and no activity was started.
            Log.e(tag, msg, tr);
        }
    }

    private static String getStackTraceString(Throwable tr) {
        // A null throwable yields an empty string, so the caller's second breadcrumb is just the
        // tag and a colon.
        if (tr == null) {
            logWarn(LOG_TAG, "getStackTraceAsString Tried to parse null Throwable");
            return "";
        }

        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        tr.printStackTrace(printWriter);
        String result = writer.toString();
        // Uses Log.d directly, so this trace reaches logcat regardless of debugEnabled.
        Log.d(LOG_TAG, "getStackTraceAsString " + result);
        return result;
    }

    public static void logInfo(String tag, String msg) {
        if (infoEnabled) {
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.i(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (verboseEnabled) {
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.v(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (warnEnabled) {
            try {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.log(tag + ":" + msg);
            } catch (IllegalStateException e) {

            }
            Log.w(tag, msg);
        }
    }

    public static void logWarnThrowable(final String tag, final String msg, final Throwable tr) {
        if (warnEnabled) {
            try {
                final FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                final String stackTrace = getStackTraceString(tr);
                instance.log(tag + ":" + msg);
                instance.log(tag + ":" + stackTrace);
            } catch (IllegalStateException e) {

            }
            Log.w(tag, msg, tr);
        }
    }
}
