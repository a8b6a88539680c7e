/*
 * Maps numeric device-type ids to display names and decides whether to launch MacRandActivity. The
 * name map is built lazily on the first getDeviceType call and reused afterwards.
 * showMacRandDialog keys a CacheDatabase entry on the calling activity's simple class name, so
 * each activity class shows the dialog once until that entry is removed.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.MacRandActivity;

import java.util.HashMap;

public class DeviceTypes {

    private static final String LOG_TAG = "y0.c";

    /**
     * Null until the first lookup; after that it holds ids 1 to 41, each with one name.
     */
    private static HashMap<Integer, String> deviceTypeMap = null;

    public static String getDeviceType(int deviceId) {
        if (deviceTypeMap == null) {
            initDeviceTypeMap();
        }

        if (deviceTypeMap == null || deviceTypeMap.isEmpty()) {
            Logger.logDebug(LOG_TAG, "getDeviceTypeFromId map null/empty");
            return "";
        }

        String result = deviceTypeMap.get(deviceId);

        // Ids outside 1..41, such as 0 or 42, give an empty string, so this method never returns
        // null.
        if (result == null) {
            Logger.logDebug(LOG_TAG, "getDeviceTypeFromId " + deviceId + "=null");
            return "";
        }

        Logger.logDebug(LOG_TAG, "getDeviceTypeFromId " + deviceId + "=" + result);
        return result;
    }

    /**
     * A class named MainActivity gives "MainActivity_macWarnDialog". Two classes with the same
     * simple name in different packages share one key.
     */
    public static String getMacWarnDialogKey(Class<? extends Activity> activityClass) {
        return activityClass.getSimpleName() + "_macWarnDialog";
    }

    private static void initDeviceTypeMap() {
        Logger.logDebug(LOG_TAG, "initDeviceTypeMap");
        deviceTypeMap = new HashMap<>();
        deviceTypeMap.put(1, "Amazon Kindle");
        deviceTypeMap.put(2, "Android Device");
        deviceTypeMap.put(3, "Android Phone");
        deviceTypeMap.put(4, "Android Tablet");
        deviceTypeMap.put(5, "Apple Airport Express");
        deviceTypeMap.put(6, "Blu-ray player");
        deviceTypeMap.put(7, "Bridge");
        deviceTypeMap.put(8, "Cable STB");
        deviceTypeMap.put(9, "Camera");
        deviceTypeMap.put(10, "Router");
        deviceTypeMap.put(11, "DVR");
        deviceTypeMap.put(12, "Gaming Console");
        deviceTypeMap.put(13, "iMac");
        deviceTypeMap.put(14, "iPad");
        deviceTypeMap.put(15, "iPad Mini");
        deviceTypeMap.put(16, "iPhone 5/5S/5C");
        deviceTypeMap.put(17, "iPhone");
        deviceTypeMap.put(18, "iPod Touch");
        deviceTypeMap.put(19, "Linux PC");
        deviceTypeMap.put(20, "Mac Mini");
        deviceTypeMap.put(21, "Mac Pro");
        deviceTypeMap.put(22, "MacBook");
        deviceTypeMap.put(23, "Media Device");
        deviceTypeMap.put(24, "Network Device");
        deviceTypeMap.put(25, "Other STB");
        deviceTypeMap.put(26, "Powerline");
        deviceTypeMap.put(27, "Printer");
        deviceTypeMap.put(28, "Repeater");
        deviceTypeMap.put(29, "Satellite STB");
        deviceTypeMap.put(30, "Scanner");
        deviceTypeMap.put(31, "Slingbox");
        deviceTypeMap.put(32, "Smartphone");
        deviceTypeMap.put(33, "Storage (NAS)");
        deviceTypeMap.put(34, "Switch");
        deviceTypeMap.put(35, "TV");
        deviceTypeMap.put(36, "Tablet");
        deviceTypeMap.put(37, "Unix PC");
        deviceTypeMap.put(38, "Windows PC");
        deviceTypeMap.put(39, "Surface");
        deviceTypeMap.put(40, "Wi-Fi Extender");
        deviceTypeMap.put(41, "Apple TV");
    }

    public static void showMacRandDialog(Intent intent, Context context, Class<? extends Activity> callingActivity) {
        String cacheKey = getMacWarnDialogKey(callingActivity);
        // Any stored value, not just "true", marks the dialog as already shown.
        boolean shownAlready = CacheDatabase.getValue(context, cacheKey) != null;
        // Only the presence of the extra matters; its value is never read.
        boolean shouldShow = intent.hasExtra(
                "com.telleria.circlehome.EXTRA_SHOWMACRAND");
        boolean showDialog = !shownAlready && shouldShow;
        if (showDialog) {
            // The flag is stored before the activity starts, so a later call for the same class
            // will not launch it again even if this launch throws.
            CacheDatabase.storeValue(context, cacheKey, "true");
            Intent showIntent = new Intent();
            showIntent.setClass(context, MacRandActivity.class);
            context.startActivity(showIntent);
        }

        // Logged whether or not the dialog was shown, recording both inputs to the decision.
        Logger.logDebug(LOG_TAG, String.format(
                "showMacRandDialog? %s (alreadyShown, shouldShow) == (%s, %s)",
                showDialog, shownAlready, shouldShow));
    }
}
