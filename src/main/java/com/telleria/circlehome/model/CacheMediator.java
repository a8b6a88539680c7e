/*
 * Keeps the app's cached model data in one serializable object: profiles, devices, categories,
 * connections, off times, pause timers, rewards, bed times, Wi-Fi signal strengths and OUI vendor
 * ids. Callers reach it through getInstance, which returns the instance held by
 * CircleHomeApplication. Non-transient fields go through Java serialization, and readObject clears
 * the caches when the stored form cannot be read. Bitmaps and list views sit in transient maps
 * that their getters rebuild when null. invalidateAllCaches, updateDeviceToRestore and
 * updateProfileToRestore call saveInstanceToFile, and photo-bitmap writes and full invalidation
 * synchronize on one static lock.
 */
package com.telleria.circlehome.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import app.support.Logger;
import app.support.CrashReporter;

import com.telleria.circlehome.ui.CircleHomeApplication;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Lint's UseSparseArrays check is silenced so that maps keyed by Integer, such as
 * sOffTimeRewardsMapCache and listViewCache, can stay plain HashMaps.
 */
@SuppressLint("UseSparseArrays")
public class CacheMediator extends AbsSerializable {
	private static final String LOG_TAG = CacheMediator.class.getCanonicalName();
	/**
	 * The serial version is the hash of the canonical class name. Moving or renaming the class
	 * therefore changes it, and a stream written under the old name no longer matches.
	 */
	private static final long serialVersionUID = LOG_TAG.hashCode();

	/**
	 * The lock is static, so every instance shares it. It guards bitmap-cache writes in
	 * updatePhotoBitmapCache, in invalidatePhotoCache and in the whole body of
	 * invalidateAllCaches.
	 */
	private static final Object photoCacheLock = new Object();
	
	/**
	 * These non-transient collections are serialized with the object. Lookups over them are linear
	 * scans, and apart from the photo and invalidation paths they are read and written without
	 * locking.
	 */
	private ArrayList<ConnectionInfo> sConnectionsCache = new ArrayList<ConnectionInfo>();
	private ArrayList<CategoryInfo> sCategoryCache = new ArrayList<CategoryInfo>();
	private ArrayList<CircleProfile> sProfileCache = new ArrayList<CircleProfile>();
	private ArrayList<DeviceInfo> sDeviceCache = new ArrayList<DeviceInfo>();
	private OverallCircleStatus sOverallStatusCache = new OverallCircleStatus();
	private HashMap<String, Integer> sWifiSignalStrengthCache = new HashMap<String, Integer>();
	private BedTimeInfo sBedTimeInfoWeekdayCache = null;
	private BedTimeInfo sBedTimeInfoWeekendCache = null;
	private String sPasscode = null;
	private String sApiWarning = null;
	private ArrayList<OffTimeInfo> sOffTimesList = new ArrayList<OffTimeInfo>();
	private ArrayList<OffTimeInfo> sAdapterOffTimesList = new ArrayList<OffTimeInfo>();
	private HashMap<String, ArrayList<TimeLimitRewardInfo>> sTimeLimitRewardsMapCache = new HashMap<String, ArrayList<TimeLimitRewardInfo>>();
	private HashMap<Integer, ArrayList<OffTimeRewardInfo>> sOffTimeRewardsMapCache = new HashMap<Integer, ArrayList<OffTimeRewardInfo>>();
	/**
	 * Holds pids as strings. removeProfileCacheWithPid and invalidateAllCaches remove entries;
	 * nothing else here adds to it.
	 */
	private ArrayList<String> sCreatedProfilePIDCache = new ArrayList<String>();
	private ArrayList<PauseInfo> sPauseTimersCache = new ArrayList<PauseInfo>();
	/**
	 * addOUIDevice keeps this set and sOUIMap in step under the same uppercased key. isOUIDevice
	 * decides from the set and reads the map only for logging.
	 */
	private HashSet<String> sOUIDeviceIds = new HashSet<String>();
	private HashMap<String, String> sOUIMap = new HashMap<String, String>();

	/**
	 * Transient fields are skipped by serialization and come back null after deserialization. That
	 * is why getBitmapCache, getListViewCache and getInstance recreate these maps before use.
	 */
	private transient HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private transient HashMap<Integer, View> listViewCache = new HashMap<Integer, View>();
	
	/**
	 * The field is final, so invalidateAllCaches resets it through invalidate() instead of
	 * replacing it.
	 */
	public final AdminAccountInfo sAdminAccountInfo = new AdminAccountInfo();
	public byte[] sBlobCache = null;
	/**
	 * invalidateAllCaches does not touch this map or sFWBlobCache. invalidateFwVersionMapCache is
	 * the only place here that writes fixed entries into it.
	 */
	public HashMap<String, String> sFWVersionMapCache = new HashMap<String, String>();
	public byte[] sFWBlobCache = null;
	
	private transient Uri cacheUri = null;

	/**
	 * The prev and new sizes are stored and returned through their setters and getters only; no
	 * code in this class computes them.
	 */
	private int sAdapterOffTimesPrevSize;
	
	private int sAdapterOffTimesNewSize;

	/**
	 * removeProfile sets this and invalidateAllCaches clears it. getCachedProfile compares against
	 * it so that asking again for a just-removed pid logs a stack trace before the profile is
	 * recreated.
	 */
	String mLastDeletedPid = null;
	
	public CacheMediator() {
		Logger.logDebug(LOG_TAG,"CacheMediator constructor");
	}

	/**
	 * After deserialization the transient listViewCache is null, so it is rebuilt here before the
	 * shared instance is handed out.
	 */
	public static CacheMediator getInstance() {
		if(CircleHomeApplication.cacheMediator.listViewCache==null)
			CircleHomeApplication.cacheMediator.listViewCache = new HashMap<Integer, View>();
			
		return CircleHomeApplication.cacheMediator;
	}

	/**
	 * The file sits at the app's data directory plus "/circle_cache.bin". It is deleted only if it
	 * exists, and the boolean result of delete is logged rather than acted on.
	 */
	private void deleteCacheFile(Context context) {
		String dataDir = context.getApplicationInfo().dataDir;
		File cacheFile = new File(dataDir + "/circle_cache.bin");
		if (cacheFile.exists()) {
			Logger.logDebug(LOG_TAG, "Cache path: " + dataDir + "/circle_cache.bin");
			Logger.logDebug(LOG_TAG, "Cache deleted: " + cacheFile.delete());
		}
	}

	/**
	 * Matching is exact and case-sensitive. The uid must be non-null, so callers check for null
	 * first.
	 */
	private DeviceInfo findCachedDeviceByUid(String uid) {
		for (DeviceInfo cached : sDeviceCache) {
			if (uid.equals(cached.getUid())) {
				return cached;
			}
		}
		return null;
	}
	
	// Overridden serialization methods for custom deserialization implementation
	private void readObject(ObjectInputStream aInputStream)
			throws IOException, ClassNotFoundException {
		Logger.logDebug(LOG_TAG, "readObject before default read sProfileCache=" + sProfileCache);
		try {
			// Java serialization calls this private readObject. defaultReadObject fills the
			// non-transient fields. Any failure is logged and followed by invalidateAllCaches
			// using the application context, without rethrowing, so loading continues with emptied
			// caches.
			aInputStream.defaultReadObject();
		}
		catch(Exception e) {
			Logger.logWarnThrowable(LOG_TAG, "", e);
			// a problem reading the cache, delete it.
			invalidateAllCaches(CircleHomeApplication.context);
		}
		Logger.logDebug(LOG_TAG, "readObject after default read sProfileCache.size()=" + sProfileCache.size());
	}

	/**
	 * Counts profiles that are neither unmanaged nor home. For example, profiles [home, unmanaged,
	 * A, B] give 2.
	 */
	public int getUserProfileCount() {
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG, "getUserProfileCount null profile cache");
			return 0;
		}
		int count = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				Logger.logWarn(LOG_TAG, "getUserProfileCount skip unmanaged");
				continue;
			}
			if (profile.isHomeProfile()) {
				Logger.logWarn(LOG_TAG, "getUserProfileCount skip home");
				continue;
			}
			count++;
		}
		Logger.logDebug(LOG_TAG, "getUserProfileCount " + count);
		return count;
	}

	public int getCachedProfileCount() {
		int count = sProfileCache.size();
		Logger.logDebug(LOG_TAG, "getCachedProfileCount count=" + count);
		return count;
	}

	/**
	 * Get the average number of off times for a profile that has at least one.
	 * @return average off time count per profile.
	 */
	public float getAvgOffTimeCount() {
		// Unmanaged profiles and profiles with no off times are left out of both sums. For
		// example, managed profiles with 3, 0 and 1 off times give totals 4 and 2, which go to
		// CrashReporter.divide.
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG, "getAvgOffTimeCount null profile cache");
			return 0;
		}
		int totalOffTimes = 0;
		int profileCount = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				continue; // not interested in counting Unmanaged
			}
			final int offTimes = profile.getOffTimeList().size();
			if (offTimes > 0) {
				totalOffTimes += offTimes;
				profileCount++;
			}
		}
		final float result = CrashReporter.divide(totalOffTimes, profileCount);
		Logger.logDebug(LOG_TAG, "getAvgOffTimeCount " + result);
		return result;
	}

	/**
	 * Get average filter count per profile that has at least one filter set.
	 * @return average filter count per profile with at least one filter.
	 */
	public float getAvgFilterCount() {
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG, "getAvgFilterCount null profile cache");
			return 0;
		}
		int totalFilters = 0;
		int filterProfileCount = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				continue; // not interested in counting Unmanaged
			}
			// Counts values equal to "Off", ignoring case, in both the category and platform state
			// maps. For example, categories {a:Off, b:On} and platforms {c:off} give 2 filters for
			// this profile.
			int filterCount = 0;
			HashMap<String, String> map = profile.getCategoryStateMap();
			for (String key : map.keySet()) {
				if ("Off".equalsIgnoreCase(map.get(key))) {
					filterCount++;
				}
			}
			map = profile.getPlatformStateMap();
			for (String key : map.keySet()) {
				if ("Off".equalsIgnoreCase(map.get(key))) {
					filterCount++;
				}
			}
			if (filterCount > 0) {
				totalFilters += filterCount;
				filterProfileCount++;
			}
		}
		final float result = CrashReporter.divide(totalFilters, filterProfileCount);
		Logger.logDebug(LOG_TAG, "getAvgFilterCount " + result);
		return result;
	}

	/*
	 * Gets the average number of devices per user profile, skipping the Home
	 * and Unmanaged profiles.
	 */
	public float getAvgDeviceCountPerProfile() {
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG,
					"getAvgOffTimeCount null profile cache");
			return 0;
		}
		int deviceCount = 0;
		int profileCount = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				Logger
						.logWarn(LOG_TAG, "getUserProfileCount skip unmanaged");
				continue; 
			}
			if (profile.isHomeProfile()) {
				Logger.logWarn(LOG_TAG, "getUserProfileCount skip home");
				continue;
			}
			// Unlike the other averages, every non-home, non-unmanaged profile counts here,
			// including those with no devices. The divide is skipped when profileCount is 0,
			// leaving 0.
			profileCount++;
			ArrayList<DeviceInfo> deviceList = profile.getDeviceList();
			if (deviceList != null) {
				deviceCount += deviceList.size();
			}
		}
				
		float avgDeviceCount = 0;
		if (profileCount > 0) {
			avgDeviceCount = CrashReporter.divide(deviceCount, profileCount);
		}
		Logger.logDebug(LOG_TAG, "getAvgDeviceCountPerProfile= "
				+ avgDeviceCount + ", devices=" + deviceCount + "/"
				+ profileCount);
		return avgDeviceCount;
	}

	/**
	 * Average number of positive weekday time limits per profile that has at least one.
	 */
	public float getAvgTimeLimitCount() {
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG, "getAvgTimeLimitCount null profile cache");
			return 0;
		}
		int timeLimitCount = 0;
		int profileCount = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				continue; // not interested in counting Unmanaged
			}
			int profileWeekdayLimits = 0;
			ArrayList<TimeLimitInfo> limits = profile.getTimeLimitsList();
			// A limit counts only if it is a weekday limit with more than 0 minutes. A profile
			// adds to the divisor only when it has at least one such limit.
			for (TimeLimitInfo tl : limits) {
				int minutes = tl.getTimeLimitMinutesInt();
				if (minutes > 0 && tl.isWeekday()) {
					profileWeekdayLimits++;
				}
			}
			if (profileWeekdayLimits > 0) {
				timeLimitCount += profileWeekdayLimits;
				profileCount++;
			}
		}
		final float result = CrashReporter.divide(timeLimitCount, profileCount);
		Logger.logDebug(LOG_TAG, "getAvgTimeLimitCount " + result);
		return result;
	}

	/**
	 * Average total ("T") time limit per profile whose first total limit is positive.
	 */
	public float getAvgTotalTimeLimit() {
		if (sProfileCache == null) {
			Logger.logWarn(LOG_TAG, "getAvgTotalTimeLimit null profile cache");
			return 0;
		}
		int totalTimeLimitMinutes = 0;
		int profileCount = 0;
		for (CircleProfile profile : sProfileCache) {
			if (profile.isUnmanagedProfile()) {
				continue; // not interested in counting Unmanaged
			}
			ArrayList<TimeLimitInfo> limits = profile.getTimeLimitsList();
			// Only the first entry with id "T" (case-insensitive) is looked at. A non-positive
			// value ends the scan for that profile, so a later "T" entry is never used.
			for (TimeLimitInfo tl : limits) {
				String dayType = tl.getTimeLimitId();
				if (!"T".equalsIgnoreCase(dayType)) {
					continue; // only the total limit counts
				}
				final int limitMinutes = tl.getTimeLimitMinutesInt();
				if (limitMinutes <= 0) {
					break;
				}
				profileCount++;
				totalTimeLimitMinutes += limitMinutes;
				break;
			}
		}
		final float result = CrashReporter.divide(totalTimeLimitMinutes, profileCount);
		Logger.logDebug(LOG_TAG, "getAvgTotalTimeLimit " + result);
		return result;
	}

	public ArrayList<CircleProfile> getCachedProfiles() {
		return sProfileCache;
	}

	public ArrayList<String> getCreatedProfilePids() {
		return sCreatedProfilePIDCache;
	}

	public ArrayList<DeviceInfo> getCachedDevices() {
		// The null check allows for a deserialized or externally set null list. The method returns
		// a fresh empty list in place of null.
		if (sDeviceCache == null) {
			Logger
					.logDebug(LOG_TAG,
							"getCachedDevices constructing sDeviceCache, was null");
			sDeviceCache = new ArrayList<DeviceInfo>();
		}
		return sDeviceCache;
	}

	public void setCachedDevices(ArrayList<DeviceInfo> devices) {
		sDeviceCache = devices;
	}

	/**
	 * Tries an exact uid match first. A 12-character uid without colons is then retried as a
	 * formatted MAC; for example, "aabbccddeeff" is passed through CrashReporter.formatMac and
	 * looked up again.
	 */
	public DeviceInfo getCachedDevice(String uid) {
		if (uid == null) {
			return null;
		}
		DeviceInfo device = findCachedDeviceByUid(uid);
		if (device != null) {
			return device;
		}
		// retry with the MAC address in colon-separated form
		if (!uid.contains(":") && uid.length() == 12) {
			DeviceInfo formatted = findCachedDeviceByUid(CrashReporter.formatMac(uid));
			if (formatted != null) {
				return formatted;
			}
		}
		Logger.logWarn(LOG_TAG, "getCachedDevice return null");
		return null;
	}

	/**
	 * Unlike getCachedDevice, this makes no retry with a reformatted MAC, so a bare 12-digit uid
	 * can be absent here yet found there.
	 */
	public boolean isCachedDevice(String uid) {
		if (uid == null) {
			return false;
		}
		for (DeviceInfo cached : sDeviceCache) {
			if (uid.equals(cached.getUid())) {
				return true;
			}
		}
		return false;
	}

	public boolean isCachedProfile(String pid) {
		if (pid == null) {
			return false;
		}
		for (CircleProfile cached : sProfileCache) {
			if (pid.equals(cached.getPid())) {
				return true;
			}
		}
		return false;
	}

	public CategoryInfo getCachedCategory(String categoryId) {
		if (categoryId == null) {
			Logger.logWarn(LOG_TAG, "getCachedCategory Tried to get cached category with null id");
			return null;
		}
		try {
			// The id must parse as an int, but the match compares strings. "007" therefore passes
			// this check yet does not equal String.valueOf(7), and the lookup misses.
			int parsedId = Integer.parseInt(categoryId);
			Logger.logInfo(LOG_TAG, "getCachedCategory Category id valid " + parsedId);
		} catch (NumberFormatException e) {
			Logger.logWarn(LOG_TAG, "getCachedCategory Tried to get cached category, invalid id " + categoryId);
			return null;
		}
		for (int i = 0; i < sCategoryCache.size(); i++) {
			CategoryInfo cached = sCategoryCache.get(i);
			// A hit whose name is null is logged with a stack trace and skipped, so the loop keeps
			// looking for a later entry with the same id and a name.
			if (cached != null && categoryId.equals(String.valueOf(cached.getId()))) {
				if (cached.getName() != null) {
					Logger.logWarn(LOG_TAG, "getCachedCategory Category cache hit for id " + categoryId
							+ " found name=" + cached.getName() + ".");
					return cached;
				}
				Logger.logWarnThrowable(LOG_TAG, "getCachedCategory Category cache hit for id " + categoryId
						+ " null name", new Exception());
			}
		}
		Logger.logWarn(LOG_TAG, "getCachedCategory Category not allocated for id " + categoryId);
		return null;
	}

	/**
	 * Recreates the list when it is null, so callers get a non-null list that is also the one
	 * stored in the field.
	 */
	public ArrayList<OffTimeInfo> getCachedOffTimeList() {
		if (sOffTimesList == null) {
			sOffTimesList = new ArrayList<OffTimeInfo>();
		}
		return sOffTimesList;
	}

	public ArrayList<OffTimeInfo> getCachedAdapterOffTimeList() {
		if (sAdapterOffTimesList == null) {
			sAdapterOffTimesList = new ArrayList<OffTimeInfo>();
		}
		return sAdapterOffTimesList;
	}

	public int getCachedOffTimeListNewSize() {
		return sAdapterOffTimesNewSize;
	}

	public int getCachedOffTimeListPrevSize() {
		return sAdapterOffTimesPrevSize;
	}

	public void setCachedOffTimeListNewSize(int newSize) {
		sAdapterOffTimesNewSize = newSize;
	}

	public void setCachedOffTimeListPrevSize(int prevSize) {
		sAdapterOffTimesPrevSize = prevSize;
	}

	public HashMap<String, ArrayList<TimeLimitRewardInfo>> getCachedTimeLimitRewardsMap() {
		return sTimeLimitRewardsMapCache;
	}

	public HashMap<Integer, ArrayList<OffTimeRewardInfo>> getCachedOffTimeRewardsMap() {
		return sOffTimeRewardsMapCache;
	}

	public ArrayList<PauseInfo> getCachedPauseTimers() {
		if (sPauseTimersCache == null) {
			sPauseTimersCache = new ArrayList<PauseInfo>();
		}
		return sPauseTimersCache;
	}
	
	public ArrayList<ConnectionInfo> getCachedConnections() {
		return sConnectionsCache;
	}

	public void setCachedConnections(ArrayList<ConnectionInfo> connections) {
		sConnectionsCache = connections;
	}

	/**
	 * Service ids match ignoring case. The first connection with a matching id is returned, or
	 * null when the list or id is null.
	 */
	public ConnectionInfo getCachedConnection(String serviceId) {
		if(serviceId==null) {
			return null;
		}
		if(getCachedConnections()==null) {
			return null;
		}
		for(ConnectionInfo ci : getCachedConnections()) {
			if(serviceId.equalsIgnoreCase(ci.getServiceId())) {
				Logger.logDebug(LOG_TAG, "getCachedConnection found serviceId: "+serviceId);
				return ci;
			}
		}
		return null;
	}
	
	public boolean isServiceIdConnected(String serviceId) {
		ConnectionInfo ci = getCachedConnection(serviceId);
		if(ci==null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public boolean isUserConnected(String serviceId, String pid) {
		Logger.logDebug(LOG_TAG, "isUserConnected serviceId: "+serviceId+", pid: "+pid);

		boolean isConnected = false;
		ConnectionInfo ci = getCachedConnection(serviceId);
		if(ci==null) {
			return isConnected;
		}
		// Returns false when no connection exists for the service. Otherwise the pid is compared
		// case-insensitively against the connection's connected pids.
		ArrayList<String> connectedPids = ci.getConnectedPids();
		for(String connectedPid : connectedPids) {
			Logger.logDebug(LOG_TAG, "isUserConnected connectedPid:"+connectedPid);
			if(pid.equalsIgnoreCase(connectedPid)) {
				Logger.logDebug(LOG_TAG, "isUserConnected true for: "+pid);
				isConnected = true;
				break;
			}
		}
		Logger.logDebug(LOG_TAG, "isUserConnected retval: "+isConnected);

		return isConnected;
	}
	
	public OverallCircleStatus getCachedOverallStatus() {
		return sOverallStatusCache;
	}

	/**
	 * Pause timers are told apart by type string: "devicePause" matches on timer uid, "userPause"
	 * on timer pid and "networkPause" on type alone. Each lookup returns the first match.
	 */
	public PauseInfo getCachedDevicePauseTimer(String uid) {
		ArrayList<PauseInfo> pauseTimers = getCachedPauseTimers();
		for (PauseInfo pi : pauseTimers) {
			String type = pi.getTimerType();
			String uniqueUid = pi.getTimerUid();
			if (type.equalsIgnoreCase("devicePause")
					&& uniqueUid != null
					&& uniqueUid.equalsIgnoreCase(uid)) {
				return pi;
			}
		}
		return null;
	}
	
	public PauseInfo getCachedProfilePauseTimer(String pid) {
		if(pid==null) {
			Logger.logDebug(LOG_TAG, "Must specify pid");
			return null;
		}
		
		ArrayList<PauseInfo> pauseTimers = getCachedPauseTimers();
		for(PauseInfo pi : pauseTimers) {
			String type = pi.getTimerType();
			String uniquePid = pi.getTimerPid();
			if(type.equalsIgnoreCase("userPause")&&uniquePid!=null&&uniquePid.equalsIgnoreCase(pid)) {
				return pi;
			}
		}
		return null;
	}
	
	public PauseInfo getCachedOverallPauseTimer() {
		ArrayList<PauseInfo> pauseTimers = getCachedPauseTimers();
		for(PauseInfo pi : pauseTimers) {
			String type = pi.getTimerType();
			if (type.equalsIgnoreCase("networkPause")) {
				return pi;
			}
		}
		return null;
	}

	public BedTimeInfo getCachedBedTimeInfoWeekday() {
		return sBedTimeInfoWeekdayCache;
	}

	public BedTimeInfo getCachedBedTimeInfoWeekend() {
		return sBedTimeInfoWeekendCache;
	}

	public void setCachedBedTimeInfoWeekday(BedTimeInfo bedTimeInfo) {
		sBedTimeInfoWeekdayCache = bedTimeInfo;
	}

	public void setCachedBedTimeInfoWeekend(BedTimeInfo bedTimeInfo) {
		sBedTimeInfoWeekendCache = bedTimeInfo;
	}
	
	public void setLastException(Throwable throwable) {
		mLastException = throwable;
	}
	
	public Throwable getLastException() {
		return mLastException;
	}
	
	/**
	 * Clears all caches, saves the emptied instance and deletes the cache file.
	 */
	public void invalidateAllCaches(Context context) {
		Logger.logWarn(LOG_TAG, "invalidateAllCaches");
		// Lists and maps are cleared in place when present, so references callers already hold see
		// them empty; they are replaced only when null. The lock is reentrant, so the nested
		// invalidatePhotoCache call can take it again. Connections, the adapter off-time list and
		// the firmware fields are left as they are.
		synchronized(photoCacheLock) {
			sBlobCache = null;
		
			if (sCategoryCache != null) {
				sCategoryCache.clear();
			} else {
				sCategoryCache = new ArrayList<CategoryInfo>();
			}
			
			if (sDeviceCache != null) {
				sDeviceCache.clear();
			} else {
				sDeviceCache = new ArrayList<DeviceInfo>();
			}
			mLastDeletedPid = null;
			sOverallStatusCache = new OverallCircleStatus();
			if (sProfileCache != null) {
				sProfileCache.clear();
			} else {
				sProfileCache = new ArrayList<CircleProfile>();
			}
			sBedTimeInfoWeekdayCache = null;
			sBedTimeInfoWeekendCache = null;
			sPasscode = null;
			sApiWarning = null;
			if (sOffTimesList != null) {
				sOffTimesList.clear();
			} else {
				sOffTimesList = new ArrayList<OffTimeInfo>();
			}
			if (sTimeLimitRewardsMapCache != null) {
				sTimeLimitRewardsMapCache.clear();
			} else {
				sTimeLimitRewardsMapCache = new HashMap<String, ArrayList<TimeLimitRewardInfo>>();
			}
			if (sOffTimeRewardsMapCache != null) {
				sOffTimeRewardsMapCache.clear();
			} else {
				sOffTimeRewardsMapCache = new HashMap<Integer, ArrayList<OffTimeRewardInfo>>();
			}
			if (sCreatedProfilePIDCache != null) {
				sCreatedProfilePIDCache.clear();
			} else {
				sCreatedProfilePIDCache = new ArrayList<String>();
			}
			if (sPauseTimersCache != null) {
				sPauseTimersCache.clear();
			} else {
				sPauseTimersCache = new ArrayList<PauseInfo>();
			}
			sAdminAccountInfo.invalidate();
			getBitmapCache().clear();
			invalidatePhotoCache();
			invalidateWifiSignalStrengthCache();
			clearOUICache();
			
	        // The emptied instance is saved first and the cache file deleted afterwards, both
	        // while the lock is still held.
	        saveInstanceToFile(context);
			deleteCacheFile(context);
		}
	}

	public void invalidatePhotoCache() {
		synchronized(photoCacheLock) {
			getBitmapCache().clear();
		}
	}

	/**
	 * After restoring from a serialized byte blob, call this to use it to
	 * prune data from the restored cache.
	 */
	public void invalidateRestoredPhotos() {
		// Profiles with a pid above 1 lose their photo data, photo bitmap and cached bitmap; pids
		// 0 and 1 keep them. The closing call then clears the whole bitmap cache anyway.
		ArrayList<CircleProfile> profiles = getCachedProfiles();
		Logger.logDebug(LOG_TAG, "invalidateRestoredPhotos cachedProfiles.size="+profiles.size());
		for (CircleProfile profile : profiles) {
			// only clear managed profiles
			if (profile.getPidAsInt() > 1) {
				profile.setPhotoData(null);
				profile.setPhotoBitmap(null);
			    clearCacheForProfile(profile);
				Logger.logDebug(LOG_TAG, "invalidateRestoredPhotos cleared cached for pid="+profile.getPid());
			}
		}
		CacheMediator.getInstance().invalidatePhotoCache();
	}

	public void invalidateCategoryCache() {
		sCategoryCache.clear();
	}

	/**
	 * Resets the firmware version map to default values.
	 */
	public void invalidateFwVersionMapCache() {
		// These are fixed default values. invalidateFwVersionMapCache overwrites only these three
		// keys and leaves any other key in place.
		sFWVersionMapCache.put("updater_ver","0.0");
		sFWVersionMapCache.put("firmware_ver","2.0.9.4");
		sFWVersionMapCache.put("database_ver","1.10");
	}

	public HashMap<String, Bitmap> getBitmapCache() {
		if (bitmapCache == null) {
			bitmapCache = new HashMap<String, Bitmap>();
		}
		return bitmapCache;
	}

	public HashMap<Integer, View> getListViewCache() {
		if(listViewCache==null)
			listViewCache = new HashMap<Integer, View>();
		return listViewCache;
	}

	/**
	 * Cache a Bitmap for a pid.
	 */
	public Bitmap updatePhotoBitmapCache(String profilePid, Bitmap photo) {
		Logger.logDebug(LOG_TAG, "Caching Bitmap for pid: "
				+ profilePid + ", Bitmap=" + photo);
    	// HashMap.put returns the bitmap previously cached for the pid, or null. Passing a null
    	// photo keeps the key but maps it to null.
    	synchronized (photoCacheLock) {
    		return getBitmapCache().put(profilePid, photo);
    	}
	}

	/**
	 * Get a Bitmap from the cache for a pid.
	 */
	public Bitmap getCachedPhotoBitmap(String profilePid) {
		// Reads without taking photoCacheLock, unlike the writers.
		return getBitmapCache().get(profilePid);
	}

	public HashMap<String, String> getOUIDeviceMap() {
		if (sOUIMap == null) {
			sOUIMap = new HashMap<String, String>();
		}
		return sOUIMap;
	}

	public HashSet<String> getsOUIDeviceIds() {
		if (sOUIDeviceIds == null) {
			sOUIDeviceIds = new HashSet<String>();
		}
		return sOUIDeviceIds;
	}

	public void addOUIDevice(String ouiId, String oem) {
		if (ouiId == null || oem == null) {
			Logger.logWarn(LOG_TAG, "addOUIDevice invalid pair");
			return;
		}
		// The id and OEM are trimmed, and the id is uppercased with Locale.ENGLISH so that
		// locale-specific case rules cannot change the key. For example, " aabbcc " becomes
		// "AABBCC".
		String trimmedId = ouiId.trim();
		String trimmedOem = oem.trim();
		String key = trimmedId.toUpperCase(Locale.ENGLISH);
		getOUIDeviceMap().put(key, trimmedOem);
		getsOUIDeviceIds().add(key);
		Logger.logDebug(LOG_TAG, String.format("addOUIDevice {%s, %s}", key, trimmedOem));
	}

	public boolean isOUIDevice(String mac) {
		if (mac == null || mac.length() < 6) {
			return false;
		}
		// the OUI is the first six hex digits of the MAC address
		String stripped = mac.replace(":", "");
		// Colons are removed and the first six characters are uppercased. For example,
		// "aa:bb:cc:11:22:33" gives "AABBCC". Inputs shorter than 6 characters return false before
		// this point.
		String ouiId = (stripped.length() > 6 ? stripped.substring(0, 6) : stripped).toUpperCase(Locale.ENGLISH);
		String oem = getOUIDeviceMap().get(ouiId);
		Logger.logDebug(LOG_TAG, String.format("isOUIDevice oem for %s is %s", ouiId, oem));
		boolean contains = getsOUIDeviceIds().contains(ouiId);
		Logger.logDebug(LOG_TAG, String.format("isOUIDevice %s ? %b", ouiId, Boolean.valueOf(contains)));
		return contains;
	}

	public void clearOUICache() {
		getsOUIDeviceIds().clear();
		getOUIDeviceMap().clear();
	}
	
	public void clearCacheForProfile(CircleProfile profile) {
		if (profile == null) {
			Logger.logWarn(LOG_TAG,
					"Tried to clear cache for null profile");
			return;
		}
		final String key = profile.getPid();
		// Clear Bitmap cache for pid.
		getBitmapCache().remove(key);
		
		Logger.logDebug(LOG_TAG, "Cleared sRBDCache and sBitmapCache for pid " + key);
	}

	/**
	 * Add a category to cache, replacing any cached category with the same id.
	 * @param categoryInfo
	 */
	public void updateCategoryCache(CategoryInfo categoryInfo) {
		boolean replaced = false;

		int givenId = categoryInfo.getId();
		CategoryInfo cachedCategory = null;
		for (int i = 0; i < sCategoryCache.size(); ++i) {
			cachedCategory = sCategoryCache.get(i);
			if (cachedCategory == null) {
				Logger.logWarn(LOG_TAG, "null category info in cache");
				continue;
			}

			// The loop stops at the first cached entry with the same id, so cachedCategory holds
			// that entry when replaced is true.
			if (givenId == cachedCategory.getId()) {
				replaced = true;
				break;
			}
		}

		// Remove old copy of specified category in cache if present.
		if (replaced) {
			Logger
					.logDebug(LOG_TAG,
							"Replacing old cached category object: "
									+ cachedCategory.getId() + ", "
									+ cachedCategory.getName());
			// The old object is removed and the new one appended, so a replaced category moves to
			// the end of the list. For example, [1, 2, 3] updated with 1 becomes [2, 3, 1].
			sCategoryCache.remove(cachedCategory);
		}

		// Add new category to cache.
		Logger.logDebug(LOG_TAG, "Caching new category object: "
				+ categoryInfo.getId() + ", " + categoryInfo.getName());
		sCategoryCache.add(categoryInfo);
	}

	public void removeDeletedProfiles() {
		Logger.logDebug(LOG_TAG, "removeDeletedProfiles START sProfileCache.size="+sProfileCache.size());
		ArrayList<CircleProfile> keptProfiles = new ArrayList<CircleProfile>();
		int deletedCount = 0;
		int invalidCount = 0;
		for (CircleProfile checkDeleted : sProfileCache) {
			boolean remove = false;
			// A profile is dropped if it is marked deleted or has a null name; one that is both
			// adds to both counters.
			if(checkDeleted.isDeleted()) {
				remove = true;
				deletedCount++;
			}
			if (checkDeleted.getName()==null) {
				remove = true;
				invalidCount++;
			}
			if(!remove) {
				keptProfiles.add(checkDeleted);
			}
		}
		// The field now points at a new list, so a list obtained earlier from getCachedProfiles
		// keeps the removed profiles.
		sProfileCache = keptProfiles;
		Logger.logDebug(LOG_TAG, "removeDeletedProfiles END sProfileCache.size="+sProfileCache.size());
		Logger.logDebug(LOG_TAG, "removeDeletedProfiles deletedCount="+deletedCount+" invalidCount="+invalidCount);
	}

	/**
	 * Get the cached profile for a pid, creating and caching a new one if none exists.
	 * @param profilePid
	 */
	public CircleProfile getCachedProfile(String profilePid) {
		if(profilePid==null) {
			return null;
		}
		if(profilePid.equalsIgnoreCase(mLastDeletedPid)) {
			Logger.logDebugThrowable(LOG_TAG,"RECREATED DELETED PROFILE!",new Exception());
		}
		CircleProfile recreated = null;
		// Look for an existing copy of the profile in cache.
		for (CircleProfile cached : sProfileCache) {
			// Pids are compared case-sensitively here, while removeProfile compares ignoring case.
			if (profilePid.equals(cached.getPid())) {
				recreated = cached;
				break;
			}
		}
		// A missing pid creates and caches a new profile. Pids "0" and "1" get the names "Home"
		// and "Unmanaged"; any other new profile starts without a name.
		if(recreated==null) {
			recreated = new CircleProfile();
			recreated.setPid(profilePid);
			sProfileCache.add(recreated);
			if ("0".equals(profilePid)) {
				recreated.setName("Home");
			}
			else if ("1".equals(profilePid)) {
				recreated.setName("Unmanaged");
			}
		}
		return recreated;
	}

	/**
	 * Remove this device from cache.
	 * @param device
	 * @return true if remove succeeded
	 */
	public boolean removeDevice(Context context, DeviceInfo device) {
		boolean result = false;
		// ArrayList.remove(Object) matches through DeviceInfo.equals and removes only the first
		// match. The context parameter is unused.
		result |= sDeviceCache.remove(device);
		return result;
	}
	
	/**
	 * Update the Wifi signal strength for a MAC address.
	 * @param mac
	 * @param dBm Wifi signal strength, -NN dBm
	 * @return previous value if replaced
	 */
	public Integer updateWifiSignalStrengthCache(String mac, Integer dBm) {
		// HashMap.put returns the previous strength for that MAC, or null if there was none.
		return sWifiSignalStrengthCache.put(mac, dBm);
	}
	
	public Integer getCachedWifiSignalStrength(String mac) {
		Integer signalStrength = sWifiSignalStrengthCache.get(mac);
		if (signalStrength == null) {
			// On a miss the MAC is looked up again with its first and last characters removed. For
			// example, "<ab>" is retried as "ab". The MAC must be non-null and at least 2
			// characters long.
			String stripped = mac.substring(1, mac.length()-1);
			signalStrength = sWifiSignalStrengthCache.get(stripped);
		}

		Logger.logDebug(LOG_TAG, "getCachedWifiSignalStrength " + mac + "=" + signalStrength);
		return signalStrength;
	}

	public void invalidateWifiSignalStrengthCache() {
		if (sWifiSignalStrengthCache == null) {
			sWifiSignalStrengthCache = new HashMap<String, Integer>();
		} else {
			sWifiSignalStrengthCache.clear();
		}
	}

	public HashMap<String, Integer> getCachedWifiSignalStrengthMap() {
		return sWifiSignalStrengthCache;
	}

	/**
	 * Remove profile from cache.
	 * @param context
	 * @param pid
	 * @return true if profile was in cache and has been removed.
	 */
	public boolean removeProfile(Context context, String pid) {
		boolean result = false;
		if (pid == null) {
			Logger.logWarn(LOG_TAG,
					"Attempted to remove profile with null pid");
			return result;
		}
		// check cache
		for (CircleProfile cp : sProfileCache) {
			Logger.logDebug(LOG_TAG,"Loop through profile cache");
			// Removes the first profile whose pid matches ignoring case and records its pid in
			// mLastDeletedPid. Breaking right after the remove avoids going on iterating a list
			// that was just modified.
			if (pid.equalsIgnoreCase(cp.getPid())) {
				Logger.logDebug(LOG_TAG,"Removing profile=" + cp.getName());
				mLastDeletedPid = cp.getPid();
				result |= sProfileCache.remove(cp);
				break;
			}
		}
		// Remove from saved photo Bitmap caches.
		updatePhotoBitmapCache(pid, null);
		
		CircleProfile deletedProfile = CircleProfile
				.getEditableInstance(context);
		deletedProfile.setDeleted(true);
		CacheDatabase.deletePhoto(context, pid);
		return result;
	}

	public boolean removePauseTimer(String timerId) {
		// Uses the iterator's remove so that every timer whose id matches ignoring case can be
		// dropped while iterating.
		Iterator<PauseInfo> pauseTimers = getCachedPauseTimers().iterator();
		while(pauseTimers.hasNext()) {
			if(pauseTimers.next().getTimerId().equalsIgnoreCase(timerId)) {
				pauseTimers.remove();
			}
		}
		return false;
	}
	
	public OffTimeInfo getOffTimeByIdFromAdapterList(int id) {
        ArrayList<OffTimeInfo> avaliableInfos = getCachedAdapterOffTimeList();

        if (avaliableInfos == null || avaliableInfos.isEmpty()) {
            return null;
        }

        for (OffTimeInfo offTimesInfo : avaliableInfos) {
            if (offTimesInfo.getId() == id) {
                Logger.logDebug(LOG_TAG, "Found off time with id " + id);
                return offTimesInfo;
            }
        }

        Logger.logDebug(LOG_TAG, "Could not find off time with id " + id);
        return null;
	}

	public int getNextOffTimeId() {
		ArrayList<OffTimeInfo> avaliableInfos = getCachedAdapterOffTimeList();
		if (avaliableInfos == null || avaliableInfos.isEmpty()) {
			return 0;
		}
		// Starting from -1 makes a list with only negative ids yield 0. For example, ids [0, 3,
		// -123] give max 3 and return 4; an empty list returns 0 directly.
		int maxId = -1;
		for (OffTimeInfo offTimesInfo : avaliableInfos) {
			Logger.logDebug(LOG_TAG, "getNextOffTimeId name: " + offTimesInfo.getName() + ", id: "
					+ offTimesInfo.getId() + ", " + offTimesInfo.getIdString());
			int id = offTimesInfo.getId();
			if (id > maxId) {
				maxId = id;
			}
		}
		Logger.logDebug(LOG_TAG, "getNextOffTimeId Current max off time id " + maxId);
		maxId++;
		Logger.logDebug(LOG_TAG, "getNextOffTimeId final retval: " + maxId);
		return maxId;
	}

	/**
	 * Collects the off times of all profiles except the one being edited, merging
	 * equal off times and recording which profiles each one affects.
	 */
	public HashMap<Integer, OffTimeInfo> getOffTimesForOtherUsers(Context context) {
		HashMap<Integer, OffTimeInfo> offTimesByHash = new HashMap<Integer, OffTimeInfo>();
		CircleProfile editableProfile = CircleProfile.getEditableInstance(context);
		for (CircleProfile profile : sProfileCache) {
			// Profiles are compared by getPidAsInt, so the editable profile's own off times are
			// skipped.
			if (editableProfile.getPidAsInt() == profile.getPidAsInt()) {
				Logger.logDebug(LOG_TAG, "Skipping off times for current user");
				continue;
			}
			for (OffTimeInfo offTime : profile.getOffTimeList()) {
				// Off times are merged by hashCode alone. The first one seen with a given hash is
				// copied, given id -123 and stripped of affected profiles; every profile holding
				// an off time with that hash is then added to that copy.
				int hash = offTime.hashCode();
				OffTimeInfo shared;
				if (offTimesByHash.containsKey(hash)) {
					shared = offTimesByHash.get(hash);
				} else {
					shared = new OffTimeInfo(offTime);
					shared.setId(-123);
					offTimesByHash.put(hash, shared);
					shared.clearAffectedProfiles();
				}
				shared.addAffectedProfile(profile);
			}
		}
		return offTimesByHash;
	}
	
	public boolean checkOffTimeNameAvailableInAdapterList(OffTimeInfo offTimesInfo) {
        ArrayList<OffTimeInfo> avaliableInfos = getCachedAdapterOffTimeList();

        if (avaliableInfos == null || avaliableInfos.isEmpty()) {
            return true;
        }

		// If there's no off time info then it's available!
		if (offTimesInfo == null) {
			return true;
		}
		
		// Names are compared with surrounding whitespace and every space removed, ignoring case.
		// For example, "Bed Time" conflicts with "bedtime".
		String controlName = offTimesInfo.getName().trim().replace(" ", "");

        for (OffTimeInfo offTimesInfo2 : avaliableInfos) {
        	// Skip specialized off times.  It's ok to have duplicates for those
        	int id = offTimesInfo2.getId();
        	// Entries with these four ids are skipped, so duplicate names are allowed for them.
        	if (id == -234 || 
        		id == -123 ||
        		id == -345 ||
        		id == -678) {
        		continue;
        	}
            String name = offTimesInfo2.getName();
            if (name != null
                    && controlName.equalsIgnoreCase(name.trim().replace(" ",""))) {
            	//if we're editing, make sure we're not comparing off time to itself
            	if (offTimesInfo.getId() != offTimesInfo2.getId()) {
            		Logger.logDebug(LOG_TAG, "Found off time with name " + controlName);
            		return false;
            	}
            }
        }
        
        Logger.logDebug(LOG_TAG, "Could not find off time with name " + controlName);
        return true;
	}
	
	public int getOverlappingOffTimeIdFromAdapterList(OffTimeInfo off) {
		Logger.logDebug(LOG_TAG,"getOverlappingOffTimeIdFromAdapterList");

		if(off == null) {
			Logger.logDebug(LOG_TAG,"getOverlappingOffTimeIdFromAdapterList 0");
			return getNextOffTimeId();
		}

        ArrayList<OffTimeInfo> avaliableInfos = getCachedAdapterOffTimeList();

        for (OffTimeInfo offTimesInfo : avaliableInfos) {
        	// Skip specialized off times.  It's ok to have duplicates for those
        	int id = offTimesInfo.getId();
        	if (id == -234 || 
        		id == -123 ||
        		id == -345 ||
        		id == -678) {
        		continue;
        	}
        	//if we're editing, make sure we're not returning the same off-time
            if (off.intersects(offTimesInfo) && offTimesInfo.getId() != off.getId()) {
            	Logger.logDebug(LOG_TAG, "getOverlappingOffTimeIdFromAdapterList retval: " + offTimesInfo.getId());
            	return offTimesInfo.getId();
            }
        }
        return getNextOffTimeId();
	}
	
	
	public boolean addOrUpdateOffTimeToAdapterList(OffTimeInfo off) {
		// Note: Do not pass in null.
		Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList START addMe="+off);
		int addMeId = off.getId();
		Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList addMe id:"+addMeId);
		ArrayList<OffTimeInfo> curList = getCachedAdapterOffTimeList();
		
		for(OffTimeInfo oti : curList) {
			int cId = oti.getId();
			Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList START cId: "+cId);
		}

		boolean idxUpdated = false;
		boolean added = false;
		int updateCount = 0;
		// Every entry with the same id is overwritten through copy, so duplicate ids in the list
		// are all updated. The return value reports whether any update happened.
		for(OffTimeInfo oti : curList) {
			int cId = oti.getId();
			Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList cId: "+cId);
			if(cId==addMeId) {
				Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList updating off time "+cId);
				oti.copy(off);
				Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList oti="+oti);
				idxUpdated = true;
				updateCount++;
			}
		}
		
		
		// insert the off time if no existing entry was updated
		if (updateCount<=0) {
			Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList adding new off time");
			for (int i = 0; i < curList.size(); ++i) {
				OffTimeInfo otifound = curList.get(i);
				Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList idx: "+i+" offtimeInfo: "+otifound);
	            if (otifound.getId() < 0) {
	            	Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList idx: "+i+" offtimeInfo: "+otifound);
	            	Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList size before: "+curList.size());
	            	// This inserts into the field directly, which is the same list as curList
	            	// because getCachedAdapterOffTimeList returns the field.
	            	sAdapterOffTimesList.add(i, off);		// insert new off-time info ahead of any negative offtime id
	                added = true;
	            	Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList size after: "+curList.size());
	                break;
	            }
			}
			if (!added) {
				Logger.logDebug(LOG_TAG,"no existing offtimes for other users, adding to end of the list");
				Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList size before: "+curList.size());
				// Reached when the list has no negative id, including when it is empty; the new
				// entry is appended.
				curList.add(off);
				Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList size after: "+curList.size());
			}
		}
		for(OffTimeInfo oti : curList) {
			int cId = oti.getId();
			Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList END cId: "+cId);
		}
		Logger.logDebug(LOG_TAG,"addOrUpdateOffTimeToAdapterList END addMe="+off+" added? " + added);
		return idxUpdated;
	}

	public void removeOffTimeFromAdapterList(OffTimeInfo off) {
		ArrayList<OffTimeInfo> curList = getCachedAdapterOffTimeList();
		if (curList == null) {
			Logger.logWarn(LOG_TAG, "removeOffTimeFromAdapterList sAdapterOffTimesList NULL");
			return;
		}
		Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList size before removing=" + curList.size());
		Iterator<OffTimeInfo> iterator = curList.iterator();
		// Every entry with the same id is removed through the iterator. The off time passed in
		// must be non-null.
		int removeMeId = off.getId();
		Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList removeMeId: " + removeMeId);
		while (iterator.hasNext()) {
			int cId = iterator.next().getId();
			Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList cId: " + cId);
			if (cId == removeMeId) {
				Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList removing off time " + cId);
				iterator.remove();
			}
		}
		Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList size after removing=" + curList.size());
		for (OffTimeInfo oti : curList) {
			Logger.logDebug(LOG_TAG, "removeOffTimeFromAdapterList sAdapterOffTimesList after removing="
					+ oti.getName() + ", id: " + oti.getId());
		}
	}
	
	
	public void setCachedOffTimesList(ArrayList<OffTimeInfo> offTimeList) {
		sOffTimesList = offTimeList;
	}
	
	public void setCachedAdapterOffTimesList(ArrayList<OffTimeInfo> offTimeList) {
		sAdapterOffTimesList = offTimeList;
	}

	public void setCachedTimeLimitRewardsMap(HashMap<String, ArrayList<TimeLimitRewardInfo>> rewardsInfo) {
		sTimeLimitRewardsMapCache = rewardsInfo;
	}

	public void setCachedOffTimeRewardsMap(HashMap<Integer, ArrayList<OffTimeRewardInfo>> rewardsInfo) {
		sOffTimeRewardsMapCache = rewardsInfo;
	}

	public void setCachedPasscode(String passcode) {
		sPasscode = passcode;
	}
	
	public String getCachedPasscode() {
		return sPasscode;
	}

	public void setApiWarning(String apiWarning) {
		Logger.logDebug(LOG_TAG, "setApiWarning:"+apiWarning);
		sApiWarning = apiWarning;
	}

	public String getApiWarning() {
		// A null warning is replaced with "", so callers such as apiIncompatibilityExists can call
		// string methods on the result without a null check.
		if (sApiWarning == null) {
			sApiWarning = "";
		}
		return sApiWarning;
	}

	/**
	 * Whether the cached API warning reports an API incompatibility.
	 */
	public boolean apiIncompatibilityExists() {
		boolean isIncompatible = getApiWarning().equalsIgnoreCase("api incompatibility detected");
		Logger.logDebug(LOG_TAG,"apiIncompatibilityExists: " + isIncompatible);
		return isIncompatible;
	}

	public void setCachedPauseTimers(ArrayList<PauseInfo> pauseTimers) {
		sPauseTimersCache = pauseTimers;
	}
	
	public void restorePhotos() {
		Logger.logDebug(LOG_TAG,"restorePhotos creating bitmaps from serialized byte blobs ");
		Bitmap restored = null;
		for (CircleProfile profile : sProfileCache) {
			if(profile.getPid()==null) {
				Logger.logDebug(LOG_TAG,"restorePhotos not creating bitmap - null pid");
				continue;
			}
			// Profiles with a null pid are skipped, and so is every profile when the application
			// context is null, since building the bitmap needs it.
			if(CircleHomeApplication.context==null) {
				Logger.logDebug(LOG_TAG,"restorePhotos not creating bitmap, null context");
				continue;
			}
			// With photo data present, the profile builds its bitmap from the bytes; without it,
			// the profile's bitmap is cleared.
			if (profile.getPhotoData() != null) {
				BitmapFactory.decodeByteArray(
						profile.getPhotoData(), 0, profile.getPhotoData().length);
				profile.setBitmapFromPhotoData(CircleHomeApplication.context, profile.getPhotoData());
				
			} else {
				profile.setPhotoBitmap(null);
			}
			// If the profile has no bitmap, the one already cached for its pid is kept. The chosen
			// bitmap, possibly null, is then written back to the bitmap cache.
			if (profile.getPhotoBitmap() != null) {
				restored = profile.getPhotoBitmap();
			} else {
				restored = CacheMediator.getInstance().getCachedPhotoBitmap(profile.getPid());
			}
			Logger.logDebug(LOG_TAG,"restorePhotos "+restored);
			CacheMediator.getInstance().updatePhotoBitmapCache(profile.getPid(), restored);
		}
	}

	public void updateDeviceToRestore(DeviceInfo restoredDevice, Context context) {
		// only save the cache to the file when the device changes
		if(mDeviceToRestore!=null&&mDeviceToRestore.getUid()!=null&&restoredDevice!=null) {
			if(mDeviceToRestore.getUid().equalsIgnoreCase(restoredDevice.getUid())) {
				Logger.logDebug(LOG_TAG,"getDeviceToRestore not saving cache - same device");
				return;
			}
		}
        saveInstanceToFile(context);
		mDeviceToRestore = restoredDevice;
	}

	public void updateProfileToRestore(CircleProfile restoredProfile, Context context) {
		// only save the cache to the file when the profile changes
		if(mProfileToRestore!=null&&mProfileToRestore.getPid()!=null&&restoredProfile!=null) {
			if(mProfileToRestore.getPid().equalsIgnoreCase(restoredProfile.getPid())) {
				Logger.logDebug(LOG_TAG,"updateProfileToRestore not saving cache - same profile");
				return;
			}
		}
        saveInstanceToFile(context);
		mProfileToRestore = restoredProfile;
	}

	public CircleProfile getDeviceOwner(DeviceInfo device) {
		// The default owner is the profile with pid "1", which getCachedProfile creates and caches
		// if it is missing. A null device or null uid returns that default.
		CircleProfile deviceOwner = getCachedProfile("1");
		boolean found = false;
		ArrayList<CircleProfile> cps = getCachedProfiles();
		if(device==null) {
			Logger.logWarn(LOG_TAG, "getDeviceOwner null device");
			return deviceOwner;
		}
		String uid = device.getUid();
		if(uid==null) {
			Logger.logWarn(LOG_TAG, "getDeviceOwner Device has null UID");
			return deviceOwner;
		}
		// Profiles are scanned in list order, and the first profile with a device whose uid
		// matches ignoring case wins. Passing profile "1" during the scan also resets the fallback
		// to that cached object.
		for(CircleProfile cp : cps) {
			if("1".equals(cp.getPid())) {
				deviceOwner = cp;
			}
			ArrayList<DeviceInfo> dis = cp.getDeviceList();
			if(dis == null) {
				continue;
			}
			for(DeviceInfo di:dis) {
				if(di!=null&&uid.equalsIgnoreCase(di.getUid())) {
					deviceOwner = cp;
					found = true;
					break;
				}
			}
			if(found) {
				break;
			}
		}
		return deviceOwner;
	}

	/**
	 * These fields are not transient, so the restore targets and the last exception are serialized
	 * with the caches.
	 */
	private DeviceInfo mDeviceToRestore;

	private CircleProfile mProfileToRestore;

	private Throwable mLastException;

	public CircleProfile getProfileToRestore() {
		return mProfileToRestore;
	}

	public boolean isValid() {
		// The cache counts as valid when a managed profile exists, or else when the admin account
		// info reports itself valid.
		boolean valid = profileCreated();
		if (!valid && sAdminAccountInfo != null && sAdminAccountInfo.isValid()) {
			valid = true;
		}
		return valid;
	}

    /**
     * Returns true as soon as a profile has a pid of 2 or more and a non-null name. Home ("0") and
     * Unmanaged ("1") profiles do not count.
     */
    public boolean profileCreated() {
    	boolean retval = false;
    	ArrayList<CircleProfile> profiles = getCachedProfiles();
    	if (profiles != null) {
	    	if(profiles!=null && profiles.size() > 0) {
	    		for (int i = 0; i < profiles.size(); i++) {
	    			CircleProfile tempCp = profiles.get(i);
	    			if(tempCp.getPidAsInt() >= 2 &&
	    					tempCp.getName() != null) {
	    				retval = true;
	    			} else {
	    				retval = false;
	    			}
	    			if (retval) {
	    				break;
	    			}
	        	}
	    	}
    	}
    	return retval;
    }

	public boolean profileNameIsTaken(String profileName) {
		return profileNameIsTaken(profileName,null);
	}

	/**
	 * A null name counts as taken. Names are trimmed and compared ignoring case, and when
	 * pidToIgnore is given the profile with that pid is excluded, so renaming a profile to its own
	 * name is allowed.
	 */
	public boolean profileNameIsTaken(String profileName, String pidToIgnore) {
		if(profileName==null) {
			return true;
		}
		
		boolean isEditing = (pidToIgnore!=null)?true:false;
		profileName = profileName.trim();
		ArrayList<CircleProfile> cps = getCachedProfiles();
		for(CircleProfile cp : cps) {
			if(cp.getName().trim().equalsIgnoreCase(profileName)) {
				if(isEditing) {
					if(!pidToIgnore.equalsIgnoreCase(cp.getPid())) {
						Logger.logDebug(LOG_TAG, "profileNameIsTaken true from edit of different profile");
						return true;
					}
					else {
						Logger.logDebug(LOG_TAG, "profileNameIsTaken name of profile being edited");
					}
				}
				else {
					Logger.logDebug(LOG_TAG, "profileNameIsTaken add profile dup name");
					return true;
				}
				
			}
		}
		return false;
	}
	
	public void removeProfileCacheWithPid(String pid) {
		ArrayList<CircleProfile> cachedProfiles = getCachedProfiles();
	    // Removes matching profiles by index with exact pid equality, then does the same for the
	    // created-pid list.
	    for (int i = 0; i < cachedProfiles.size(); i++) {
	    	if (cachedProfiles.get(i).getPid().equals(pid)) {
	    		cachedProfiles.remove(i);
	    	}
	    }
	    
	    ArrayList<String> createdPidsCache = getCreatedProfilePids();
	    for (int i = 0; i < createdPidsCache.size(); i++) {
	    	if (createdPidsCache.get(i).equals(pid)) {
	    		createdPidsCache.remove(i);
	    	}
	    }
	}
	
	public DeviceInfo getDeviceToRestore() {
		return mDeviceToRestore;
	}
}
