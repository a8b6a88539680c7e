/*
 * Manages per-install identity values held in CacheDatabase: a generated app id, a stored token,
 * and values derived from them. getAppId checks a static cache, then the database, and generates
 * an id only when both are empty. getPasscodeHash salts passcodes with that id, so clearAppId
 * changes every later passcode hash.
 */
package app.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.telleria.circlehome.model.CacheDatabase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppIdentity {
    private static final String LOG_TAG = "y0.a";

    /**
     * Process-wide copy of the app id; null means the next getAppId call must read the database.
     */
    private static String sAppId = null;

    public static void clearAppId(Context context) {
        sAppId = null;
        CacheDatabase.deleteValue(context, "appid");
    }

    public static String getAppId(Context context) {
        if (sAppId != null) {
            return sAppId;
        }
        sAppId = CacheDatabase.getValue(context, "appid");
        if (sAppId != null) {
            return sAppId;
        }
        // Generate an app id.
        String millis = String.valueOf(System.currentTimeMillis());
        ApplicationInfo appInfo = context.getApplicationInfo();
        String packageName = appInfo.packageName;
        // The random int and the clock value make each generated id differ between installs; the
        // string has the form <rand>.android_id.<package>.<millis> before hashing to 40 hex
        // characters.
        String key = String.valueOf((new SecureRandom()).nextInt()) + ".android_id." + packageName + "." + millis;
        Logger.logDebug(LOG_TAG, "getAppId hashMe=" + key);
        sAppId = sha1Hex(key);
        CacheDatabase.storeValue(context, "appid", sAppId);
        Logger.logDebug(LOG_TAG, "getAppId sAppId=" + sAppId);
        return sAppId;
    }

    public static String getCircleId(Context context) {
        String token = CacheDatabase.getValue(context, "token");

        if (token == null) {
            Logger.logWarn(LOG_TAG, "getCircleIdFromToken failed, null token");
            return null;
        }

        String[] split = token.split("-");

        // A token made only of dashes, such as "--", splits to an empty array and gives null.
        // Otherwise the first part is used, so "abc-def" yields circle id "abc".
        if (split.length <= 0) {
            Logger.logWarn(LOG_TAG, "getCircleIdFromToken failed, invalid token");
            return null;
        }

        String circleId = split[0];
        Logger.logWarn(LOG_TAG, "getCircleIdFromToken circleId=" + circleId);
        return circleId;
    }

    public static String sha1Hex(String stringToHash) {
        StringBuilder hash = new StringBuilder();
        byte[] sha1hash;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            sha1hash = md.digest(stringToHash.getBytes());

            for (byte b : sha1hash) {
                // Formatting a byte with %02x gives its unsigned value as two digits, so -1
                // becomes "ff" and the 20-byte digest becomes 40 characters.
                hash.append(String.format("%02x", b));
            }

        } catch (NoSuchAlgorithmException e) {
            Logger.logWarnThrowable(LOG_TAG, "", e);
            return null;
        }
        return hash.toString();
    }

    public static String getToken(Context context) {
        return CacheDatabase.getValue(context, "token");
    }

    /**
     * Takes the passcode combined with the installation ID
     * and calculates the sha-1 hash.
     */
    public static String getPasscodeHash(Context context, String passcode) {
        if (passcode == null || passcode.trim().isEmpty()) {
            Logger.logWarn(LOG_TAG, "Tried to get hash with invalid passcode");
            return null;
        }

        String hashKey = getAppId(context) + passcode;

        return sha1Hex(hashKey);
    }

    public static boolean storeToken(Context context, String token) {
        Long result = CacheDatabase.storeValue(context, "token", token);
        if (result == null) {
            result = 0L;
        }
        // A null row id from storeValue is treated as 0 and so reported as success; only a
        // negative id returns false.
        return result >= 0;
    }
}
