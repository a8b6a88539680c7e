/*
 * Handles the refreshed-state notification. A null context is ignored; otherwise the application
 * context goes to CrashReporter.reportPending, which broadcasts the cache update and refreshes the
 * crash keys.
 */
package app.support;

import android.content.Context;

/**
 * Handles the app's async-update broadcast (sent after a refresh of the cached state).
 */
public final class StartupHelper {
    private static final String TAG = StartupHelper.class.getCanonicalName();

    private StartupHelper() {}

    /** Brings the crash-report keys up to date with the freshly cached state. */
    public static void handleStartup(Context context) {
        Logger.logDebug(TAG, "handleStartup");
        if (context == null) {
            return;
        }
        CrashReporter.reportPending(context.getApplicationContext());
    }
}
