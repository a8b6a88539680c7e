/*
 * Holds process-wide state for the app and sets it up once at launch. onCreate runs the startup
 * sequence in a fixed order: trusted hostnames and the notification channel, the saved default
 * hostname verifier, the static application context, the crash handler, broadcast receivers,
 * billing, icon and timezone tables, Intercom, router models when no token is stored, picker
 * labels, and finally a local receiver for async updates. Other code reads the static fields
 * (context, cacheMediator, timeZoneId, hostnameVerifier) through this class, so helpers such as
 * awaitCircleHome, which use the static context, expect onCreate to have run first. restoreCache
 * reloads the serialized cache from a file and reinstates the editable profile and device.
 * serializeToBase64 turns any Serializable into Base64 text.
 */
package com.telleria.circlehome.ui;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.logic.BootReceiver;
import com.telleria.circlehome.logic.CircleHomeFBIIDService;
import com.telleria.circlehome.logic.ConnectivityReceiver;
import com.telleria.circlehome.logic.CrashHandler;
import com.telleria.circlehome.logic.IntercomEventLogger;
import com.telleria.circlehome.logic.StartupReceiver;
import com.telleria.circlehome.model.AbsSerializable;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.model.TutorialManager;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.net.RouterUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import premium.billing.PremiumBilling;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.support.AppIdentity;
import app.support.CrashReporter;
import app.support.Logger;
import app.support.PosixZoneTable;

import io.intercom.android.sdk.Intercom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class CircleHomeApplication extends Application {

	private static final String logTag = CircleHomeApplication.class.getCanonicalName();

	// Static access to the application context for code paths that have no Context of their own.
	public static Context context = null;

	/**
	 * Starts as an empty mediator. restoreCache replaces it with the persisted one only when that
	 * one reports itself valid.
	 */
	public static CacheMediator cacheMediator = new CacheMediator();
	public static TutorialManager circleStatus = new TutorialManager();	
	/**
	 * Read once when the class loads and never reassigned here, so later changes to the device's
	 * default zone are not reflected. onCreate derives timeZoneId from it.
	 */
	public static TimeZone timeZone = TimeZone.getDefault();
	// POSIX timezone string for the current default timezone.
	public static String timeZoneId = null;
	/**
	 * Null until onCreate stores the platform default, so getHostnameVerifier returns null if it
	 * is called before startup.
	 */
	private static HostnameVerifier hostnameVerifier = null;

	public static boolean initialized = false;
	// Set while a newly joined admin has not yet opened a filter screen.
	public static boolean sNewAdmin = false;
	/** Reading the phone number needs READ_PHONE_STATE granted at run time from Android 6. */
	public static boolean requiresPhonePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

	/** Loads the home Circle's data (profiles, status) and reports to the callback when it is in. */
	public static void awaitCircleHome(com.telleria.circlehome.logic.RetryableCommand callback) {
		com.telleria.circlehome.net.CircleMediator.queryAll(context, callback);
	}

	/**
	 * Single static instances, so the unregister calls in registerReceivers refer to the same
	 * objects that were registered earlier.
	 */
	private static BroadcastReceiver connectivityReceiver = new ConnectivityReceiver();

	private static BroadcastReceiver bootReceiver = new BootReceiver();

	/**
	 * Returns Locale.toString form, for example "en_US" or "de_DE", and falls back to "en_US" when
	 * the configuration has no locale.
	 */
	public static String getLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if(locale == null) {
			Logger.logWarn(logTag, "getLocale locale null, return default fw");
			return "en_US";
		}
		String retval = locale.toString();
		Logger.logDebug(logTag, "getLocale retval: " + retval);
		return retval;
	}

	public static void initIntercom(Application app) {
		// Any exception from the SDK is logged and swallowed, so a failed Intercom setup never
		// aborts application startup.
		try {
			Intercom.initialize(app, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
		} catch(Exception e) {
			Logger.logDebug(logTag, "Intercom.initialize exception " + e.getMessage());
		}
	}

	public static void initConstants(Context context) {
		// Passes the range 0 to 49 to the time-limit label generator.
		Constants.timeLimitLabels = CircleUiUtils.generateTimeLimitPickerValues(context, 0, 49);
		// Regenerated with the length of the array already in Constants, so that array must be
		// non-null and correctly sized before this runs.
		Constants.rewardLabelsShort =
				CircleUiUtils.generateRewardPickerValues(context, 0, Constants.rewardLabelsShort.length);
	}

	/**
	 * Called only from the success listener in requestPushToken; it hands the new token to
	 * CircleHomeFBIIDService.
	 */
	private static void registerForPushNotifications(Context context, InstanceIdResult result) {
		String token = result.getToken();

		Logger.logDebug(logTag, "registerForPushNotifications token=" + token);

		CircleHomeFBIIDService.updatePushToken(context,token);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.initTrustedHostnames();
		CircleHomeApplication.this.createGeneralNotificationChannel();

		// Captures the platform's default verifier at startup so getHostnameVerifier can hand it
		// out later.
		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		Context appContext = this.getApplicationContext();
		NetworkUtils.alwaysPreferWifiNetwork(appContext, false);

		// Must be set before registerReceivers and registerForAsyncUpdates, which use the static
		// context.
		context = getApplicationContext();

		// Obtain the FirebaseAnalytics instance.
		FirebaseAnalytics.getInstance(this.getApplicationContext());

		// Must run early so crashes in the remaining startup steps already reach CrashHandler.
		installCrashHandler();

		registerReceivers(context, true);

		PremiumBilling.initBillingClient(appContext);
		PlatformIconMap.initIcons(appContext);
		// The table has to be populated before posixFor is asked to map the current zone id on the
		// next line.
		PosixZoneTable.populate();
		timeZoneId = PosixZoneTable.posixFor(timeZone.getID());
		Logger.logDebug(logTag, "onCreate() Current timezone id=" + timeZone.getID() + ", tzstring=" + timeZoneId);

		IntercomEventLogger.setRegistered(false);

		initIntercom(this);

		// Router models are initialized only when no token is stored, meaning the token is null or
		// only whitespace.
		String token = AppIdentity.getToken(context);
		if (token == null || token.trim().isEmpty()) {
			RouterUtils.initSupportedRouterModels();
		}
		initConstants(appContext); 

		// Listen for async update events that may arrive before any Activity or Fragment consumes them.
		registerForAsyncUpdates();
	}

	private void createGeneralNotificationChannel() {
		// Notification channels exist only from Android 8 (API 26), so on older versions nothing
		// is created.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getPackageName();
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// The channel id must never change.
			NotificationChannel channel = new NotificationChannel(
					"com.telleria.notification.general", name, importance);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void installCrashHandler() {
		// Keeps the previous default handler and passes it to CrashHandler, which wraps it instead
		// of discarding it.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(uncaughtExceptionHandler, getApplicationContext()));		
	}

	private void registerForAsyncUpdates() {
		Logger.logDebug(logTag, "registerForAsyncUpdates");
		StartupReceiver receiver = new StartupReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telleria.circlehome.ACTION_ASYNCUPDATE_READY");		
		// Registered with LocalBroadcastManager, so it only receives this action when it is sent
		// through the same in-process manager, not through Context.sendBroadcast.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);					
	}

	public static void requestPushToken(Context context) {
		// Asynchronous: the token is registered only on success, and no failure listener is
		// attached, so a failed request does nothing.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
				result -> registerForPushNotifications(context, result));
	}

	public static void registerReceivers(Context context, boolean register) {
		// Runtime registration is done only on Android 8 and later; on older versions this method
		// does nothing at all.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.logDebug(logTag, "registerReceivers " + register);	
			// Unregister first so the receivers are not registered twice.
			try {
				context.unregisterReceiver(connectivityReceiver);
				context.unregisterReceiver(bootReceiver);
			} catch(IllegalArgumentException e) {
				Logger.logDebug(logTag, "registerRecevivers: not registered");
			}
			// With register false, the call only removes the receivers.
			if(register) {
				IntentFilter connectivityIntentFilter = new IntentFilter();
				connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(connectivityReceiver, connectivityIntentFilter);
				Logger.logDebug(logTag, "registerReceivers: ConnectivityReceiver registered");

				IntentFilter bootIntentFilter = new IntentFilter();
				bootIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
				context.registerReceiver(bootReceiver, bootIntentFilter);
				Logger.logDebug(logTag, "registerReceivers: BootReceiver registered");
			}
		}
	}

	public static void restoreCache(Context context) {
		if((cacheMediator != null) && (cacheMediator.isValid())) {
			Logger.logDebug(logTag, "restoreCache skipping, cache is valid");
		}
		// Deserializes the cache saved in "circle_cache.bin". A null result or an invalid cache
		// leaves the current static mediator in place.
		CacheMediator persistedCacheMediator = 
				(CacheMediator) AbsSerializable
				.restoreInstanceFromFile(context, "circle_cache.bin");
		if(persistedCacheMediator != null && persistedCacheMediator.isValid()) {
			Logger.logDebug(logTag, "restoreCache Cache restored");
			cacheMediator = persistedCacheMediator;
			// Photos are restored and deleted profiles are dropped before the singleton profile
			// and device are looked up, so those lookups see the cleaned cache.
			cacheMediator.restorePhotos();
			cacheMediator.removeDeletedProfiles();
			CircleProfile activeProfile = cacheMediator.getProfileToRestore();
			DeviceInfo activeDevice = cacheMediator.getDeviceToRestore();
			if(activeProfile != null) {
				Logger.logDebug(logTag, "Trying to lookup profile=" +
						activeProfile + " w/pid=" +
						activeProfile.getPid() + " w/name=" + activeProfile.getName() +
						", dev=" + activeDevice);

				if(!activeProfile.isDeleted()) {
					// Swaps the stored singleton for the cache's own entry with the same pid, so
					// the editable instance is the object held in the cache. The result is null if
					// that pid is no longer cached.
					activeProfile = cacheMediator.getCachedProfile(activeProfile.getPid());
				} else {
					Logger.logDebug(logTag, "restoreCache: not restoring deleted singleton profile");
				}
			}
			if(activeDevice != null) {
				if(!activeDevice.isRemoved()) {
					// Same re-lookup for the device, matched by uid.
					activeDevice = cacheMediator.getCachedDevice(activeDevice.getUid());
				} else {
					Logger.logDebug(logTag, "restoreCache: not restoring deleted singleton device");
				}
			}
			if(activeProfile != null) {
				Logger.logDebug(logTag, "Restoring editable profile=" + activeProfile.getName());
				// Sync commands are rebuilt when they come back null after deserialization.
				if(activeProfile.getSyncCommands() == null) {
					activeProfile.restoreSyncCommands();
				}
				CircleProfile.setEditableInstance(activeProfile, context);
			}
			if(activeDevice != null) {
				Logger.logDebug(logTag, "Restoring editable device=" + activeDevice.getDisplayName());
				DeviceInfo.setEditableInstance(activeDevice, context);
			}
		} else {
			Logger.logDebug(logTag, "restoreCache Cache not restored - invalid");
		}	
	}

	public static File getBackupFile() {
		// Points to "backup.circle" in the root of external storage.
		File directory = new File(Environment.getExternalStorageDirectory() + "/");
		return new File(directory, "backup.circle");
	}

	public static HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public static void setCrashlyticsKeys(Context applicationContext) {
		// Uses CacheMediator.getInstance, not the static cacheMediator field. The cached overall
		// status must be non-null, because getFWVersion is called on it unconditionally.
		CacheMediator cacheMediator = CacheMediator.getInstance();
		OverallCircleStatus overallCircleStatus = cacheMediator.getCachedOverallStatus();
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

		String userId = AppIdentity.getAppId(applicationContext);
		crashlytics.setUserId(userId);
		String circleHotspot = CacheDatabase.getValue(applicationContext, "circleHotspot");
		if(circleHotspot != null) {
			crashlytics.setCustomKey("circleHotspot", circleHotspot);
		}
		String circleDeviceId = CacheDatabase.getDeviceId(applicationContext);
		if(circleDeviceId != null) {
			// When a Circle device id is stored, it replaces the app id set above as the
			// Crashlytics user id.
			crashlytics.setUserId(circleDeviceId);
		}
		crashlytics.setCustomKey("circle_device_id", circleDeviceId);
		crashlytics.setCustomKey("circle_firmware_version", overallCircleStatus.getFWVersion());

		String circleHCVersion = CacheDatabase.getValue(applicationContext, "hwVersion");
		if(circleHCVersion == null) {
			// Falls back to "Circle v1" when no hardware version is stored.
			circleHCVersion = "Circle v1";
		}
		crashlytics.setCustomKey("circle_hardware_version", circleHCVersion);
	}

	/**
	 * Encodes with Java serialization and then Base64 using the DEFAULT flag, which adds line
	 * breaks. For example, 30 serialized bytes become 40 Base64 characters plus a line break.
	 * Returns null on IOException, which includes NotSerializableException for an object graph
	 * that cannot be serialized.
	 */
	public static String serializeToBase64(Serializable serializableObject) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String b64String = null;
		try {
			Logger.logDebug(logTag, "tryToSerialize obj class=" + serializableObject.getClass().getCanonicalName());
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(serializableObject);
			byte[] objBytes = baos.toByteArray();
			baos.close();
			ByteArrayOutputStream baosEnc = new ByteArrayOutputStream();
			Base64OutputStream base64Stream = new Base64OutputStream(baosEnc, Base64.DEFAULT);
			base64Stream.write(objBytes);
			base64Stream.close();
			baosEnc.close();
			// The bytes are read only after base64Stream is closed, because closing flushes the
			// final partial group and its padding.
			objBytes = baosEnc.toByteArray();
			// Base64 output is ASCII, so decoding it with the platform default charset keeps the
			// text intact.
			b64String = new String(objBytes);
		} catch (IOException e) {
			Logger.logWarnThrowable(logTag, serializableObject.getClass().getCanonicalName() +
					" IOException Error serializing object!", e);
			return null;
		}
		if(b64String.length() > 0) {
			Logger.logDebug(logTag, serializableObject.getClass().getCanonicalName() +
					" Created base 64 string encoding of cache len=" + b64String.length());
		} else {
			Logger.logDebug(logTag, serializableObject.getClass().getCanonicalName() +
					" Could not create valid base 64 encoding of obj. " + b64String);
		}
		return b64String;
	}

	@Override
	public void onLowMemory() {
		Logger.logDebug(logTag, "onLowMemory");
		super.onLowMemory();
		// Low-memory handling is passed on to CrashReporter.handleLowMemory.
		CrashReporter.handleLowMemory(getApplicationContext());
	}

	@Override
	public void onTrimMemory(int level) {
		Logger.logDebug(logTag, "onTrimMemory");
		// The trim level is only passed to the superclass. Nothing here reacts to it.
		super.onTrimMemory(level);		
	}

}
