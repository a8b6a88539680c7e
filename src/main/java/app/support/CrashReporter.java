/*
 * Wraps Crashlytics so that every call (non-fatals, the user id, custom keys, breadcrumbs)
 * survives when Crashlytics is not initialised: each call catches IllegalStateException and only
 * logs. The same class reads onboarding, billing and marketing flags from CacheDatabase config
 * keys. It also reads and copies files in the app's data directory, checks Wi-Fi, connectivity and
 * VPN state, opens links, and formats dates, MAC addresses and ratios. None of the helpers keeps
 * state of its own; everything persistent lives in CacheDatabase, Crashlytics or files.
 */
package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.utils.Validation;

import app.wifi.SsidUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Crash reporting (non-fatals, keys and breadcrumbs in Crashlytics) plus the small state, file,
 * network and format helpers the app reaches through it.
 */
public final class CrashReporter {
    private static final String TAG = CrashReporter.class.getCanonicalName();

    /**
     * File name under the app's data directory. getCachedCategories reads it and
     * clearCategoriesCache deletes it.
     */
    private static final String CATEGORIES_CACHE = "circle_categories_cache.txt";

    private CrashReporter() {}

    // ---- crash reports

    /** Records a non-fatal exception. */
    public static void reportException(Throwable t) {
        // Logged locally first, so the exception shows up even when Crashlytics is unavailable.
        Logger.logWarnThrowable(TAG, "reportException", t);
        try {
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (IllegalStateException e) {
            Logger.logDebug(TAG, "reportException no crashlytics");
        }
    }

    /** Sets the crash reports' user id to this installation's app id. */
    public static void initialize(Context context) {
        setUserId(AppIdentity.getAppId(context));
    }

    /**
     * After the cached state has changed: tells the screens (the cache-updated broadcast, on
     * which HomeFragment redraws its avatars) and brings the crash-report keys up to date.
     */
    public static void reportPending(Context context) {
        // The broadcast goes out unconditionally, before the status check, so screens redraw even
        // when no overall status has been cached yet.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.telleria.circlehome.ACTION_NOTIFYCACHEUPDATED"));
        // Without a cached overall status, the crash-report keys are left as they were.
        if (CacheMediator.getInstance().getCachedOverallStatus() == null) {
            Logger.logDebug(TAG, "reportPending no cached status yet");
            return;
        }
        CircleHomeApplication.setCrashlyticsKeys(context);
    }

    /** Clears what the crash reports know about the device, after it has been reset. */
    public static void reset() {
        // The values are overwritten with empty strings, so the previous SSIDs and id do not stick
        // to later reports.
        setUserId("");
        setKey("circleHotspot", "");
        setKey("pairedSSID", "");
        breadcrumb("circle reset");
    }

    /**
     * A null SSID leaves the existing key untouched.
     */
    public static void setHotspotSsid(Context context, String ssid) {
        if (ssid != null) {
            setKey("circleHotspot", ssid);
        }
    }

    /**
     * As with the hotspot key, a null SSID keeps the previous paired value.
     */
    public static void setHomeSsid(Context context, String ssid) {
        if (ssid != null) {
            setKey("pairedSSID", ssid);
        }
    }

    /**
     * The SSID is set as a key before the breadcrumb is written, so a crash after the disconnect
     * carries both.
     */
    public static void onHotspotDisconnected(Context context, String ssid) {
        setHotspotSsid(context, ssid);
        breadcrumb("hotspot disconnected ssid=" + ssid);
    }

    public static void onPauseUpdated(Context context) {
        breadcrumb("pause updated");
    }

    public static void saveSettings(Context context) {
        breadcrumb("filter settings saved");
    }

    /** Frees the cached profile photos. */
    public static void handleLowMemory(Context context) {
        breadcrumb("low memory");
        // The breadcrumb is written before the cache is dropped, so it is recorded even if the
        // invalidation throws.
        CacheMediator.getInstance().invalidatePhotoCache();
    }

    private static void setUserId(String id) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(id == null ? "" : id);
        } catch (IllegalStateException e) {
            Logger.logDebug(TAG, "setUserId no crashlytics");
        }
    }

    private static void setKey(String key, String value) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (IllegalStateException e) {
            Logger.logDebug(TAG, "setKey no crashlytics");
        }
    }

    /**
     * Every breadcrumb goes to the local log and, prefixed with TAG, to the Crashlytics log.
     * Unlike in setKey and setUserId, a missing Crashlytics is ignored here without a log line.
     */
    private static void breadcrumb(String msg) {
        Logger.logDebug(TAG, msg);
        try {
            FirebaseCrashlytics.getInstance().log(TAG + ":" + msg);
        } catch (IllegalStateException e) {
            // no crashlytics
        }
    }

    // ---- stored state (CacheDatabase config keys)

    /** HomeActivity stores "onboardingComplete"="true" when onboarding ends. */
    public static boolean isOnboardingComplete(Context context) {
        // Only the exact string "true" counts; a missing key (null) or "TRUE" reads as false.
        return "true".equals(CacheDatabase.getValue(context, "onboardingComplete"));
    }

    /** True before onboarding has completed. */
    public static boolean isFirstRun(Context context) {
        // Derived, not stored: this turns false as soon as onboardingComplete is written as
        // "true".
        return !isOnboardingComplete(context);
    }

    /** Set-up is over once onboarding has completed; until then a new profile goes on through the set-up cards. */
    public static boolean isAccountSetUp(Context context) {
        return isOnboardingComplete(context);
    }

    /** True once the device's hotspot password has been stored here. */
    public static boolean isHotspotPasswordSynced(Context context) {
        // A missing stored password, or one Validation treats as blank, counts as not synced.
        return Validation.isNotBlank(CacheDatabase.getValue(context, "hotspotPassword"));
    }

    /**
     * The special offer is for new subscribers: no earlier Play purchase recorded and no
     * existing NETGEAR premium subscription.
     */
    public static boolean isSpecialOfferEligible(Context context) {
        String history = CacheDatabase.getValue(context, "purchaseHistory");
        // An absent value, whitespace, or an empty JSON array "[]" all mean no purchase. Anything
        // else, such as "[{...}]", counts as history.
        boolean hasHistory = history != null && !history.trim().isEmpty() && !"[]".equals(history.trim());
        // Unlike the onboarding flag, this one is compared ignoring case, so "TRUE" also counts.
        boolean existing = "true".equalsIgnoreCase(CacheDatabase.getValue(context, "existingNGPremium"));
        return !hasHistory && !existing;
    }

    /** SetupAccountFragment stores "marketingEmailOptOut" as "true"/"false". */
    public static boolean isEmailMarketingOptOut(Context context) {
        return "true".equals(CacheDatabase.getValue(context, "marketingEmailOptOut"));
    }

    // ---- files

    /** Reads the categories cached by ResponseParser as a success response {result, categories}; null if none. */
    public static JSONObject getCachedCategories(Context context) {
        File file = new File(context.getApplicationInfo().dataDir, CATEGORIES_CACHE);
        if (!file.exists()) {
            Logger.logDebug(TAG, "getCachedCategories no cache");
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The file holds only the categories array. It is wrapped in a success envelope so
            // callers can parse it like a live server response.
            JSONObject response = new JSONObject();
            response.put("result", "success");
            response.put("categories", new JSONArray(readStream(in)));
            return response;
        } catch (IOException | JSONException e) {
            Logger.logWarnThrowable(TAG, "getCachedCategories", e);
            return null;
        }
    }

    public static void clearCategoriesCache(Context context) {
        File file = new File(context.getApplicationInfo().dataDir, CATEGORIES_CACHE);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            Logger.logWarn(TAG, "clearCategoriesCache delete failed");
        }
    }

    /** True when fileName exists in the app's data directory. */
    public static boolean fileExists(Context context, String fileName) {
        return new File(context.getApplicationInfo().dataDir, fileName).exists();
    }

    /** Copies the asset fileName to the same name in the app's data directory. */
    public static void copyToAppData(Context context, String fileName) {
        // Always overwrites, so each call replaces any earlier copy with the asset's current
        // content.
        copyAsset(context, fileName, context.getApplicationInfo().dataDir + "/" + fileName, true);
    }

    /** Copies an asset to destPath; an existing file is kept unless overwrite is set. */
    public static void copyAsset(Context context, String assetPath, String destPath, boolean overwrite) {
        File dest = new File(destPath);
        if (dest.exists() && !overwrite) {
            Logger.logDebug(TAG, "copyAsset keep existing " + destPath);
            return;
        }
        File parent = dest.getParentFile();
        // A failed mkdirs is only logged. The FileOutputStream below then fails, and its
        // IOException is logged as well.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Logger.logWarn(TAG, "copyAsset mkdirs failed " + parent);
        }
        // Try-with-resources closes both streams even when the copy fails, and a partly written
        // file can remain at destPath.
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.logWarnThrowable(TAG, "copyAsset " + assetPath, e);
        }
    }

    /** Reads the whole stream as UTF-8 text. */
    public static String readStream(InputStream in) throws IOException {
        // Decoded as UTF-8 whatever the platform's default charset is.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read reports the end of the stream, so the whole content
        // ends up in memory at once.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- network

    /** Asks Wi-Fi to join the saved network with this SSID; false when there is none. */
    public static boolean reconnectToSsid(Context context, String ssid) {
        // SSIDs that Validation rejects as blank are refused before the Wi-Fi service is queried.
        if (!Validation.isNotBlank(ssid)) {
            return false;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service and a null list of saved networks both give false.
        List<WifiConfiguration> saved = (wifi == null) ? null : wifi.getConfiguredNetworks();
        if (saved == null) {
            return false;
        }
        for (WifiConfiguration config : saved) {
            // The comparison is left to SsidUtil.areSsidsEqual rather than String.equals, since
            // saved configurations can hold the SSID in quotes.
            if (SsidUtil.areSsidsEqual(ssid, config.SSID)) {
                Logger.logDebug(TAG, "reconnectToSsid " + ssid);
                // Only the first matching network is tried. The result is true only if both
                // enableNetwork and reconnect succeed, and reconnect is skipped when enableNetwork
                // returns false.
                return wifi.enableNetwork(config.networkId, true) && wifi.reconnect();
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; having no active network, or one not yet connected,
        // gives false.
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when any current network is a VPN. */
    public static boolean isVpnActive() {
        // Reads the application context statically, so this needs no caller context, but it
        // returns false while that context is still null.
        Context context = CircleHomeApplication.context;
        ConnectivityManager cm = (context == null) ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Every network is checked, not just the active one, so a VPN running alongside Wi-Fi is
        // still found.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    // ---- links

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start an activity from a non-activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, the call only logs.
            Logger.logWarnThrowable(TAG, "openUrl " + url, e);
        }
    }

    /** Opens this app's store page, in the store app when there is one. */
    public static void openStoreListing(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // The market scheme opens the store app when one is installed; otherwise the web page
            // is opened through openUrl.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    // ---- formats

    /** Date as yyyy-MM-dd. */
    public static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // fixed US locale keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** "aabbccddeeff" to "aa:bb:cc:dd:ee:ff"; other input is returned unchanged. */
    public static String formatMac(String uid) {
        // Only exactly 12 characters are split, and they are not checked for hex; null and other
        // lengths pass through unchanged.
        if (uid == null || uid.length() != 12) {
            return uid;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(uid, i, i + 2);
        }
        return sb.toString();
    }

    /** a / b, or 0 when b is 0. */
    public static float divide(int a, int b) {
        // The cast happens before the division, so 1 / 4 gives 0.25f rather than the integer 0.
        return (b == 0) ? 0f : (float) a / b;
    }
}
