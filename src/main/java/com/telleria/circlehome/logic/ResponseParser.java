/*
 * Turns JSON replies, plus one plain-text router settings body, into model objects and list rows.
 * Results go into the shared CacheMediator singleton and into CacheDatabase key/value entries as
 * well as being returned. Nearly every method reads fields through org.json getters inside try
 * blocks, logs what is missing and carries on or returns early rather than throwing.
 * parseFullCache drives a full refresh: devices before profiles so users can resolve their related
 * devices, then categories, status, versions and settings, and finally a save of the cache to
 * file. Category replies pass through populateCategories, which sorts and buckets entries by id
 * range and age-level visibility; the make and build list methods then lay those buckets out as
 * ordered rows tagged with integer view types. History and insight reports become per-day time
 * slots and per-category usage groups.
 */
package com.telleria.circlehome.logic;

import android.content.Context;
import android.content.res.Resources;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.AgeCategoryDescription;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryDescription;
import com.telleria.circlehome.model.CategoryGroup;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CategoryListHeader;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.ConnectionInfo;
import com.telleria.circlehome.model.CustomSwitch;
import com.telleria.circlehome.model.DaysInfo;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.FilterCategory;
import com.telleria.circlehome.model.FilterPlatform;
import com.telleria.circlehome.model.FilterSetting;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.model.OffTimeRewardInfo;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.model.PauseInfo;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.model.TimeLimitRewardInfo;
import com.telleria.circlehome.model.TimeSlot;
import com.telleria.circlehome.model.TutorialManager;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.PlatformIconMap;
import com.telleria.circlehome.utils.Validation;

import app.support.CrashReporter;
import app.support.Logger;
import app.support.OuiFileStore;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Tag passed as the first argument of every Logger call in this class.
     */
    private static final String logTag = "com.telleria.circlehome.logic.s";

    /**
     * Reads the top-level "circleUUID" and, when it is blank, falls back to the one nested in the
     * "overall" object. optString yields an empty string rather than null for a missing key, so
     * the value stored under "cuuid" can be empty when neither place has it. The store runs in
     * every case, so an empty value replaces any previously cached one.
     */
    public static void parseCircleUUID(Context context, JSONObject responseData) {
        String cuuid = responseData.optString("circleUUID");
        if (!Validation.isNotBlank(cuuid)) {
            Logger.logDebug(logTag,
                    "parseCircleUUID query/all circleuuid null/empty");
            JSONObject csjobj = responseData
                    .optJSONObject("overall");
            if (csjobj != null) {
                cuuid = csjobj.optString("circleUUID");
            }
        }
        CacheDatabase.storeValue(context, "cuuid", cuuid);
    }

    /**
     * Caches the hotspot SSID and password from the "hotspot" object under "circleHotspot" and
     * "hotspotPassword". Each value is stored only when non-blank, so a reply with a blank field
     * leaves the previously cached value in place rather than clearing it. A reply without the
     * object changes nothing.
     */
    public static void parseHotspot(Context context, JSONObject responseData) {
        JSONObject hotspot = responseData.optJSONObject("hotspot");
        Logger.logDebug(logTag, "parseHotspot hotspot=" + hotspot);
        if (hotspot == null) {
            Logger.logWarn(logTag, "parseHotspot null hotspot object");
            return;
        }

        // ssid
        String hotspotssid = hotspot.optString("ssid");
        if (Validation.isNotBlank(hotspotssid)) {
            CacheDatabase.storeValue(context, "circleHotspot", hotspotssid);
        } else {
            Logger.logWarn(logTag, "parseHotspot null/empty ssid");
        }
        // pw
        String hotspotpw = hotspot.optString("password");
        if (Validation.isNotBlank(hotspotpw)) {
            CacheDatabase.storeValue(context, "hotspotPassword", hotspotpw);
        } else {
            Logger.logWarn(logTag, "parseHotspot null/empty pw");
        }
    }

    /**
     * Returns the "devid" string and caches it as "licenseDevId". When the key is absent getString
     * throws, nothing is stored and null is returned, so callers must handle a null id.
     */
    public static String parseLicenseDevId(Context context, JSONObject responseData) {
        String devid = null;
        try {
            devid = responseData.getString("devid");
            CacheDatabase.storeValue(context, "licenseDevId", devid);
        } catch (JSONException e) {
            Logger.logWarn(logTag, "parseLicenseDevId error getting devid");
        }
        return devid;
    }

    /**
     * Rebuilds the vendor lookup in CacheMediator from the OUI file kept on disk, not from any
     * reply. CircleConfig decrypts the file bytes into text with one vendor per line, each line a
     * vendor name followed by its prefixes, all separated by semicolons. Every prefix on a line is
     * registered against that line's vendor name.
     */
    public static void parseOui(Context context) {
        byte[] ouiBytes = OuiFileStore.readOuiFile(context);
        Logger.logDebug(logTag, "parseOUI binary oui file len: " + ouiBytes.length);
        final String ouiString = CircleConfig.getInstance().decrypt(ouiBytes);
        // A null or empty decryption result returns here, before the cache is cleared, so an
        // unreadable file leaves the previous lookup intact.
        if (ouiString == null || ouiString.isEmpty()) {
            Logger.logWarn(logTag, "parseOUI invalid input");
            return;
        }
        CacheMediator cache = CacheMediator.getInstance();
        // Clearing before the loop means prefixes dropped from the file no longer resolve to a
        // vendor after this call.
        cache.clearOUICache();

        String[] allVendors = ouiString.split("\n");
        for (String vendorStr: allVendors) {

            // A line "V;a;b" maps both a and b to V. A line with no semicolon has one part and is
            // skipped, and so is "V;" because split drops the trailing empty part, as well as any
            // blank line.
            String[] macs = vendorStr.split(";");
            if (macs.length < 2) {
                Logger.logDebug(logTag, "parseOUI skipping line: " + vendorStr);
                continue;
            }
            String vendorName = macs[0];

            for (int i = 1; i < macs.length; i++) {
                cache.addOUIDevice(macs[i], vendorName);
            }

        } // end for allVendors

    }

    /**
     * Builds the pause timer list from the "timers" array and replaces the cached pause timers
     * with it. A missing array returns null without touching the cache, while an empty array
     * caches and returns an empty list. Each entry needs "tid", "type", "start" and "duration"; an
     * entry lacking any of them is skipped. "vars" with its "pid" and "uid" is optional and leaves
     * those fields null when absent.
     */
    public static ArrayList<PauseInfo> parsePauseTimers(Context context, JSONObject responseData) {

        Logger.logDebug(logTag, "parsePauseTimers");

        ArrayList<PauseInfo> timerList = new ArrayList<PauseInfo>();
        JSONArray timerArr = null;
        try {
            timerArr = responseData.getJSONArray("timers");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "parsePauseTimers", e);
        }
        if (timerArr == null) {
            Logger.logWarn(logTag, "parsePauseTimers Null/emptytimers");
            return null;
        }
        int count = timerArr.length();
        for (int t = 0; t < count; t++) {
            JSONObject timerobj = null;

            try {
                timerobj = timerArr.getJSONObject(t);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "parsePauseTimers Error getting timer at " + t, e);
                continue;
            }
            // Get timer id
            String tid = null;
            try {
                tid = timerobj.getString("tid");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "parsePauseTimers Error parsing timer tid", e);
                continue;
            }
            // Get timer type
            String timertype = null;
            try {
                timertype = timerobj.getString("type");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "parsePauseTimers Error parsing timer type", e);
                continue;
            }
            JSONObject varobj = null;
            String pid = null;
            String uid = null;
            // Get timer vars
            try {
                varobj = timerobj.getJSONObject("vars");
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "parsePauseTimers Error parsing timer vars", e);
            }
            if (varobj != null) {
                try {
                    pid = varobj.getString("pid");
                } catch (JSONException e) {
                    Logger.logDebugThrowable(logTag, "parsePauseTimers Error parsing timer pid", e);
                }
                try {
                    uid = varobj.getString("uid");
                } catch (JSONException e) {
                    Logger.logDebugThrowable(logTag, "parsePauseTimers Error parsing timer uid", e);
                }
            }
            // Get timer start
            long tstart = 0;
            try {
                String tstartstr = timerobj.getString("start");
                // start and duration are read as strings and converted; org.json getString also
                // accepts a numeric JSON value by returning its text, so either form of the number
                // works.
                tstart = Long.valueOf(tstartstr);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "parsePauseTimers Error parsing timer start", e);
                continue;
            }
            // Get timer duration
            int tduration = 0;
            try {
                String durationstr = timerobj.getString("duration");
                tduration = Integer.valueOf(durationstr);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "parsePauseTimers Error parsing timer duration", e);
                continue;
            }
            Object pauseobj = new PauseInfo(tid, timertype, tstart, tduration, pid, uid);
            Logger.logDebug(logTag, "pauseInfo: "
                    + pauseobj);
            timerList.add((PauseInfo) pauseobj);
        }
        // The list stays local until every entry has been processed, so the cache receives it
        // complete in a single call.
        CacheMediator.getInstance().setCachedPauseTimers(timerList);
        return timerList;
    }

    /**
     * Reads "platformSwitches" as {platform, state} pairs into a fresh map and sets it on the
     * cached profile for pid, replacing that profile's previous platform state map. A missing
     * array, or any malformed pair, throws into the outer catch before the setter runs, so the
     * profile keeps its old map in either case.
     */
    public static void parsePlatformSwitches(JSONObject responseData, String pid) {
        CircleProfile profile = CacheMediator.getInstance().getCachedProfile(pid);
        Logger.logDebug(logTag, "parsePlatformSwitches");
        JSONArray platformSwitchesJsonArr = null;
        try {
            platformSwitchesJsonArr = responseData.getJSONArray("platformSwitches");
            if (platformSwitchesJsonArr != null) {
                // A fresh map per call means platforms absent from this reply lose any state they
                // had on the profile.
                HashMap<String, String> switchMap = new HashMap<String, String>();
                int numSwitches = platformSwitchesJsonArr.length();
                Logger.logDebug(logTag, "Loading platform switches for user. count=" + numSwitches);
                for (int k = 0; k < numSwitches; k++) {
                    String id = platformSwitchesJsonArr.getJSONObject(k).getString("platform");
                    String state = platformSwitchesJsonArr.getJSONObject(k).getString("state");
                    // A platform listed twice keeps the state of its last entry.
                    switchMap.put(id, state);
                    Logger.logDebug(logTag, "Loaded category switch. " + id + "=" + state);
                }
                Logger.logDebug(logTag, "Loaded category switches.");
                profile.setPlatformStateMap(switchMap);
            }
        } catch (JSONException e) {
            Logger.logDebug(logTag, "Error getting platform switches from response for user "
                    + pid + " " + e.getMessage());
        }
    }

    /**
     * Parses a router settings body of whitespace-separated key=value tokens into a map. The body
     * must contain "Model=" somewhere, or an empty map is returned and nothing else is read. For
     * example "Model=abc Fw=1.2" gives {Model=abc, Fw=1.2}.
     */
    public static HashMap<String, String> parseRouterSettings(String body) {

        HashMap<String, String> lines = new HashMap<String, String>();
        if (!body.contains("Model=")) {
            Logger.logWarn(logTag, "Invalid response from router settings query " + body);
            return lines;
        }
        // Splitting on any run of whitespace means a value containing spaces is broken into
        // separate tokens, each judged on its own below.
        String[] bodyLines = body.split("\\s+");
        if (bodyLines.length <= 0) {
            Logger.logWarn(logTag, "Cannot parse lines in router settings body");
            return lines;
        }
        for (String line : bodyLines) {
            // Tokens of three characters or fewer, such as "a=b", are dropped before splitting.
            if (line.length() <= 3) {
                Logger.logDebug(logTag, "Skipping short line in router settings: " + line);
                continue;
            }
            // Only the first two parts are used, so "k=v=w" stores k with value v. A token with no
            // "=" is skipped, and a repeated key keeps the value of its last token.
            String[] parts = line.split("=");
            if (parts.length < 2) {
                Logger.logWarn(logTag, "Invalid line in router settings: " + line);
                continue;
            }
            String key = parts[0].trim();
            String value = parts[1].trim();
            Logger.logDebug(logTag, String.format("router setting {%s, %s}", key, value));
            lines.put(key, value);
        }
        return lines;
    }

    /**
     * Holds the four lists populateCategories fills: platforms, visible categories, categories
     * hidden for the chosen age level, and privacy categories. Each list method creates its own
     * instance, so results from separate calls never mix.
     */
    private static class CategoryBuckets {
        ArrayList<FilterPlatform> platforms = new ArrayList<FilterPlatform>();
        ArrayList<FilterCategory> categories = new ArrayList<FilterCategory>();
        ArrayList<FilterCategory> hiddenCategories = new ArrayList<FilterCategory>();
        ArrayList<FilterCategory> privacyCategories = new ArrayList<FilterCategory>();
    }

    /**
     * Parses the "categories" array of a reply into FilterPlatform and FilterCategory items and
     * sorts them into the buckets. Every item kept in a visible bucket is also written to the
     * CacheMediator category cache. ageRangeStr selects the age level used for visibility; null
     * shows every platform, category and privacy item, which is how makeFilterSettingList calls
     * it. A null, empty, unsuccessful or category-less reply returns early and leaves the buckets
     * empty.
     */
    private static void populateCategories(final Context context, final CategoryBuckets buckets, final JSONObject mainjobj, final String ageRangeStr) {

        // Switch lookups below use the editable profile instance, not a cached profile found by
        // pid.
        final CircleProfile userProfile = CircleProfile.getEditableInstance(context);
        final CacheMediator cache = CacheMediator.getInstance();
        if (mainjobj == null || mainjobj.length() <= 0) {
            Logger.logWarn(logTag, "Tried creating category array from invalid response data");
            return;
        }
        // Checking "result" first keeps the fields of an error reply from being read as
        // categories.
        if (!isSuccessResponse(mainjobj)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return;
        }
        // Get categories
        JSONArray categoriesArr = null;
        try {
            categoriesArr = mainjobj.getJSONArray("categories");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "No categories in response");
            return;
        }

        // Sort categories
        int numCategories = categoriesArr.length();
        // The TreeSet orders entries by lower-cased name and the map finds each object again by
        // that name. Two entries whose names differ only in case collapse to one, and the later
        // one in the array wins.
        TreeSet<String> orderedset = new TreeSet<String>();
        HashMap<String, JSONObject> jobjMap = new HashMap<String, JSONObject>();
        for (int i = 0; i < numCategories; i++)
        {
            try {
                JSONObject jobj = categoriesArr.getJSONObject(i);

                String orderStr = jobj.getString("name")
                        .toLowerCase(Locale.getDefault());
                orderedset.add(orderStr);
                jobjMap.put(orderStr, jobj);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting JSON object from response array", e);
            }
        }

        // Read once before the loop. Any non-empty stored value lets a platform hidden for the age
        // level still reach the platform bucket when no switch has already placed it there.
        final String showAllPlatforms = CacheDatabase.getValue(context, "showAllPlatforms");
        Iterator<String> catit = orderedset.iterator();
        while (catit.hasNext()) {

            String catName = catit.next();
            JSONObject catobj = jobjMap.get(catName);
            int catId = -1;

            // Get categories' id before other fields
            try {
                // The id decides the item's class below, so it is read before every other field,
                // and an entry without one is skipped.
                catId = Integer.parseInt(catobj.getString("id"));
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category id from response", e);
                continue;
            }

            FilterSetting filterItem = null;
            // Ids in the reserved range become platforms with view type 1. Otherwise ids 2 to 63
            // and 193 to 255 become categories with view type 2, while 192 and every other id are
            // skipped. Because the reserved check runs first, it wins for any id it accepts, even
            // one inside those numeric ranges.
            if (CircleUiUtils.isInReservedRange(catId)) {
                filterItem = new FilterPlatform();
                filterItem.setViewType(1);
            } else if ((catId >= 2 && catId <= 62) || (catId >= 192 && catId <= 255) || catId == 63) {
                if (catId == 192) {
                    Logger.logDebug(logTag, "Skip ad blocking setting");
                    continue;
                }
                filterItem  = new FilterCategory();
                filterItem.setViewType(2);
                try {
                    String catidnamestr = catobj.getString("name");
                    Logger.logDebug(logTag, "RF populateSectionsWithResponse id: " + catId + ", name: " + catidnamestr);
                } catch (JSONException e) {
                    Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                }
            } else {
                Logger.logDebug(logTag, "Not within valid range CatId: " + catId);
                continue;
            }

            // mainCategory "None" in any case means no parent and maps to -1. A non-numeric value
            // is logged and also leaves -1 without skipping the entry, whereas a missing key skips
            // the entry.
            int maincatid = -1;
            try {
                String maincatidstr = catobj.getString("mainCategory");
                if ("None".equalsIgnoreCase(maincatidstr)) {
                    maincatid = -1;
                    Logger.logDebug(logTag, "Setting no parent for category id=" + catId);
                } else {
                    maincatid = Integer.parseInt(maincatidstr);
                    Logger.logDebug(logTag, "Setting valid parent category id=" + maincatid);
                }
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            } catch (NumberFormatException numberFormatException) {
                Logger.logWarnThrowable(logTag, "", numberFormatException);
            }
            filterItem.setParentCatId(maincatid);

            filterItem.setId(catId);

            String catName2 = null;
            try {
                catName2 = catobj.getString("name");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            filterItem.setName(catName2);

            // Get visible for lists
            ArrayList<String> visibleArray = new ArrayList<String>();
            // The "visibleFor" strings are copied into an array that isVisibleForFilterLevel
            // checks later; a missing array stores null instead.
            JSONArray visibleArr = null;
            try {
                visibleArr = catobj.getJSONArray("visibleFor");
                for (int v = 0; v < visibleArr.length(); v++) {
                    visibleArray.add(visibleArr.getString(v));
                }
                int numVisible = visibleArray.size();
                String[] visibleArr2 = new String[numVisible];
                int v = 0;
                for (String vs : visibleArray) {
                    visibleArr2[v] = vs;
                    v++;
                }
                filterItem.setVisibleFor(visibleArr2);
                Logger.logDebug(logTag, "filterItem " + filterItem.getName()
                        + " is visible for " + numVisible + " age levels");
            } catch (JSONException e) {
                Logger.logDebug(logTag, "Null visiblefor. Name: " + filterItem.getName());
                filterItem.setVisibleFor(null);
            }

            // Get default off for list for category and platform filters
            ArrayList<String> defaultOffArray = new ArrayList<String>();
            // "defaultOffFor" is copied the same way and is optional; a missing array stores null.
            JSONArray defaultOffArr = null;
            try {
                defaultOffArr = catobj.getJSONArray("defaultOffFor");
                for (int v = 0; v < defaultOffArr.length(); v++) {
                    defaultOffArray.add(defaultOffArr.getString(v));
                }
                int numDefaultOff = defaultOffArray.size();
                String[] defaultOffArr2 = new String[numDefaultOff];
                int v = 0;
                for (String vs : defaultOffArray) {
                    defaultOffArr2[v] = vs;
                    v++;
                }
                filterItem.setDefaultOffFor(defaultOffArr2);
            } catch (JSONException e) {
                Logger.logDebug(logTag, "Null defaultofffor. Name: " + filterItem.getName() + " id=" + filterItem.getId());
                filterItem.setDefaultOffFor(null);
            }

            // "timeLimits" is required: without it the entry is dropped entirely, even though its
            // id, parent and name have already been set.
            String timeLimitsStr = null;
            try {
                timeLimitsStr = catobj.getString("timeLimits");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category time limits from response", e);
                continue;
            }
            filterItem.setTimeLimits(timeLimitsStr);

            // "website" is optional. If the key is present but getString fails on it, the
            // time-limits text is stored as the website instead.
            if (catobj.has("website")) {
                String catWebsiteStr = timeLimitsStr;
                try {
                    catWebsiteStr = catobj.getString("website");
                    Logger.logDebug(logTag, "WWW website: " + catWebsiteStr);
                } catch (JSONException e) {
                    Logger.logWarnThrowable(logTag, "Error getting category website from response", e);
                }
                filterItem.setWebsite(catWebsiteStr);
            }

            // "description" is required like "timeLimits"; a missing one drops the entry.
            String catDescStr = null;
            try {
                catDescStr = catobj.getString("description");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category description from response", e);
                continue;
            }
            filterItem.setDescription(catDescStr);

            // A platform visible for the age level, or any platform when no level is given, goes
            // straight to the platform bucket. A hidden platform is still kept when the level is
            // not "None" and either it is visible on request with userProfile.isPlatformSwitch
            // true for its id, or userProfile.isCategorySwitch is true for its id. Failing both,
            // it is kept only through showAllPlatforms; with ageRangeStr "None" that setting is
            // the only way in.
            if (CircleUiUtils.isInReservedRange(catId)) {
                if (ageRangeStr != null
                        && !filterItem.isVisibleForFilterLevel(ageRangeStr)) {
                    if (!ageRangeStr.equalsIgnoreCase("None")
                            && filterItem.isVisibleOnRequest()
                            && userProfile.isPlatformSwitch(String.valueOf(filterItem.getId()))) {
                        // platform switched over from level
                        buckets.platforms.add((FilterPlatform) filterItem);
                        cache.updateCategoryCache((FilterPlatform) filterItem);
                    } else if (!ageRangeStr.equalsIgnoreCase("None")
                            && userProfile.isCategorySwitch(String.valueOf(filterItem.getId()))) {
                        // category switched over from level
                        buckets.platforms.add((FilterPlatform) filterItem);
                        cache.updateCategoryCache((FilterPlatform) filterItem);
                    } else {
                        if (showAllPlatforms != null && !showAllPlatforms.isEmpty()) {
                            buckets.platforms.add((FilterPlatform) filterItem);
                            cache.updateCategoryCache((FilterPlatform) filterItem);
                        }
                    }
                } else {
                    buckets.platforms.add((FilterPlatform) filterItem);
                    cache.updateCategoryCache((FilterPlatform) filterItem);
                }
            } else if (catId >= 192 && catId <= 255) {
                // Privacy items, ids 193 to 255 since 192 was skipped earlier, are kept only when
                // visible or when no level is given. A hidden privacy item is dropped and is not
                // placed in any bucket.
                if (ageRangeStr == null
                        || filterItem.isVisibleForFilterLevel(ageRangeStr)) {
                    buckets.privacyCategories.add((FilterCategory) filterItem);
                    cache.updateCategoryCache((FilterCategory) filterItem);
                }
            } else {
                // Remaining categories hidden for the level go to hiddenCategories and, unlike
                // every other kept item, are not written to the category cache.
                if (ageRangeStr != null
                        && !filterItem.isVisibleForFilterLevel(ageRangeStr)) {
                    buckets.hiddenCategories.add((FilterCategory) filterItem);
                } else {
                    buckets.categories.add((FilterCategory) filterItem);
                    cache.updateCategoryCache((FilterCategory) filterItem);
                }
            }

        } // catit

    }

    /**
     * Normalises a bed time days string so that an N or n marker reflects the disabled state. A
     * null string means every day: "0123456" when enabled, "N0123456" when disabled. A disabled
     * entry without a marker gets an N prefixed, so "135" becomes "N135". An enabled entry is
     * returned unchanged even if it already carries a marker.
     */
    private static String adjustBedTimeDays(String days, boolean enabled) {
        String daysStr = days;
        if (daysStr == null) {
            if (enabled) {
                Logger.logWarn(logTag, "Undefined days field for bed time. Defaulting to everyday/enabled.");
                daysStr = "0123456";
            } else {
                Logger.logWarn(logTag, "Undefined days field for bed time. Defaulting to everyday/disabled.");
                daysStr = "N0123456";
            }
        } else {
            if (enabled) {
                Logger.logDebug(logTag, "days field for bed time, toggle on.");
            } else {
                Logger.logDebug(logTag, "days field for bed time, toggle off.");
                if (!(daysStr.contains("n") || daysStr.contains("N"))) {
                    daysStr = "N" + daysStr;
                    Logger.logWarn(logTag, "Old bedtime format, prepending n to bedtime days");
                }
            }
        }
        return daysStr;
    }

    /**
     * Writes the "contact" fields into the shared AdminAccountInfo held by CacheMediator and
     * returns that same object. optString with a null fallback means an absent field becomes null,
     * overwriting any older value. A reply without "contact" throws into the catch and leaves
     * every field untouched.
     */
    public static AdminAccountInfo parseAdminAccountInfo(JSONObject mainjobj) {
        AdminAccountInfo accountInfo = CacheMediator.getInstance().sAdminAccountInfo;
        try {
            JSONObject contactobj = mainjobj.getJSONObject("contact");
            if (contactobj == null) {
                Logger.logWarn(logTag, "contact is null!");
            } else {
                accountInfo.name = contactobj.optString(
                        "name", null);
                accountInfo.email = contactobj
                        .optString("email", null);
                accountInfo.phone = contactobj.optString(
                        "phone", null);
                accountInfo.countryCode = contactobj.optString(
                        "countryCode", null);
                Logger.logDebug(logTag, "Phone: "+ accountInfo.phone);
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting admin account info from response", e);
        }
        return accountInfo;
    }

    /**
     * Adds each {id, name} in "notifications" to the cached overall status and returns that
     * status. Entries are only added here, never removed. A malformed entry stops the loop through
     * the outer catch, keeping those added before it.
     */
    public static OverallCircleStatus parseNotifications(JSONObject circlestatusobj) {
        OverallCircleStatus ocs = CacheMediator.getInstance().getCachedOverallStatus();
        try {
            JSONArray notifjarr = circlestatusobj.getJSONArray("notifications");
            if (notifjarr == null) {
                Logger.logWarn(logTag, "notifications json array is null!");
            } else {
                for (int i=0; i<notifjarr.length(); i++) {
                    JSONObject jobj = notifjarr.getJSONObject(i);
                    String notificationid = jobj.getString("id");
                    String notificationname = jobj.getString("name");
                    ocs.addAvailableNotificationId(notificationid, notificationname);
                    Logger.logDebug(logTag, "Added available notification "+notificationname+", id="+ notificationid);
                }
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting available notifications from response", e);
        }
        return ocs;
    }

    /**
     * Delegates to the context-bound CircleResponseParser instance.
     */
    public static OverallCircleStatus parseOverallStatus(JSONObject circlestatusobj, Context context) {
        return CircleResponseParser.getInstance(context).parseOverallStatus(circlestatusobj);
    }

    /**
     * Sets the firmware version on the cached overall status and stores hardware details in
     * CacheDatabase. Without "version" or its "firmware" it returns early, before any hardware or
     * router key is touched. A missing "hardware" object, or a vendor that RouterUtils does not
     * treat as a router, deletes the router model and vendor keys.
     */
    public static OverallCircleStatus parseVersions(Context context, JSONObject circlestatusobj) {
        OverallCircleStatus ocs = CacheMediator.getInstance().getCachedOverallStatus();
        JSONObject versionsobj = null;
        try {
            versionsobj = circlestatusobj.getJSONObject("version");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting versions from response", e);
            return ocs;
        }
        try {
            String fwstr = versionsobj.getString("firmware");
            ocs.setFWVersion(fwstr);
            Logger.logDebug(logTag, "setFWVersion: " + fwstr);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing fw version from response", e);
            return ocs;
        }
        // Missing vendor, model and version fall back to fixed default labels and missing firmware
        // or serial to empty strings; all five are stored, defaulted or not.
        JSONObject hwobj = versionsobj.optJSONObject("hardware");
        if (hwobj != null) {
            String hwvendorstr = hwobj.optString("vendor",
                    "Circle");
            String hwmodelstr = hwobj.optString("model",
                    "Circle v1");
            String hwversionstr = hwobj.optString("version",
                    "Circle v1");
            String hwfirmwarestr = hwobj.optString("firmware", "");
            String hwserialstr = hwobj.optString("serial", "");
            Logger.logDebug(logTag, "refreshOverallVersion vendor: "
                    + hwvendorstr);
            Logger.logDebug(logTag, "refreshOverallVersion model: "
                    + hwmodelstr);
            Logger.logDebug(logTag,
                    "refreshOverallVersion hw version: " + hwversionstr);
            Logger.logDebug(logTag,
                    "refreshOverallVersion hw fw version: "
                            + hwfirmwarestr);
            Logger.logDebug(logTag,
                    "refreshOverallVersion hw serial: "
                            + hwserialstr);
            CacheDatabase.storeValue(context, "hwSerial", hwserialstr);
            CacheDatabase.storeValue(context, "hwModel", hwmodelstr);
            CacheDatabase.storeValue(context, "hwVendor", hwvendorstr);
            CacheDatabase.storeValue(context, "hwVersion", hwversionstr);
            CacheDatabase.storeValue(context, "hwFwVersion", hwfirmwarestr);
            // The router keys hold a copy of the model and vendor only for router vendors, so a
            // later reply from another kind of device removes the old router values.
            if (RouterUtils.isRouterVendor(hwvendorstr)) {
                // Router
                CacheDatabase.storeValue(context, "routerModel", hwmodelstr);
                CacheDatabase.storeValue(context, "routerVendor", hwvendorstr);
            } else {
                // Circle Device
                CacheDatabase.deleteValue(context, "routerModel");
                CacheDatabase.deleteValue(context, "routerVendor");
            }
        } else {
            Logger.logDebug(logTag, "refreshOverallVersion no hw info");
            CacheDatabase.deleteValue(context, "routerModel");
            CacheDatabase.deleteValue(context, "routerVendor");
        }
        return ocs;
    }

    /**
     * Sets the paired SSID and the "ethernet" status on the cached overall status. Both parts are
     * required: if "wifi" or its "ssid" is missing, the exception skips the ethernet update too,
     * while a missing "ethernet" still leaves the new SSID set.
     */
    public static OverallCircleStatus parseWifi(JSONObject circlestatusobj) {
        OverallCircleStatus ocs = CacheMediator.getInstance().getCachedOverallStatus();
        String ssidstr = null;
        String ethstatus = null;
        try {
            JSONObject wifiobj = circlestatusobj.getJSONObject("wifi");
            if (wifiobj == null) {
                Logger.logWarn(logTag, "wifiJsonObj is null!");
                ssidstr = "unknown";
            } else {
                ssidstr = wifiobj.getString("ssid");
                ocs.setPairedSSID(ssidstr);
            }
            ethstatus = circlestatusobj.getString("ethernet");
            ocs.setEthernetStatus(ethstatus);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting overall wifi info from response", e);
            return ocs;
        }
        Logger.logDebug(logTag, String.format("refreshOverallWifi ssid=%s ethStatus=%s", ssidstr, ethstatus));
        return ocs;
    }

    /**
     * Derives the UI type from the "subscription" value and RouterUtils.isOnRouter. When that
     * check is false the type is always "premium"; when it is true the type is "premium" only when
     * the subscription says so in any case, otherwise "basic". For example a null subscription on
     * a router gives "basic". The subscription itself is stored only when present and is returned
     * as read.
     */
    public static String parseSubscription(Context context, JSONObject circlestatusobj) {
        String sub = null;
        try {
            sub = circlestatusobj.getString("subscription");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "refreshSubscription error getting subscription");
        }
        Logger.logDebug(logTag, "refreshSubscription sub=" + sub);
        // Set UI type
        String uxtype = "basic";
        final boolean isOnRouter = RouterUtils.isOnRouter(context);
        if (isOnRouter) {
            if ("premium".equalsIgnoreCase(sub)) {
                uxtype = "premium";
            }
        } else {
            uxtype = "premium";
        }
        String olduxtype = CacheDatabase.getValue(context, "uxType");
        CacheDatabase.storeValue(context, "uxType", uxtype);
        // The stored uxType is null before the first store, and equalsIgnoreCase(null) is false,
        // so that first call counts as a change and logs UX_CHANGED. An unchanged type runs
        // TutorialManager.init instead.
        if (!uxtype.equalsIgnoreCase(olduxtype)) {
            Logger.logDebug(logTag, "refreshSubscription ux changed prev " + olduxtype);
            Logger.logDebug(logTag, "refreshSubscription ux changed new " + uxtype);
            AppEventProxy.logEvent(AppEventProxy.EventType.UX_CHANGED);
        } else {
            TutorialManager.init(context);
        }

        if (sub != null) {
            CacheDatabase.storeValue(context, "subscription", sub);
        }

        return sub;
    }

    /**
     * Updates the cached signal strength for each {ssid, signal} in "scan" and returns the whole
     * cached map, which can still hold networks from earlier scans. Signal text is converted with
     * Integer.valueOf. A missing field stops the loop through the outer catch, keeping the entries
     * already updated.
     */
    public static HashMap<String, Integer> parseWifiScan(JSONObject circlestatusobj) {
        try {
            JSONArray scanjarr = circlestatusobj.getJSONArray("scan");
            if (scanjarr == null) {
                Logger.logWarn(logTag, "wifi scan json array is null!");
            } else {
                for (int i=0; i<scanjarr.length(); i++) {
                    JSONObject jobj = scanjarr.getJSONObject(i);
                    String ssid = jobj.getString("ssid");
                    String signal = jobj.getString("signal");
                    CacheMediator.getInstance().updateWifiSignalStrengthCache(ssid, Integer.valueOf(signal));
                    Logger.logDebug(logTag, "Added wifi ssid="+ssid+", signal="+signal);
                }
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting available notifications from response", e);
        }
        return CacheMediator.getInstance().getCachedWifiSignalStrengthMap();
    }

    /**
     * Accepts "success", "OK" or "true" in any case. The single | evaluates all three comparisons,
     * each without side effects. A null value matches none of them and gives false.
     */
    public static boolean isSuccessValue(String resultStr) {
        boolean success = false | "success".equalsIgnoreCase(resultStr)
                | "OK".equalsIgnoreCase(resultStr);
        success = success | "true".equalsIgnoreCase(resultStr);
        return success;
    }

    /**
     * True only when "result" is present and passes isSuccessValue. A null reply or a missing
     * "result" gives false, and most parsers here call this first and do nothing on false.
     */
    public static boolean isSuccessResponse(JSONObject mainjobj) {
        boolean success = false;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return false;
        }
        try {
            String resultStr = mainjobj.getString("result");
            success = isSuccessValue(resultStr);
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting success from response data", e);
        }
        return success;
    }

    /**
     * Returns "ageCategory", or null when the reply is null or lacks the key.
     */
    public static String parseAgeCategory(JSONObject mainjobj) {
        String ageCatStr = null;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return null;
        }
        try {
            ageCatStr = mainjobj.getString("ageCategory");
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting token from response data", e);
        }
        return ageCatStr;
    }

    /**
     * Returns "newPid", or null when the reply is null or lacks the key.
     */
    public static String parseNewPid(JSONObject mainjobj) {
        String newPid = null;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return null;
        }
        try {
            newPid = mainjobj.getString("newPid");
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting token from response data", e);
        }
        return newPid;
    }

    /**
     * Returns "passcode" and caches it in CacheMediator; the cache is written only when the key is
     * present, and the result is null otherwise.
     */
    public static String parsePasscode(JSONObject mainjobj) {
        String passcodeStr = null;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return null;
        }
        try {
            passcodeStr = mainjobj.getString("passcode");
            CacheMediator.getInstance().setCachedPasscode(passcodeStr);
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting token from response data", e);
        }
        return passcodeStr;
    }

    /**
     * Returns version.platforms, or an empty string when either level is missing, since optString
     * returns "" for an absent key.
     */
    public static String parsePlatformsVersion(JSONObject mainjobj) {
        String version = "";
        JSONObject versionobj = mainjobj.optJSONObject("version");
        if (versionobj != null) {
            version = versionobj.optString("platforms");
        }
        return version;
    }

    /**
     * Unlike parseResult, returns an empty string rather than null when the reply or its "error"
     * is missing.
     */
    public static String parseError(JSONObject mainjobj) {
        String errorStr = "";
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return "";
        }
        try {
            errorStr = mainjobj.getString("error");
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting success from response data", e);
        }
        return errorStr;
    }

    /**
     * Returns the raw "result" text without judging it, or null when the reply is null or lacks
     * the key; isSuccessResponse does the judging.
     */
    public static String parseResult(JSONObject mainjobj) {
        String result = null;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "getResult Tried parsing null response");
            return null;
        }
        try {
            result = mainjobj.getString("result");
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "getResult Error getting success from response data", e);
        }
        Logger.logDebug(logTag, "getResult result=" + result);
        return result;
    }

    /**
     * Returns "token", or null when the reply is null or lacks the key; the overload below also
     * stores it.
     */
    public static String parseToken(JSONObject mainjobj) {
        String tokenStr = null;
        if (mainjobj == null) {
            Logger.logWarn(logTag, "Tried parsing null response");
            return null;
        }
        try {
            tokenStr = mainjobj.getString("token");
        } catch (JSONException e) {
            Logger.logWarnThrowable(logTag, "Error getting token from response data", e);
        }
        return tokenStr;
    }

    /**
     * Parses "token" and stores it in the config under the given key; returns it (null if none).
     */
    public static String parseToken(Context context, JSONObject mainjobj, String key) {
        String tokenStr = parseToken(mainjobj);
        if (Validation.isPresentAndNotNull(tokenStr)) {
            CacheDatabase.storeValue(context, key, tokenStr);
        }
        return tokenStr;
    }

    /**
     * Stores the ADM certificate ("cert") as "admCert"; a reply without one stores nothing.
     */
    public static void parseAdmCert(Context context, JSONObject mainjobj) {
        String cert = (mainjobj == null) ? null : mainjobj.optString("cert", null);
        if (Validation.isPresentAndNotNull(cert)) {
            CacheDatabase.storeValue(context, "admCert", cert);
        } else {
            Logger.logWarn(logTag, "parseAdmCert no cert in response");
        }
    }

    /**
     * Replaces the cached connections with "connections[{serviceId, pids[]}]".
     */
    public static void parseConnections(Context context, JSONObject mainjobj) {
        ArrayList<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
        JSONArray arr = (mainjobj == null) ? null : mainjobj.optJSONArray("connections");
        // The array is optional: with no "connections" the loop runs zero times and the cache is
        // replaced by an empty list. Entries that are not objects are skipped.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            ConnectionInfo info = new ConnectionInfo();
            info.setServiceId(obj.optString("serviceId"));
            JSONArray pids = obj.optJSONArray("pids");
            // A missing "pids" array leaves the connection with no pids; each pid is read with
            // optString, so a non-string entry is taken as its text.
            for (int j = 0; pids != null && j < pids.length(); j++) {
                info.connectPid(pids.optString(j));
            }
            connections.add(info);
        }
        Logger.logDebug(logTag, "parseConnections count=" + connections.size());
        CacheMediator.getInstance().setCachedConnections(connections);
    }

    /**
     * Reads the data object of the first report and returns the integer under key "T", matched
     * case-insensitively, or -1 when the report, its data or the key is missing. For example data
     * {"T":"45","12":"30"} gives 45. makeTimeLimitsList uses the same "T" id for its total row.
     */
    public static int parseUsageTotal(JSONObject mainjobj) {
        int usageTotal = -1;
        // Get the report array
        JSONArray reportArr = null;
        try {
            reportArr = mainjobj.getJSONArray("report");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting report from response", e);
            return -1;
        }
        // Get report element in report array
        JSONObject reportObj = null;
        try {
            // Only the first report in the array is read; any others are ignored.
            reportObj = reportArr.getJSONObject(0);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
            return -1;
        }
        // Get the data object
        JSONObject dataobj = null;
        try {
            dataobj = reportObj.getJSONObject("data");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
            return -1;
        }
        // Look up the total ("T") entry
        JSONArray keysarr = null;
        try {
            // names() is null for an empty data object, which counts as no total.
            keysarr = dataobj.names();
            if (keysarr == null) {
                return -1;
            }
            for (int i = 0; i < keysarr.length(); i++) {
                String keystr = keysarr.getString(i);
                if ("T".equalsIgnoreCase(keystr)) {
                    String usageTotalStr = dataobj.getString(keystr);
                    usageTotal = Integer.valueOf(usageTotalStr);
                    Logger.logDebug(logTag, "Got usage total: " + usageTotal);
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
        }
        return usageTotal;
    }

    /**
     * Returns wifi.status of a successful reply, or null at the first missing or failed step, so
     * callers cannot tell a bad reply from a missing status.
     */
    public static String parseWifiStatus(JSONObject mainjobj) {
        if (mainjobj == null || mainjobj.length() <= 0) {
            Logger.logWarn(logTag,
                    "Tried getting wifi status from invalid response data");
            return null;
        }
        if (!isSuccessResponse(mainjobj)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return null;
        }
        JSONObject statusobj = null;
        try {
            statusobj = mainjobj.getJSONObject("wifi");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "No wifi properties in response");
            return null;
        }
        try {
            String statusstr = statusobj.getString("status");
            return statusstr;
        } catch (JSONException e) {
            Logger.logWarn(logTag, "No wifi properties in response");
            return null;
        }
    }

    /**
     * Rebuilds the app cache from one full reply and writes it to file. Devices load before
     * profiles because loadProfileCache resolves each user's related devices from the device cache
     * and skips any uid not yet there. expectIncludeTimeLimits is passed to loadProfileCache,
     * where it decides whether the cached profiles are cleared first. Nothing happens for a null,
     * empty or unsuccessful reply.
     */
    public static void parseFullCache(JSONObject response, Context context, boolean expectIncludeTimeLimits) {
        if (response == null || response.length() <= 0) {
            Logger.logWarn(logTag, "Tried parsing full cache from invalid response data");
            return;
        }
        if (!isSuccessResponse(response)) {
            Logger.logWarn(logTag, "Tried to parse full cache from unsuccessful response");
            return;
        }

        loadDeviceCache(response, context);
        loadProfileCache(response, expectIncludeTimeLimits);
        loadCategoriesCache(response, context);

        ResponseParser.parseOverallStatus(response, context);

        ResponseParser.parseVersions(context, response);
        ResponseParser.makeFilterSettings(response, context);
        ResponseParser.parseAdminAccountInfo(response);
        ResponseParser.parseNotifications(response);
        ResponseParser.parseWifi(response);
        ResponseParser.parseSubscription(context, response);
        ResponseParser.parseHotspot(context, response);
        ResponseParser.parseCircleUUID(context, response);

        // parseOui reads the stored OUI file, not this reply, so it refreshes the vendor lookup on
        // every full refresh.
        ResponseParser.parseOui(context);

        // Saving runs last so the file reflects every step above.
        CacheMediator.getInstance().saveInstanceToFile(context);
    }

    /**
     * Writes the raw "categories" array as text to a categories cache file in the app data
     * directory. It then takes CrashReporter's cached categories, builds the filter list from
     * them, which also refreshes the CacheMediator category cache, and requests each resulting
     * item's icon from PlatformIconMap. A missing array returns before anything is cleared or
     * written; a write failure is logged and the icon step still runs.
     */
    public static void loadCategoriesCache(JSONObject response,
            Context context) {
        Logger.logDebug(logTag, "loadCategoriesCache");
        JSONArray categoriesArr = null;

        // Get categories
        try {
            categoriesArr = response.getJSONArray("categories");
        } catch (JSONException e) {
            Logger.logDebug(logTag, "loadCategoriesCache error getting categories from response");
        }

        // Can't write null file
        if (categoriesArr == null) {
            Logger.logDebug(logTag, "loadCategoriesCache error getting categories from response");
            return;
        }

        CrashReporter.clearCategoriesCache(context);
        String catfilename = context.getApplicationInfo().dataDir
                + "/circle_categories_cache.txt";
        try {
            FileWriter catwriter = new FileWriter(catfilename);
            catwriter.write(categoriesArr.toString());
            catwriter.flush();
            catwriter.close();
            Logger.logDebug(logTag, "loadCategoriesCache finished writing to file");
        } catch (IOException e1) {
            Logger.logDebug(logTag, "loadCategoriesCache Error caching categories to file");
        }

        // Load the icon of each cached category
        JSONObject catJsonObj = CrashReporter.getCachedCategories(context);
        // makeFilterSettingList passes this object to populateCategories, which ignores it unless
        // it has a successful "result" and a "categories" array.
        ArrayList<CategoryInfo> categories = ResponseParser.makeFilterSettingList(catJsonObj, context, false);

        for (CategoryInfo category : categories) {
            // The returned icon is not used here.
            PlatformIconMap.getPlatformIcon(context, category.getId());
        }
    }

    /**
     * Clears the cached device list and then hands the reply to CircleResponseParser.parseDevices,
     * but only for a non-empty successful reply; otherwise the old devices stay cached.
     */
    public static void loadDeviceCache(JSONObject response, Context context) {
        if (response == null || response.length() <= 0) {
            Logger.logWarn(logTag, "Tried loading device cache from invalid response data");
            return;
        }
        if (!isSuccessResponse(response)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return;
        }
        CacheMediator.getInstance().getCachedDevices().clear();
        CircleResponseParser.getInstance(context).parseDevices(response);
    }

    /**
     * Updates cached profiles from the "users" array, one user at a time. With
     * expectIncludeTimeLimits the list returned by getCachedProfiles is cleared first; without it,
     * existing profiles are updated in place and users absent from this reply keep their old data.
     * Each user needs a "pid"; every other section is read in its own try block, so one bad
     * section leaves that part of the profile as it was and parsing moves on.
     */
    public static void loadProfileCache(JSONObject response, boolean expectIncludeTimeLimits) {
        if (response == null || response.length() <= 0) {
            Logger.logWarn(logTag, "Tried loading profile cache from invalid response data");
            return;
        }
        if (!isSuccessResponse(response)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return;
        }
        // Get the users
        JSONArray usersArr = null;
        try {
            usersArr = response.getJSONArray("users");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "No users in query users response");
            return;
        }
        final CacheMediator cache = CacheMediator.getInstance();

        if (expectIncludeTimeLimits) {
            ArrayList<CircleProfile> oldprofiles = cache.getCachedProfiles();
            oldprofiles.clear();
        }
        int usersLen = usersArr.length();
        Logger.logDebug(logTag, String.format("Caching %d user profiles", usersLen));
        for (int i = 0; i < usersLen; i++) {
            JSONObject userobj = null;
            // Get the kid user from the array
            try {
                userobj = usersArr.getJSONObject(i);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting JSON object from response array", e);
                continue;
            }

            String pid = null;
            try {
                pid = userobj.getString("pid");
                if (pid == null) {
                    throw new JSONException("Invalid null value for pid");
                }
            } catch(JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting user pid from response", e);
                continue;
            }

            // Get or create profile, updated in place
            CircleProfile profile = cache.getCachedProfile(pid);

            try {
                profile.setName(userobj.getString("name"));
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting user name from response", e);
            }
            try {
                profile.setAgeCategory(userobj.getString("ageCategory"));
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting user age category from response", e);
            }

            // Get related devices array in user's json
            JSONArray relatedDevicesArr = null;
            // A present array replaces the profile's device list. Uids missing from the device
            // cache are skipped, which is why parseFullCache loads devices first. A malformed
            // entry stops the loop, leaving the devices added so far.
            try {
                relatedDevicesArr = userobj.getJSONArray("relatedDevices");
                if (relatedDevicesArr != null) {
                    profile.removeAllDevices();
                    int rdLen = relatedDevicesArr.length();
                    for (int j = 0; j < rdLen; j++) {
                        JSONObject rdobj = relatedDevicesArr.getJSONObject(j);
                        String rduid = rdobj.getString("uid");
                        DeviceInfo dinfo = cache.getCachedDevice(rduid);
                        if (dinfo == null) {
                            Logger.logWarn(logTag, "loadProfileCache device null");
                            continue;
                        }
                        profile.addDevice(dinfo);
                    }
                }
            } catch (JSONException e) {
                Logger.logDebug(logTag, "Error getting related devices from response " + e.getMessage());
            }

            // Mode
            String modetype = null;
            try {
                modetype = userobj.getString("mode");
                profile.setMode(modetype);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting user mode from response", e);
            }

            // Custom switches are always replaced, with an empty list when the user has none.
            ArrayList<CustomSwitch> customSwitches = ResponseParser.parseCustomSwitches(userobj);
            profile.setCustomSwitchList(customSwitches);

            // Category switches map category id text to a state string. A present array replaces
            // the whole map; a missing one throws into the catch and keeps the old map.
            JSONArray categorySwitchesJsonArr = null;
            try {
                categorySwitchesJsonArr = userobj.getJSONArray("categorySwitches");
                if (categorySwitchesJsonArr != null) {
                    HashMap<String, String> switchMap = new HashMap<String, String>();
                    int numSwitches = categorySwitchesJsonArr.length();
                    Logger.logDebug(logTag, "Loading category off switches for user. count=" + numSwitches);
                    for (int k = 0; k < numSwitches; k++) {
                        String catstr = categorySwitchesJsonArr.getJSONObject(k).getString("category");
                        String state = categorySwitchesJsonArr.getJSONObject(k).getString("state");
                        switchMap.put(catstr, state);
                        Logger.logDebug(logTag, "Loaded category switch. " + catstr + "=" + state);
                    }
                    Logger.logDebug(logTag, "Loaded category switches.");
                    profile.setCategoryStateMap(switchMap);
                } else {
                    Logger.logDebug(logTag, "Null category switches for user " + profile.getPid());
                }
            } catch (JSONException e) {
                Logger.logDebug(logTag, "Error getting user category switches from response for user " + profile.getPid() + " " + e.getMessage());
            }

            // Platform switches are read from the same user object and applied to the cached
            // profile for its pid.
            ResponseParser.parsePlatformSwitches(userobj, profile.getPid());

            // The offTimes toggle counts as on for any value but "Off". A missing "toggles" object
            // or key leaves bed time off, which adjustBedTimeDays then turns into an N marker on
            // the days.
            boolean bedtimeon = false;
            JSONObject offtimetogglesobj = null;
            String offTimesStr = null;
            JSONArray offTimesArr = null;
            try {
                offtimetogglesobj = userobj
                        .getJSONObject("toggles");
                offTimesStr = offtimetogglesobj.getString("offTimes");
                bedtimeon = !"Off".equalsIgnoreCase(offTimesStr);
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error getting user toggles from response", e);
            }
            Logger.logDebug(logTag, "bedtime enabled " + bedtimeon);

            // Each "flexOffTimes" entry becomes the weekday bed time, the weekend bed time or a
            // flexible off time. "start" and "end" are required; a missing one aborts the rest of
            // the array through the outer catch, keeping what was already applied.
            try {
                offTimesArr = userobj.getJSONArray("flexOffTimes");
                if (offTimesArr != null) {
                    int offTimesLen = offTimesArr.length();
                    Logger.logDebug(logTag, "Parsing off times START attrCount=" + offTimesLen + ", bedtimeEnabled=" + bedtimeon);
                    BedTimeInfo bedtimeWd = null;
                    BedTimeInfo bedtimeWe = null;
                    for (int j = 0; j < offTimesLen; j++) {
                        JSONObject offTimesObj = offTimesArr.getJSONObject(j);
                        Logger.logDebug(logTag, "RESPONSE JSON OFFTIME" + offTimesObj.toString());
                        // Get the attribute i th
                        int id = -1;
                        // A missing or non-numeric id leaves id at -1 and idstr empty; a numeric
                        // one sets both, for example "7" gives 7 and "7".
                        String idstr = "";
                        try {
                            idstr = offTimesObj.getString("id");
                            Logger.logDebug(logTag, "RESPONSE JSON OFFTIME ID STR:"+idstr);
                            id = Integer.parseInt(idstr);
                        } catch (JSONException | NumberFormatException e) {
                            Logger.logDebugThrowable(logTag, "Error getting off time id", e);
                            idstr = "";
                        }
                        String namestr = "";
                        try {
                            namestr = offTimesObj
                                    .getString("name");
                        } catch (JSONException e) {
                            Logger.logDebugThrowable(logTag, "Error getting off time name", e);
                        }
                        String typeStr = "";
                        try {
                            typeStr = offTimesObj
                                    .getString("type");
                        } catch (JSONException e) {
                            Logger.logDebugThrowable(logTag, "Error getting off time type", e);
                        }
                        String offtimestart = offTimesObj.getString("start");
                        String offtimeend = offTimesObj.getString("end");
                        String dayStr = null;
                        try {
                            dayStr = offTimesObj.getString("days");
                        } catch (JSONException e) {
                            Logger.logDebugThrowable(logTag, "Error getting off time days", e);
                        }
                        // A null days value gets the every-day default, and a disabled entry gains
                        // an N prefix.
                        String daysStr = adjustBedTimeDays(dayStr, bedtimeon);
                        // Days marked with "n" are disabled
                        boolean offTimeEnabled;
                        // An N or n anywhere in the days string disables the entry: "N0123456"
                        // gives disabled, "0123456" enabled.
                        if (daysStr != null) {
                            offTimeEnabled = !daysStr.contains("n") && !daysStr.contains("N");
                        } else {
                            offTimeEnabled = true;
                            Logger.logWarn(logTag, "No days string present for weekday bed time");
                        }

                        // Entries without a type follow an older format and are assigned by
                        // position. The first becomes the weekday bed time, the next the weekend
                        // bed time, and any later ones stay untyped and become flexible off times.
                        // For example three untyped entries map to weekday, weekend and flexible,
                        // in that order.
                        if (typeStr == null || typeStr.trim().isEmpty()) {
                            if (bedtimeWd != null) {
                                if (bedtimeWe == null) {
                                    Logger.logWarn(logTag, "Old bed time format, assuming weekend bed time");
                                    typeStr = "bedtime_weekend";
                                } else {
                                    Logger.logWarn(logTag, "Old bed time format, assuming flexible off time");
                                }
                            } else {
                                Logger.logWarn(logTag, "Old bed time format, assuming weekday bed time");
                                typeStr = "bedtime_weekday";
                            }
                        }

                        Logger.logDebug(logTag, String.format("Parsing offtime {%s, %s, %s, %s, %s, %s, %s, %s}", namestr, typeStr, offtimestart, offtimeend, daysStr, 0, 0, offTimeEnabled));

                        if ("bedtime_weekday".equalsIgnoreCase(typeStr)) {
                            Logger.logDebug(logTag, "Parsing bedtime weekday: id: "+id+", idStr: "+idstr);
                            // The weekday and weekend objects come from the profile and are edited
                            // in place; assigning bedtimeWd and bedtimeWe also records that each
                            // has been seen, for the positional typing above.
                            bedtimeWd = profile.getBedTimeInfoWeekday();
                            bedtimeWd.setId(id);
                            bedtimeWd.setIdString(idstr);
                            bedtimeWd.setName(namestr);
                            bedtimeWd.setType(typeStr);
                            bedtimeWd.setBedTime(offtimestart);
                            bedtimeWd.setAwakeTime(offtimeend);
                            bedtimeWd.setApplicableDays(daysStr);
                            Logger.logDebug(logTag, "weekday bed time enabled? " + offTimeEnabled + ", " + daysStr);
                            bedtimeWd.setEnabled(offTimeEnabled);
                        } else if ("bedtime_weekend".equalsIgnoreCase(typeStr)) {
                            bedtimeWe = profile.getBedTimeInfoWeekend();
                            bedtimeWe.setId(id);
                            bedtimeWe.setIdString(idstr);
                            bedtimeWe.setName(namestr);
                            bedtimeWe.setType(typeStr);
                            bedtimeWe.setBedTime(offtimestart);
                            bedtimeWe.setAwakeTime(offtimeend);
                            bedtimeWe.setApplicableDays(daysStr);
                            Logger.logDebug(logTag, "weekend bed time enabled? " + offTimeEnabled + ", " + daysStr);
                            bedtimeWe.setEnabled(offTimeEnabled);
                        } else {
                            // Flexible off times are new OffTimeInfo objects, built with the
                            // profile's age category and passed to addOrUpdateOffTime.
                            OffTimeInfo otInfo = new OffTimeInfo(null, profile.getAgeCategory());
                            otInfo.setId(id);
                            otInfo.setIdString(idstr);
                            otInfo.setName(namestr);
                            otInfo.setType(typeStr);
                            otInfo.setBedTime(offtimestart);
                            otInfo.setAwakeTime(offtimeend);
                            otInfo.setApplicableDays(daysStr);
                            Logger.logDebug(logTag, "off time enabled? " + offTimeEnabled + ", " + daysStr);
                            otInfo.setEnabled(offTimeEnabled);
                            int startMins = 0;
                            Logger.logDebug(logTag, "off time name: " + namestr + " startMins:" + startMins);
                            otInfo.setId(id);
                            Logger.logDebug(logTag, "offtime info: " + otInfo);
                            profile.addOrUpdateOffTime(otInfo);
                        }
                    }
                    // CircleProfile.unsetBedTimeDays runs only when both bed times appeared in
                    // this array.
                    if (bedtimeWd != null && bedtimeWe != null) {
                        CircleProfile.unsetBedTimeDays(bedtimeWd, bedtimeWe);
                    }
                    Logger.logDebug(logTag, "Parsing off times END");
                }
            } catch (JSONException e) {
                Logger.logDebug(logTag, "Error getting user off times from response " + e.getMessage());
            }

            // Each toggle is enabled unless its text is "Off" in any case; a key missing from
            // "toggles" reads as an empty string and so counts as enabled. Without a "toggles"
            // object none of these flags change.
            JSONObject togglesobj = userobj.optJSONObject("toggles");
            if (togglesobj != null) {
                String timelimitsonstr = togglesobj.optString("timeLimits");
                profile.setTimeLimitsEnabled(!"Off".equalsIgnoreCase(timelimitsonstr));
                String safeSearchOnStr = togglesobj.optString("safeSearch");
                if (safeSearchOnStr != null) {
                    profile.setSafeSearchEnabled(!"Off".equalsIgnoreCase(safeSearchOnStr));
                }
                String defaultPlatformOnStr = togglesobj.optString("defaultPlatforms");
                if (defaultPlatformOnStr != null) {
                    profile.setDefaultPlatformsEnabled(!"Off".equalsIgnoreCase(defaultPlatformOnStr));
                } else {
                    profile.setDefaultPlatformsEnabled(true);
                }
            }

            // Parse weekend string
            try {
                // The weekday set is the complement of the weekend days across all seven days. A
                // literal "null" weekend becomes empty, which makes every day a weekday. A missing
                // "weekend" key throws into the catch and leaves both strings unchanged.
                String weekendDaysStr = userobj.getString("weekend");
                if (weekendDaysStr == null || weekendDaysStr.equalsIgnoreCase("null")) {
                    weekendDaysStr = "";
                }
                DaysInfo weekdays = new DaysInfo();
                DaysInfo weekend = new DaysInfo();
                weekend.setApplicableDays(weekendDaysStr);

                boolean[] weekendArr = new boolean[7];
                boolean[] weekdayArr = new boolean[7];

                weekend.getApplicableDays(weekendArr);
                for (int j = 0; j < 7; j++) {
                    weekdayArr[j] = !weekendArr[j];
                }

                weekdays.setApplicableDays(weekdayArr);
                String weekdaysStr = weekdays.getDaysString();
                Logger.logDebug(logTag, "weekdayDays" + weekdaysStr);
                Logger.logDebug(logTag, "weekendDays" + weekendDaysStr);

                profile.setTimeLimitWeekdayString(weekdaysStr);
                profile.setTimeLimitWeekendString(weekendDaysStr);
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error getting weekend days from response", e);
            }

            // Daily time limits
            try {
                // Each entry needs "category" and "minutes". Minutes that fail to parse become 0,
                // and the limit stored is Constants.indexOfTimeLimit of the minutes, not the
                // minutes themselves. A missing "days" defaults to "weekdays". A present array
                // replaces the profile's whole list, while a malformed entry aborts it and keeps
                // the old list.
                JSONArray timeLimitsArr = userobj
                        .getJSONArray("timeLimits");
                if (timeLimitsArr != null) {
                    ArrayList<TimeLimitInfo> tilimitList = new ArrayList<TimeLimitInfo>();
                    int timeLimitsLen = timeLimitsArr.length();
                    for (int j = 0; j < timeLimitsLen; j++) {
                        // Get the attribute i th
                        JSONObject timelinkObj = timeLimitsArr.getJSONObject(j);
                        String catstr = timelinkObj.getString("category");
                        String daysstr = null;
                        try {
                            daysstr = timelinkObj.getString("days");
                        } catch (JSONException e) {
                        }
                        int minutes = 0;
                        String minutesstr = timelinkObj.getString("minutes");
                        try {
                            minutes = Integer.parseInt(minutesstr);
                        } catch (NumberFormatException numberFormatException) {
                            Logger.logWarnThrowable(logTag, "Circle had invalid value for time limit " + minutesstr, numberFormatException);
                        }
                        TimeLimitInfo tlInfo = new TimeLimitInfo(0, catstr, 0);
                        tlInfo.setTimeLimitId(catstr);
                        tlInfo.setTimeLimit(Constants.indexOfTimeLimit(minutes));
                        tlInfo.setTimeLimitDaysStr((daysstr == null) ? "weekdays" : daysstr);
                        Logger.logDebug(logTag, "loadProfileCache" + tlInfo);
                        tilimitList.add(tlInfo);
                    } // end for
                    profile.setTimeLimitsList(tilimitList);
                }
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error getting user time limits from response ", e);
            }

            // Extensions are grouped per key: time limit extensions by category id text, off time
            // extensions by off time id. An extensions object without "limits" or without
            // "offTimes" skips only that part.
            Logger.logDebug(logTag, "parsing extensions");
            try {
                JSONObject extensionsObj = userobj.getJSONObject("extensions");
                HashMap<String, ArrayList<TimeLimitRewardInfo>> rewardsMapByCategory = new HashMap<>();
                if (extensionsObj != null) {
                    // Parse array of time limit extensions
                    try {
                        JSONArray timeLimitExtensionsArr = extensionsObj.getJSONArray("limits");
                        if (timeLimitExtensionsArr != null) {
                            for (int k = 0; k < timeLimitExtensionsArr.length(); k++) {
                                JSONObject extObj = timeLimitExtensionsArr.getJSONObject(k);
                                ArrayList<TimeLimitRewardInfo> extensionsForCategory = new ArrayList<>();
                                if (extObj != null) {
                                    String catidstr = extObj.getString("category");
                                    String minutesstr = extObj.getString("minutes");
                                    String dayStr = extObj.getString("date");
                                    int minutes = 0;
                                    try {
                                        minutes = Integer.parseInt(minutesstr);
                                    } catch (NumberFormatException numberFormatException) {
                                        Logger.logWarnThrowable(logTag, "Circle had invalid value for time limit " + minutesstr, numberFormatException);
                                    }
                                    Logger.logDebug(logTag, "Parsing extension catId: " + catidstr + ", date: " + dayStr + " minutes: " + minutesstr);

                                    TimeLimitRewardInfo rewardInfo = new TimeLimitRewardInfo(catidstr, minutes, dayStr);
                                    // Entries with an empty category are dropped. The first entry
                                    // for a category starts its list and later ones append to it,
                                    // so one category can hold several dated extensions.
                                    if (catidstr == null || catidstr.isEmpty()) {
                                        Logger.logDebug(logTag, "Catid invalid");
                                        continue;
                                    } else if (rewardsMapByCategory.get(catidstr) == null) {
                                        extensionsForCategory.add(new TimeLimitRewardInfo(catidstr, minutes, dayStr));
                                        rewardsMapByCategory.put(catidstr, extensionsForCategory);
                                    } else {
                                        rewardsMapByCategory.get(catidstr).add(rewardInfo);
                                    }
                                }
                            }
                            // The rewards map replaces the profile's map only when the limits
                            // array is present and every entry parsed.
                            profile.setTimeLimitsRewardsMap(rewardsMapByCategory);
                            for (String k : rewardsMapByCategory.keySet()) {
                                Logger.logDebug(logTag, "RESPONSE FACTORY: " + k + ", " + rewardsMapByCategory.get(k).get(0).toString());
                            }
                        }
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "Error getting user time limit extensions from response " + e.getMessage(), new Exception());
                    }
                    // Parse array of off time extensions
                    try {
                        JSONArray offTimeExtensionsArr = extensionsObj.getJSONArray("offTimes");
                        if (offTimeExtensionsArr != null) {
                           HashMap<Integer, ArrayList<OffTimeRewardInfo>> rewardsMapByOffTimeId = new HashMap<>();
                            for (int j = 0; j < offTimeExtensionsArr.length(); j++) {
                                JSONObject extObj = offTimeExtensionsArr.getJSONObject(j);
                                ArrayList<OffTimeRewardInfo> extensionsForActivity = new ArrayList<>();
                                if (extObj != null) {
                                    // A non-numeric offTimeId keeps -1, so all such entries share
                                    // the -1 group; unparseable startMinutes and endMinutes become
                                    // 0. "date" is read again after the id, so a missing date
                                    // aborts the array even when the id was bad.
                                    String offTimeIdStr = extObj.getString("offTimeId");
                                    int offTimeId = -1;
                                    String dayStr = null;
                                    try {
                                        offTimeId = Integer.parseInt(offTimeIdStr);
                                        dayStr = extObj.getString("date");
                                    } catch (NumberFormatException numberFormatException) {
                                        Logger.logWarn(logTag, "Circle had invalid value for offtime id" + offTimeIdStr);
                                    }
                                    String startMinutesStr = extObj.getString("startMinutes");
                                    int startMinutes = 0;
                                    try {
                                        startMinutes = Integer.parseInt(startMinutesStr);
                                    } catch (NumberFormatException numberFormatException) {
                                        Logger.logWarn(logTag, "Circle had invalid value for extension start Minutes" + startMinutesStr);
                                    }
                                    String endMinutesStr = extObj.getString("endMinutes");
                                    int endMinutes = 0;
                                    try {
                                        endMinutes = Integer.parseInt(endMinutesStr);
                                    } catch (NumberFormatException numberFormatException) {
                                        Logger.logWarn(logTag, "Circle had invalid value for extension end Minutes" + endMinutesStr);
                                    }
                                    dayStr = extObj.getString("date");

                                    OffTimeRewardInfo offTimeRewardInfo = new OffTimeRewardInfo(offTimeId, startMinutes, endMinutes, dayStr);
                                    if (rewardsMapByOffTimeId.get(offTimeId) == null) {
                                        extensionsForActivity.add(offTimeRewardInfo);
                                        rewardsMapByOffTimeId.put(offTimeId, extensionsForActivity);
                                    } else {
                                        rewardsMapByOffTimeId.get(offTimeId).add(offTimeRewardInfo);
                                    }
                                }
                            }
                            profile.setOffTimeRewardsMap(rewardsMapByOffTimeId);
                            for (int k : rewardsMapByOffTimeId.keySet()) {
                                Logger.logDebug(logTag, "RESPONSE FACTORY: offtimeRewardMap" + k);
                                ArrayList<OffTimeRewardInfo> offtimeRewardsArr = rewardsMapByOffTimeId.get(k);
                                for (int l = 0; l < offtimeRewardsArr.size(); l++) {
                                    Logger.logDebug(logTag, "RESPONSE FACTORY: offtimeRewardMap" + offtimeRewardsArr.get(l).toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "Error getting user offtime extensions " + e.getMessage() +", "+profile.getName() +", "+profile.getPid(), e);
                    }
                 }

            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error getting user extensions from response " + e.getMessage(), e);
            }

        } // end for users

    }

    /**
     * Builds the rows of the daily time limit screen for the profile being edited. The rows are a
     * header, the total limit row with id "T" and a description row, then a platform section and a
     * category section in which each item is followed by its description row. timeLimitsMapById
     * supplies custom limits keyed by id text; rows without an entry keep the TimeLimitInfo
     * default. A null context or reply returns an empty list, while a reply that
     * populateCategories rejects still yields the first three rows.
     */
    public static ArrayList<CategoryInfo> makeTimeLimitsList(final Context context, final JSONObject mainjobj, HashMap<String, Integer> timeLimitsMapById) {

        ArrayList<CategoryInfo> catlist = new ArrayList<CategoryInfo>();

        if (context == null) {
            Logger.logDebug(logTag, "Cannot make time limits list, null context");
            return catlist;
        }
        if (mainjobj == null) {
            Logger.logDebug(logTag, "Cannot make time limits list, null json response");
            return catlist;
        }

        // Populate categories with response
        CategoryBuckets buckets = new CategoryBuckets();
        // The age level comes from the profile being edited, so platforms and categories hidden
        // for it never reach the buckets.
        String ageCategory = CircleProfile.getEditableInstance(context).getAgeCategory();
        populateCategories(context, buckets, mainjobj, ageCategory);
        Resources resources = context.getResources();
        CircleProfile profile = CircleProfile.getEditableInstance(context);
        HashMap<String, String> categorySwitchStateMap = profile.getCategoryStateMap();
        HashMap<String, String> platformSwitchStateMap = profile.getPlatformStateMap();

        // Make list now
        CategoryInfo catInfo = new CategoryListHeader();
        catInfo.setName(resources.getString(R.string.dailytimelimit));
        catInfo.setViewType(0);
        catlist.add(catInfo);

        // The total row is named after the profile and uses id "T", the same key parseUsageTotal
        // reads.
        TimeLimitInfo totalTimeLimitItem = new TimeLimitInfo(0, CircleProfile.getEditableInstance(context).getName(), 0);
        totalTimeLimitItem.setTimeLimitId("T");
        if (timeLimitsMapById != null && timeLimitsMapById.get("T") != null) {
            // Found custom time limit
            totalTimeLimitItem.setTimeLimit(timeLimitsMapById.get("T"));
        }
        catlist.add(totalTimeLimitItem);

        // Description rows use view type 4 and follow the total row and each platform or category
        // row.
        CategoryInfo catItem = new CategoryDescription(0, "FILTERITEMNAME_CATEGORYDESCRIPTION", "");
        catItem.setViewType(4);
        catlist.add(catItem);

        // Add platforms

        if (buckets.platforms.size() > 0) {
            CategoryInfo platformHeader = new CategoryListHeader();
            platformHeader.setName(resources.getString(R.string.platforms));
            platformHeader.setViewType(0);
            catlist.add(platformHeader);
            for (Object platformobj : buckets.platforms) {
                FilterPlatform platform = (FilterPlatform) platformobj;
                String idStr = String.valueOf(platform.getId());
                // A platform is left out when either its category switch or its platform switch
                // reads "Off" or "Unmanaged"; any other state, or no entry, keeps it.
                if (categorySwitchStateMap != null) {
                    String stateStr = categorySwitchStateMap.get(idStr);
                    if (stateStr != null) {
                        if (stateStr.equalsIgnoreCase("Off") || stateStr.equalsIgnoreCase("Unmanaged")) {
                            Logger.logDebug(logTag, "Skipping " + platform.getName() + ":" + stateStr);
                            continue;
                        }
                    }
                }
                if (platformSwitchStateMap != null) {
                    String stateStr = platformSwitchStateMap.get(idStr);
                    if (stateStr != null) {
                        if (stateStr.equalsIgnoreCase("Off") || stateStr.equalsIgnoreCase("Unmanaged")) {
                            Logger.logDebug(logTag, "Skipping " + platform.getName() + ":" + stateStr);
                            continue;
                        }
                    }
                }
                // Platform rows use view type 1 and category rows type 2, matching the view types
                // populateCategories assigns.
                TimeLimitInfo platformTimeLimitItem = new TimeLimitInfo(platform.getId(), platform.getName(), 0);
                platformTimeLimitItem.setTimeLimitId(String.valueOf(platform.getId()));
                platformTimeLimitItem.setParentCatId(platform.getParentCatId());
                platformTimeLimitItem.setViewType(1);
                if (timeLimitsMapById != null && timeLimitsMapById.get(platformTimeLimitItem.getTimeLimitId()) != null) {
                    // Found custom time limit
                    platformTimeLimitItem.setTimeLimit(timeLimitsMapById.get(platformTimeLimitItem.getTimeLimitId()));
                }
                catlist.add(platformTimeLimitItem);

                CategoryInfo platformDescription = new CategoryDescription(platform.getId(), "FILTERITEMNAME_CATEGORYDESCRIPTION", platform.getDescription());
                platformDescription.setViewType(4);
                catlist.add(platformDescription);
            }
        }

        // Add categories

        if (buckets.categories.size() > 0) {
            CategoryInfo catHeader = new CategoryListHeader();
            catHeader.setName(resources.getString(R.string.categories));
            catHeader.setViewType(0);
            catlist.add(catHeader);
            for (Object catobj : buckets.categories) {
                FilterCategory category = (FilterCategory) catobj;
                int id = category.getId();
                // Ids 62, 63 and 19 never get a time limit row, even when they are in the category
                // bucket.
                if (id == 62 || id == 63 || id == 19) {
                    Logger.logDebug(logTag, "Skipping time limit item for ux-invalid category " + id);
                    continue;
                }
                if (categorySwitchStateMap != null) {
                    String stateStr = categorySwitchStateMap.get(String.valueOf(category.getId()));
                    if (stateStr != null) {
                        if (stateStr.equalsIgnoreCase("Off") || stateStr.equalsIgnoreCase("Unmanaged")) {
                            Logger.logDebug(logTag, "Skipping " + category.getName() + ":" + stateStr);
                            continue;
                        }
                    }
                }
                TimeLimitInfo categoryTimeLimitItem = new TimeLimitInfo(id, category.getName(), 0);
                categoryTimeLimitItem.setTimeLimitId(String.valueOf(id));
                categoryTimeLimitItem.setParentCatId(category.getParentCatId());
                categoryTimeLimitItem.setViewType(2);
                if (timeLimitsMapById != null && timeLimitsMapById.get(categoryTimeLimitItem.getTimeLimitId()) != null) {
                    // Found custom time limit
                    categoryTimeLimitItem.setTimeLimit(timeLimitsMapById.get(categoryTimeLimitItem.getTimeLimitId()));
                }
                catlist.add(categoryTimeLimitItem);

                CategoryInfo categoryDescription = new CategoryDescription(category.getId(), "FILTERITEMNAME_CATEGORYDESCRIPTION", category.getDescription());
                categoryDescription.setViewType(4);
                catlist.add(categoryDescription);

            }
        }

        return catlist;
    }

    /**
     * Returns custom switches as {site, toggle} pairs sorted by site, ignoring case. A malformed
     * entry is skipped on its own, and a missing array gives an empty list.
     */
    public static ArrayList<CustomSwitch> parseCustomSwitches(JSONObject circlestatusobj) {
        ArrayList<CustomSwitch> customSwitchesArrList = new ArrayList<CustomSwitch>();
        try {
            JSONArray customSwitchesjarr = circlestatusobj.getJSONArray("customSwitches");
            if (customSwitchesjarr == null) {
                Logger.logWarn(logTag, "custom switches json array is null!");
            } else {
                for (int i=0; i<customSwitchesjarr.length(); i++) {
                    try {
                        JSONObject jobj = customSwitchesjarr.getJSONObject(i);
                        String site = jobj.getString("site");
                        String toggle = jobj.getString("toggle");
                        customSwitchesArrList.add(new CustomSwitch(site, toggle));
                        Logger.logDebug(logTag, "Added custom switch site="+site+", toggle="+ toggle);
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "Error getting custom switch", e);
                    }
                }
                Collections.sort(customSwitchesArrList, new Comparator<CustomSwitch>() {
                    public int compare(CustomSwitch cs1, CustomSwitch cs2) {
                        return cs1.getSite().compareToIgnoreCase(cs2.getSite());
                    }
                });
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting custom switches", e);
        }
        return customSwitchesArrList;
    }

    /**
     * Parses "devices" from a successful reply into DeviceInfo objects, reusing the cached object
     * for a known uid and creating a fresh one otherwise. A new object goes only into the returned
     * list; this method does not add it to the cache. Every field from ip to mode is required. A
     * missing one skips the device, but the fields set before it have already been written to a
     * cached object.
     */
    public static ArrayList<DeviceInfo> parseDevices(JSONObject mainjobj) {
        ArrayList<DeviceInfo> infoList = new ArrayList<DeviceInfo>();
        if (mainjobj == null || mainjobj.length() <= 0) {
            Logger
                    .logWarn(
                            logTag,
                            "Tried creating category array from invalid response data");
            return infoList;
        }
        if (!isSuccessResponse(mainjobj)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return infoList;
        }
        // Get devices
        JSONArray devArr = null;
        try {
            devArr = mainjobj.getJSONArray("devices");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "No devices in response");
            return infoList;
        }

        final CacheMediator cache = CacheMediator.getInstance();
        int numDevices = devArr.length();
        for (int i = 0; i < numDevices; i++) {
            JSONObject finalobj = null;
            try {
                finalobj = devArr.getJSONObject(i);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting JSON object from response array", e);
                continue;
            }
            String uid = null;
            try {
                uid = finalobj.getString("uid");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category id from response", e);
                continue;
            }
            // Device placeholder
            DeviceInfo deviceInfo = cache.getCachedDevice(uid);
            if (deviceInfo == null) {
                Logger.logWarn(logTag, "makeDeviceList Creating new device " + uid);
                deviceInfo = new DeviceInfo();
                deviceInfo.setUid(uid);
            }
            String deviceIp = null;
            try {
                deviceIp = finalobj.getString("ip");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            deviceInfo.setIp(deviceIp);
            String hostname = null;
            try {
                hostname = finalobj.getString("hostname");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            deviceInfo.setHostname(hostname);
            // DisplayName
            String displayname = null;
            try {
                displayname = finalobj
                        .getString("displayName");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            deviceInfo.setDisplayName(displayname);
            // Manufacturer
            String manufacturer = null;
            try {
                manufacturer = finalobj
                        .getString("manufacturer");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            deviceInfo.setManufacturer(manufacturer);
            String modeString = null;
            try {
                modeString = finalobj.getString("mode");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting category name from response", e);
                continue;
            }
            deviceInfo.setMode(modeString);

            infoList.add(deviceInfo);
        }

        return infoList;
    }

    /**
     * Same as makeFilterSettingList with the platform, category and privacy sections included.
     */
    public static ArrayList<CategoryInfo> makeFilterSettings(JSONObject mainjobj, Context context) {
        return makeFilterSettingList(mainjobj, context, false);
    }

    /**
     * Lays out filter settings without any age level, so every platform, category and privacy item
     * of the reply is shown and cached by populateCategories. The list always begins with a header
     * and the filter levels row of view type 5, and hidePlayCates stops there. Sections follow in
     * the order platforms, categories, privacy, each with a header only when it is non-empty.
     */
    public static ArrayList<CategoryInfo> makeFilterSettingList(JSONObject mainjobj, Context context, boolean hidePlayCates) {
        Logger.logDebug(logTag, "makeFilterSettingList hidePlatformsCategories"+hidePlayCates);
        ArrayList<CategoryInfo> catlist = new ArrayList<CategoryInfo>();

        CategoryBuckets buckets = new CategoryBuckets();
        populateCategories(context, buckets, mainjobj, null);

        // Make filter level switch
        CategoryInfo catInfo = new CategoryListHeader();
        catInfo.setName(context.getString(R.string.filterlevel));
        catInfo.setViewType(0);
        catlist.add(catInfo);
        // The filter levels row is a FilterCategory marked only by view type 5 and a fixed name,
        // with no category data.
        FilterCategory filterLevels = new FilterCategory();
        filterLevels.setViewType(5);
        filterLevels.setName("VIEWTYPE_FILTERLEVELS");
        catlist.add(filterLevels);

        if (hidePlayCates) {
            return catlist;
        }

        // Add platforms

        if (buckets.platforms.size() > 0) {
            CategoryInfo platformHeader = new CategoryListHeader();
            platformHeader.setName(context.getString(R.string.platforms));
            platformHeader.setViewType(0);
            catlist.add(platformHeader);
            for (Object platformobj : buckets.platforms) {
                FilterPlatform platform = (FilterPlatform) platformobj;
                catlist.add(platform);
            }
        }

        // Add categories

        if (buckets.categories.size() > 0) {
            CategoryInfo catHeader = new CategoryListHeader();
            catHeader.setName(context.getString(R.string.categories));
            catHeader.setViewType(0);
            catlist.add(catHeader);
            for (Object catobj : buckets.categories) {
                catlist.add((CategoryInfo) catobj);
            }
        }

        // Add privacy categories

        if (buckets.privacyCategories.size() > 0) {
            CategoryInfo privacyHeader = new CategoryListHeader();
            privacyHeader.setName(context.getString(R.string.privacyandsafety));
            privacyHeader.setViewType(0);
            catlist.add(privacyHeader);
            for (Object catobj : buckets.privacyCategories) {
                catlist.add((CategoryInfo) catobj);
            }
        }

        return catlist;
    }

    /**
     * Variant of buildAgeFilterList that builds every section.
     */
    public static ArrayList<CategoryInfo> makeAgeFilterList(final JSONObject mainjobj, final String ageRangeStr, final Context context, boolean ageDescFirst) {
        return buildAgeFilterList(mainjobj, ageRangeStr, context, ageDescFirst, false);
    }

    /**
     * Lays out filter settings for the given age level. After the header and the filter levels
     * row, the age description row comes next unless ageDescFirst is set; then come the platform,
     * category and privacy sections. The tail is the age description as view type 6 when
     * ageDescFirst holds and the description is non-empty, otherwise an adult filter row; an
     * unknown row is always last. filterlvlsonly returns just the first two rows.
     */
    public static ArrayList<CategoryInfo> buildAgeFilterList(final JSONObject mainjobj, final String ageRangeStr, final Context context, boolean ageDescFirst, boolean filterlvlsonly) {

        ArrayList<CategoryInfo> catlist = new ArrayList<CategoryInfo>();

        CategoryBuckets buckets = new CategoryBuckets();
        populateCategories(context, buckets, mainjobj, ageRangeStr);

        // AGE RANGE
        CategoryInfo catInfo = new CategoryListHeader();
        catInfo.setName(context.getString(R.string.filterlevel));
        catInfo.setViewType(0);
        catlist.add(catInfo);
        CategoryInfo filterlevels = new FilterCategory();
        filterlevels.setViewType(5);
        filterlevels.setName("VIEWTYPE_FILTERLEVELS");
        catlist.add(filterlevels);

        if (filterlvlsonly) {
            return catlist;
        }

        final String agedescription = CircleUiUtils.getFilterDescription(ageRangeStr, context);
        AgeCategoryDescription catItem2 = new AgeCategoryDescription();
        catItem2.setName("FILTERITEMNAME_AGECATEGORYDESCRIPTION");
        catItem2.setViewType(3);
        catItem2.setDescription(agedescription);
        // With ageDescFirst false the description goes here, and the adult filter row is still
        // added at the end through the else branch below.
        if (!ageDescFirst && !agedescription.equalsIgnoreCase("")) {
            catlist.add(catItem2);
        }

        // Add platforms

        if (buckets.platforms.size() > 0) {
            CategoryInfo platformHeader = new CategoryListHeader();
            platformHeader.setName(context.getString(R.string.platforms));
            platformHeader.setViewType(0);
            catlist.add(platformHeader);
            for (Object platformobj : buckets.platforms) {
                FilterPlatform platform = (FilterPlatform) platformobj;
                catlist.add(platform);
                // Platforms and categories are written to the category cache here as well as in
                // populateCategories.
                CacheMediator.getInstance().updateCategoryCache(platform);
            }
        }

        // Display the local included categories and their state
        if (buckets.categories.size() > 0) {
            CategoryInfo catHeader = new CategoryListHeader();
            catHeader.setName(context.getString(R.string.categories));
            catHeader.setViewType(0);
            catlist.add(catHeader);
            for (Object catobj : buckets.categories) {
                FilterCategory catitem = (FilterCategory) catobj;
                catlist.add(catitem);
                CacheMediator.getInstance().updateCategoryCache(catitem);
            }
        }

        // Add privacy categories

        if (buckets.privacyCategories.size() > 0) {
            CategoryInfo privacyHeader = new CategoryListHeader();
            privacyHeader.setName(context.getString(R.string.privacyandsafety));
            privacyHeader.setViewType(0);
            catlist.add(privacyHeader);
            for (Object catobj : buckets.privacyCategories) {
                FilterCategory privacyitem = (FilterCategory) catobj;
                catlist.add(privacyitem);
            }
        }

        if (ageDescFirst && !agedescription.equalsIgnoreCase("")) {
            catItem2.setViewType(6);
            catlist.add(catItem2);
        } else {
        // SYSTEM categories
            CategoryInfo system = new FilterCategory();
            // These trailing rows get no view type here, so they keep the one FilterCategory
            // starts with.
            system.setName(context.getString(R.string.filteradult)); //adult filter
            catlist.add(system);
        }
        CategoryInfo system2 = new FilterCategory();
        system2.setName(context.getString(R.string.unknown));
        catlist.add(system2);

        return catlist;
    }

    /**
     * Turns a history report into a map from each day's local midnight, in milliseconds, to that
     * day's time slots. Keys of the first report's "data" are day offsets counted back from today,
     * and each day holds "HH:MM" keys that map to per-device entries. "subtype" and "withCategory"
     * choose between three layouts of each device's "sites". A failure while reading the report
     * header returns the map, still empty at that stage.
     */
    public static HashMap<Long, ArrayList<TimeSlot>> makeHistoryMap(Context context, JSONObject historyjobj) {
        Logger.logDebug(logTag, "makeHistoryMap START");

        // Maps the start of each day to its time slots
        HashMap<Long, ArrayList<TimeSlot>> slotMap = new HashMap<Long, ArrayList<TimeSlot>>();

        // Get the report array
        JSONArray reportArr = null;
        try {
            reportArr = historyjobj.getJSONArray("report");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "makeHistoryMap Error getting report from response", e);
            return slotMap;
        }
        // Get report element in report array
        JSONObject reportObj = null;
        try {
            reportObj = reportArr.getJSONObject(0);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "makeHistoryMap Error parsing report from response", e);
            return slotMap;
        }
        // Get the data object
        JSONObject dataobj = null;
        boolean isBlocked = false;
        boolean isSubsite = false;
        try {
            dataobj = reportObj.getJSONObject("data");
            // subtype "blocked" and withCategory "1" together choose one of the three branches
            // below; both sides that have withCategory set build counted slots.
            String subtype = reportObj.getString("subtype");
            if ("blocked".equalsIgnoreCase(subtype)) {
                isBlocked = true;
            }
            isSubsite = "1".equalsIgnoreCase(reportObj.optString("withCategory"));
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "makeHistoryMap Error parsing report from response", e);
            return slotMap;
        }

        // Find month and day of the first day from responses
        int semimonth = 1;
        int firstDay = 1;
        try {
            // "start" is split on a dash: the first number minus one becomes the zero-based month
            // and the second the day, and both are applied to every slot's time.
            String date = reportObj.getString("start");
            Logger.logDebug(logTag, "makeHistoryMap history start date: " + date);
            String[] dates = date.split("-");
            semimonth = Integer.valueOf(dates[0]).intValue() - 1;
            firstDay = Integer.valueOf(dates[1]);
            Logger.logDebug(logTag, "makeHistoryMap history start month: " + semimonth + ", start day: " + firstDay);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "makeHistoryMap Error parsing report from response", e);
            return slotMap;
        }

        // names() is null when data is empty, giving an empty map.
        JSONArray daysArr = dataobj.names();
        if (daysArr == null) {
            Logger.logDebug(logTag, "makeHistoryMap null days array");
            return slotMap;
        }
        String dayStr = null;
        int days = daysArr.length();
        // Add dates in array list and sort them
        ArrayList<String> daysList = new ArrayList<String>(daysArr.length());
        for (int day = 0; day < daysArr.length(); day++) {
            try {
                dayStr = daysArr.getString(day);
                daysList.add(dayStr);
                Logger.logDebug(logTag, String.format("makeHistoryMap daysArr[%d]=%s", day, dayStr));
            } catch (JSONException e) {
                Logger.logDebug(logTag, "makeHistoryMap exception looping through day strings");
            }
        }
        boolean isFirstSite = true;
        // Day keys sort as text, so "10" comes before "2"; each day still lands under its own
        // timestamp, so the map content does not depend on this order.
        Collections.sort(daysList);
        Logger.logDebug(logTag, "daysArr.length" + days);
        String uididStr = null;
        for (int dayIndex = 0; dayIndex < days; dayIndex++) {

            // Number of days ago
            Integer dayContentStr = Integer.parseInt(daysList.get(dayIndex));

            // The day offset is subtracted from the current time and the clock set to midnight, so
            // offset 0 maps to today's local midnight and offset 1 to yesterday's. That instant is
            // both the map key and every slot's timestamp for the day.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -(dayContentStr));

            // Start of that day
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Logger.logDebug(logTag, "dayIndex: " + dayContentStr + " calendar.day of year: " + calendar.get(Calendar.DAY_OF_YEAR));

            // Time stamp corresponds to a day
            long timestamp = calendar.getTimeInMillis();
            ArrayList<TimeSlot> slots = new ArrayList<TimeSlot>();

            try {
                dayStr = daysList.get(dayIndex);
                Logger.logDebug(logTag, "Parsing day " + dayStr + " i=" + dayIndex);
                // Get the day object
                JSONObject timeJsonObj = dataobj.getJSONObject(dayStr);
                // A day without time keys is skipped before the put at the end of the loop, so it
                // gets no map entry at all.
                JSONArray timesArr = timeJsonObj.names();
                if (timesArr == null) {
                    Logger.logDebug(logTag, "makeHistoryMap Empty log for day " + dayIndex);
                    continue;
                }
                ArrayList<String> timesList = new ArrayList<String>(timesArr.length());
                for (int time=0; time<timesArr.length(); time++) {
                    try {
                        timesList.add(timesArr.getString(time));
                    } catch (JSONException e) {
                        Logger.logDebug(logTag, "makeHistoryMap exception looping through day strings");
                    }
                }
                // Times sort latest first: both keys are placed on the same fixed date and the
                // comparison is negated, so "21:30" comes before "08:15". Keys must hold two-digit
                // hours at positions 0 and 1 and minutes at 3 and 4.
                Collections.sort(timesList, new Comparator<String>() {
                    public int compare(String timestr1, String timestr2) {
                        int hour = Integer.parseInt(timestr1.substring(0, 2));
                        int min = Integer.parseInt(timestr1.substring(3, 5));
                        GregorianCalendar gcal1 = new GregorianCalendar();
                        gcal1.set(Calendar.HOUR_OF_DAY, hour);
                        gcal1.set(Calendar.MINUTE, min);
                        gcal1.set(Calendar.DATE, 1);
                        gcal1.set(Calendar.MONTH, 1);

                        hour = Integer.parseInt(timestr2.substring(0, 2));
                        min = Integer.parseInt(timestr2.substring(3, 5));
                        GregorianCalendar gcal2 = new GregorianCalendar();
                        gcal2.set(Calendar.HOUR_OF_DAY, hour);
                        gcal2.set(Calendar.MINUTE, min);
                        gcal2.set(Calendar.DATE, 1);
                        gcal2.set(Calendar.MONTH, 1);

                        return gcal1.compareTo(gcal2) * -1;
                    }
                });

                ArrayList<ArrayList<TimeSlot>> consolidatedTimeSlots = new ArrayList<ArrayList<TimeSlot>>();
                for (int i = 0; i < timesArr.length(); i++) {
                    String timecontent = timesList.get(i);
                    Logger.logDebug(logTag, "Parsing time " + timecontent + " t=" + i);
                    int hour = Integer.parseInt(timecontent.substring(0, 2));
                    int mins = Integer.parseInt(timecontent.substring(3, 5));
                    // The slot time takes hour and minute from the key and month and day from the
                    // report start, then moves back by the day offset.
                    GregorianCalendar calendarTime = new GregorianCalendar();
                    calendarTime.set(Calendar.HOUR_OF_DAY, hour);
                    calendarTime.set(Calendar.MINUTE, mins);
                    calendarTime.set(Calendar.DAY_OF_MONTH, firstDay);
                    calendarTime.set(Calendar.MONTH, semimonth); // month: 0..11
                    calendarTime.add(Calendar.DAY_OF_YEAR, -(dayContentStr));

                    JSONArray uidsArr = timeJsonObj.getJSONArray(timecontent);
                    if (uidsArr == null) {
                        Logger.logDebug(logTag, "makeHistoryMap uidArr null t=" + i);
                        continue;
                    }

                    ArrayList<TimeSlot> uidSlots = new ArrayList<TimeSlot>();
                    // A malformed device entry ends processing of the remaining devices under this
                    // time key only; slots already added for the day are kept.
                    try {
                        for (int u = 0; u < uidsArr.length(); u++) {
                            // Get the device object
                            JSONObject uidObj = uidsArr.getJSONObject(u);
                            uididStr = uidObj.getString("uid");

                            // Blocked with categories: "sites" is an object of name to count text,
                            // and each pair becomes a counted TimeSlot. A device with an empty
                            // sites object is skipped.
                            if (isBlocked && isSubsite) {
                                JSONObject timeSitesJsonObj = uidObj.getJSONObject("sites");
                                if (timeSitesJsonObj == null) {
                                    Logger.logDebug(logTag, "makeHistoryMap timeSitesJsonObj is null, not adding expand view");
                                    continue;
                                } else if (timeSitesJsonObj.length() <= 0) {
                                    Logger.logDebug(logTag, "makeHistoryMap timeSitesJsonObj is null, not adding expand view");
                                    continue;
                                }
                                Iterator<String> sitekey = timeSitesJsonObj.keys();
                                // uidSlots is shared across devices and cleared before each is
                                // filled, so only the current device's slots are appended to the
                                // day.
                                uidSlots.clear();
                                while (sitekey.hasNext()) {
                                    String uidStr = sitekey.next();
                                    int siteCount = Integer.valueOf(timeSitesJsonObj.getString(uidStr));
                                    Logger.logDebug(logTag, "makeHistoryMap " + uidStr + " " + calendarTime + siteCount);
                                    TimeSlot cts = new TimeSlot(uidStr, calendarTime, siteCount);
                                    cts.setTimestamp(timestamp);
                                    uidSlots.add(cts);
                                }
                                for (int site = 0; site < uidSlots.size(); site++) {
                                    slots.add(uidSlots.get(site));
                                }
                                consolidatedTimeSlots.add(slots);
                            } else if (!isBlocked && isSubsite) {
                                // Allowed with categories: each site maps to an array whose first
                                // element is the count. The device's slots are sorted before being
                                // appended to the day.
                                JSONArray uidSitesArr = uidObj.getJSONObject("sites").names();
                                if (uidSitesArr == null) {
                                    Logger.logDebug(logTag, "makeHistoryMap uidSitesArr is null, not adding expand view");
                                    continue;
                                } else if (uidSitesArr.length() <= 0) {
                                    Logger.logDebug(logTag, "makeHistoryMap uidSitesArr is empty, not adding expand view");
                                    continue;
                                }

                                Logger.logDebug(logTag, "site count=" + uidSitesArr.length());

                                // Get the sites obj
                                JSONObject sitesObj = uidObj.getJSONObject("sites");
                                uidSlots.clear();
                                for (int site = 0; site < sitesObj.names().length(); site++) {
                                    String siteStr = sitesObj.names().getString(site);
                                    JSONArray countArr = sitesObj.getJSONArray(siteStr);
                                    int stampCount = Integer.valueOf(countArr.getString(0));
                                    TimeSlot cts = new TimeSlot(siteStr, calendarTime, stampCount);
                                    cts.setTimestamp(timestamp);
                                    uidSlots.add(cts);
                                }

                                // Reserved-range types first, then ascending by type
                                Collections.sort(uidSlots, new Comparator<TimeSlot>() {
                                    public int compare(TimeSlot o1, TimeSlot o2) {
                                        int type1 = o1.getType();
                                        int type2 = o2.getType();
                                        boolean reserver1 = CircleUiUtils.isInReservedRange(type1);
                                        boolean reserver2 = CircleUiUtils.isInReservedRange(type2);
                                        // Two slots on the same side of the reserved range compare
                                        // by ascending type; otherwise the one whose type is in
                                        // the reserved range sorts first.
                                        if (reserver1 && reserver2 || !reserver1 && !reserver2) {
                                            if (o1.getType() == o2.getType()) {
                                                return 0;
                                            } else if (o1.getType() > o2.getType()) {
                                                return 1;
                                            } else {
                                                return -1;
                                            }
                                        } else if (reserver1 && !reserver2) {
                                            return -1;
                                        } else {
                                            return 1;
                                        }
                                    }
                                });

                                for (int site = 0; site < uidSlots.size(); site++) {
                                    slots.add(uidSlots.get(site));
                                }
                                consolidatedTimeSlots.add(slots);
                            } else {
                                // Without categories, a blocked report lists site names in an
                                // array and an allowed one gives them as the keys of an object;
                                // each name becomes an uncounted TimeSlot.
                                JSONArray uidSitesArr;
                                if (isBlocked) {
                                    uidSitesArr = uidObj.getJSONArray("sites");
                                } else {
                                    uidSitesArr = uidObj.getJSONObject("sites").names();
                                }
                                uididStr = uidObj.getString("uid");
                                if (uidSitesArr == null) {
                                    Logger.logDebug(logTag, "makeHistoryMap uidSitesArr is null, not adding expand view");
                                    continue;
                                } else if (uidSitesArr.length() <= 0) {
                                    Logger.logDebug(logTag, "makeHistoryMap uidSitesArr is empty, not adding expand view");
                                    continue;
                                }
                                Logger.logDebug(logTag, "site count=" + uidSitesArr.length());
                                for (int site = 0; site < uidSitesArr.length(); site++) {
                                    String siteStr = uidSitesArr.getString(site);
                                    if (isFirstSite) {
                                        isFirstSite = false;
                                    }
                                    TimeSlot ts = new TimeSlot(siteStr, calendarTime);
                                    ts.setTimestamp(timestamp);
                                    slots.add(ts);
                                }
                                consolidatedTimeSlots.add(slots);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "makeHistoryMap Error parsing sites for uid " + uididStr, e);
                    }
                }
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "makeHistoryMap No time stamps in day " + dayIndex, e);
            }
            // Reached also after a parsing failure inside the day, so the slots gathered so far
            // are still stored under the day's timestamp.
            slotMap.put(timestamp, slots);
        }

        Logger.logDebug(logTag, "makeHistoryMap END");

        return slotMap;
    }

    /**
     * Builds per-category usage groups from a history report whose data maps category id to {site:
     * minutes}. When categoriesjobj is given, its first report's data of category id to total
     * minutes sets the order, highest first, and supplies each group's total; without it,
     * categories follow the history's key order and every total is 0. Category 62 is left out of
     * that ordered list. A category missing from the cache is dropped unless its id is in the
     * reserved range, in which case it gets a CategoryInfo with an empty name.
     */
    public static ArrayList<CategoryGroup> makeInsightsList(JSONObject historyjobj, JSONObject categoriesjobj, Context context) {

        ArrayList<CategoryGroup> catlist = new ArrayList<CategoryGroup>();
        ArrayList<String> sortedCatIdsList = null;
        JSONObject imageDataObj = null;

        // Get sorted categories
        if (categoriesjobj != null) {
            // Get the report array
            JSONArray imageReportArr = null;
            try {
                imageReportArr = categoriesjobj.getJSONArray("report");
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error getting report from response", e);
                return catlist;
            }
            // Get report element in report array
            JSONObject imageReportObj = null;
            try {
                imageReportObj = imageReportArr.getJSONObject(0);
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
                return catlist;
            }
            // Get the data object
            try {
                imageDataObj = imageReportObj.getJSONObject("data");
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
                return catlist;
            }
            // Get the category element

            try {
                TreeSet<String> sortedCatMinutesSet = new TreeSet<String>();
                Iterator<String> keyiter = imageDataObj.keys();
                if (keyiter != null) {
                    while (keyiter.hasNext()) {
                        String key = keyiter.next();
                        if ("62".equals(key)) {
                            Logger.logDebug(logTag, "Skipping unknown ips (62) category in response");
                            continue;
                        }
                        String valuemins = imageDataObj.getString(key);
                        // Entries are "minutes.catId" strings
                        sortedCatMinutesSet.add(valuemins + '.' + key);
                    }
                }
                // Entries are "minutes.catId" strings, which keeps equal totals distinct. The walk
                // goes through them in descending order of that text, and the id is taken back
                // from the part after the dot.
                Iterator<String> descenditer = sortedCatMinutesSet.descendingIterator();
                if (descenditer != null) {
                    sortedCatIdsList = new ArrayList<String>();
                    while (descenditer.hasNext()) {
                        String minuteCat = descenditer.next();
                        Logger.logDebug(logTag, "keys.next()="+minuteCat);
                        String catstr = minuteCat.split("\\.")[1];
                        sortedCatIdsList.add(catstr);
                        Logger.logDebug(logTag, "Added sorted category " + catstr);
                    }
                }
            } catch (JSONException e) {
                Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
                return catlist;
            }
        }

        JSONArray reportArr = null;
        try {
            reportArr = historyjobj.getJSONArray("report");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting report from response", e);
            return catlist;
        }
        // Get report element in report array
        JSONObject reportObj = null;
        try {
            reportObj = reportArr.getJSONObject(0);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
            return catlist;
        }
        // Get the data object
        JSONObject dataobj = null;
        JSONArray daysArr = null;
        try {
            dataobj = reportObj.getJSONObject("data");
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
            return catlist;
        }
        try {
            daysArr = dataobj.names();
            if (daysArr == null) {
                return catlist;
            }
            // With an ordering list the loop runs over that list's size, otherwise over the number
            // of history keys.
            int categorycount = (sortedCatIdsList == null) ? daysArr.length() : sortedCatIdsList.size();

            for (int k = 0; k < categorycount; k++) {
                CategoryInfo catInfo = null;

                String catidstr = (sortedCatIdsList == null) ? daysArr.getString(k) : sortedCatIdsList.get(k);

                catInfo = CacheMediator.getInstance().getCachedCategory(catidstr);
                // Uncached ids are only kept for platforms
                if (catInfo == null) {
                    try {
                        int idint = Integer.parseInt(catidstr);
                        if (CircleUiUtils.isInReservedRange(idint)) {
                            catInfo = new CategoryInfo(idint, "");
                        } else {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        Logger.logDebug(logTag, "NumberFormatException for catId: " + catidstr);
                        continue;
                    }
                }

                // Each ordered id must also exist in the history data; a missing one throws into
                // the outer catch, which ends the loop and returns the groups built so far.
                JSONObject catobj = dataobj.getJSONObject(catidstr);
                JSONArray keysarr2 = catobj.names();
                ArrayList<CategoryGroup.CategoryItem> arrList = new ArrayList<CategoryGroup.CategoryItem>();

                Logger.logDebug(logTag, keysarr2.length() + " domains for category " + catidstr);
                for (int j = 0; j < keysarr2.length(); j++) {
                    String site = keysarr2.getString(j);
                    // A site whose minutes are not an integer is logged and left out of the group.
                    try {
                        // Get time in minutes
                        int minutes = Integer.parseInt(catobj.getString(site));
                        CategoryGroup.CategoryItem catitem = new CategoryGroup.CategoryItem(site, minutes, context);
                        Logger.logDebug(logTag, "added domain " + site + " to usage list for category " + catidstr + " minutes=" + minutes);
                        arrList.add(catitem);
                    } catch (NumberFormatException nfe) {
                        Logger.logDebugThrowable(logTag, "Error parsing minutes from string " + catobj.getString(site), nfe);
                    }
                }
                // Find total time for category
                int totalminutes = 0;
                if (imageDataObj == null) {
                    totalminutes = 0;
                } else {
                    String totalminutesstr = imageDataObj.getString(catidstr);
                    totalminutes = Integer.valueOf(totalminutesstr);
                }
                Logger.logDebug(logTag, "Total minutes for category " + catidstr + "=" + totalminutes);
                Logger.logDebug(logTag, "Added insights list item for cat " + catidstr);
                catlist.add(new CategoryGroup(catInfo, totalminutes, arrList));
            }
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error parsing report from response", e);
        }

        return catlist;

    }

    /**
     * Returns {ssid, signal} pairs from a successful reply's "scan" array, sorted by the signal
     * text. Entries missing either field are skipped. A bad reply, a missing array, or a scan in
     * which every entry was skipped all give null rather than an empty list.
     */
    public static ArrayList<NetworkUtils.StringPair> parseWifiScanList(JSONObject mainjobj) {
        ArrayList<NetworkUtils.StringPair> scanpairList = null;
        if (mainjobj == null || mainjobj.length() <= 0) {
            Logger.logWarn(logTag, "Tried creating wlan info array from invalid response data");
            return null;
        }
        if (!isSuccessResponse(mainjobj)) {
            Logger.logWarn(logTag, "Tried to parse data from unsuccessful response");
            return null;
        }
        JSONArray scanjarr = null;
        try {
            scanjarr = mainjobj.getJSONArray("scan");
        } catch (JSONException e) {
            Logger.logWarn(logTag, "Scan wifi found no networks in range");
            return null;
        }
        int scanlen = scanjarr.length();
        for (int i = 0; i < scanlen; i++) {
            JSONObject jobj = null;
            try {
                jobj = scanjarr.getJSONObject(i);
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting JSON object from response array", e);
                continue;
            }
            String ssid = null;
            try {
                ssid = jobj.getString("ssid");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting wifi ssid from response", e);
                continue;
            }
            String signal = null;
            try {
                signal = jobj.getString("signal");
            } catch (JSONException e) {
                Logger.logWarnThrowable(logTag, "Error getting wifi signal from response", e);
                continue;
            }
            // The list is created only when the first complete entry arrives, which is how a fully
            // skipped scan comes out as null.
            if (scanpairList == null) {
                scanpairList = new ArrayList<NetworkUtils.StringPair>();
            }
            scanpairList.add(new NetworkUtils.StringPair(ssid, signal));
        }
        if (scanpairList == null) {
            return null;
        }
        // Signals compare as strings, not numbers: "-40" sorts before "-70" because '4' precedes
        // '7'.
        Collections.sort(scanpairList, new Comparator<NetworkUtils.StringPair>() {
            public int compare(NetworkUtils.StringPair sp1, NetworkUtils.StringPair sp2) {
                return sp1.value.compareTo(sp2.value);
            }
        });
        return scanpairList;
    }
    /**
     * Copies server ids from a "flexOffTimes" reply onto the cached profile's existing off times
     * and bed times, matching each entry by exact name and type. Nothing is added or removed, and
     * entries with no match are ignored. Untyped entries are typed by position as in
     * loadProfileCache, so they can still match the bed time objects.
     */
    public static void parseOffTimesList(JSONObject mainjobj, String pid) {
        Logger.logDebug(logTag, "RESPONSE FACTORY makeOffTimesList");
        CircleProfile profile = CacheMediator.getInstance().getCachedProfile(pid);

        boolean bedtimeon = false;
        JSONObject offtimetogglesobj = null;
        String offTimesStr = null;
        JSONArray offTimesArr = null;
        try {
            offtimetogglesobj = mainjobj
                    .getJSONObject("toggles");
            offTimesStr = offtimetogglesobj.getString("offTimes");
            bedtimeon = !"Off".equalsIgnoreCase(offTimesStr);
        } catch (JSONException e) {
            Logger.logDebugThrowable(logTag, "Error getting user toggles from response", e);
        }
        Logger.logDebug(logTag, "bedtime enabled " + bedtimeon);

        try {
            offTimesArr = mainjobj.getJSONArray("flexOffTimes");
            if (offTimesArr != null) {
                int offTimesLen = offTimesArr.length();
                Logger.logDebug(logTag, "Parsing off times START attrCount=" + offTimesLen + ", bedtimeEnabled=" + bedtimeon);
                BedTimeInfo bedtimeWd = null;
                BedTimeInfo bedtimeWe = null;
                for (int j = 0; j < offTimesLen; j++) {
                    JSONObject offTimesObj = offTimesArr.getJSONObject(j);
                    Logger.logDebug(logTag, "RESPONSE JSON OFFTIME" + offTimesObj.toString());
                    // Get the attribute i th
                    int serverid = -1;
                    String otServerId = "";
                    try {
                        otServerId = offTimesObj.getString("id");
                        Logger.logDebug(logTag, "RESPONSE JSON OFFTIME ID STR:"+ otServerId);
                        serverid = Integer.parseInt(otServerId);
                    } catch (JSONException | NumberFormatException e) {
                        Logger.logDebugThrowable(logTag, "Error getting off time id", e);
                        otServerId = "";
                    }
                    String namestr = "";
                    try {
                        namestr = offTimesObj.getString("name");
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "Error getting off time name", e);
                    }
                    String typeStr = "";
                    try {
                        typeStr = offTimesObj.getString("type");
                    } catch (JSONException e) {
                        Logger.logDebugThrowable(logTag, "Error getting off time type", e);
                    }
                    // The first untyped entry becomes the weekday bed time, the next the weekend
                    // bed time, and later ones stay untyped.
                    if (typeStr == null || typeStr.trim().isEmpty()) {
                        if (bedtimeWd != null) {
                            if (bedtimeWe == null) {
                                Logger.logWarn(logTag, "Old bed time format, assuming weekend bed time");
                                typeStr = "bedtime_weekend";
                            } else {
                                Logger.logWarn(logTag, "Old bed time format, assuming flexible off time");
                            }
                        } else {
                            Logger.logWarn(logTag, "Old bed time format, assuming weekday bed time");
                            typeStr = "bedtime_weekday";
                        }
                    }

                    Logger.logDebug(logTag, String.format("Parsing offtime {%s, %s, %s}", otServerId, namestr, typeStr));
                    // update profile's offTimesList by name and type
                    for (OffTimeInfo otInfo : profile.getOffTimeList()) {
                        // Every off time with the same name and type is updated, so duplicates all
                        // receive the same server id.
                        if (otInfo.getName().equals(namestr) && otInfo.getType().equals(typeStr)) {
                            otInfo.setId(serverid);
                            otInfo.setIdString(otServerId);
                            Logger.logDebug(logTag, "Updated offtime:"+namestr + "id: "+ serverid + "type: "+typeStr);
                        }
                    } // end for offtimes list entries
                    // update profile's bedtime fields by type
                    BedTimeInfo profileWd = profile.getBedTimeInfoWeekday();
                    // The bed time objects are matched the same way; a weekday entry updates the
                    // weekday object only when its stored name and type equal the reply's.
                    if (profileWd != null && profileWd.getName().equals(namestr) && profileWd.getType().equals(typeStr)) {
                            profileWd.setId(serverid);
                            profileWd.setIdString(otServerId);
                        Logger.logDebug(logTag, "Updated bedtimeWeekday:"+namestr + "id: "+ serverid + "type: "+typeStr);
                    }
                    if ("bedtime_weekday".equalsIgnoreCase(typeStr)) {
                        // bedtimeWd records that a weekday entry has been seen, which drives the
                        // typing of later untyped entries; it stays null if the profile has no
                        // weekday object.
                        bedtimeWd = profileWd;
                    }
                    BedTimeInfo profileWe = profile.getBedTimeInfoWeekend();
                    if (profileWe != null && profileWe.getName().equals(namestr) && profileWe.getType().equals(typeStr)) {
                            profileWe.setId(serverid);
                            profileWe.setIdString(otServerId);
                        Logger.logDebug(logTag, "Updated bedtimeWeekend:"+namestr + "id: "+ serverid + "type: "+typeStr);
                    }
                    if ("bedtime_weekend".equalsIgnoreCase(typeStr)) {
                        bedtimeWe = profileWe;
                    }
                }
                Logger.logDebug(logTag, "Parsing off times END");
            }
        } catch (JSONException e) {
            Logger.logDebug(logTag, "Error getting user off times from response " + e.getMessage());
        }
    }

}
