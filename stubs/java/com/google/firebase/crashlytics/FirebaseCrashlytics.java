// Stand-in for Firebase's FirebaseCrashlytics. No network: the user id, custom keys, log lines
// and recorded exceptions are logged and kept in memory.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 256;
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Only the newest 256 lines are kept, in memory; the real class attaches its log to crash
     * reports.
     */
    public synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    /**
     * Kept in memory only; nothing is ever reported.
     */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        Log.i(TAG, "recordException", throwable);
        recordedExceptions.add(throwable);
    }

    public synchronized void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier) {
        Log.d(TAG, "setUserId " + identifier);
        userId = identifier;
    }
}
