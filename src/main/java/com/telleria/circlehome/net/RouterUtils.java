/*
 * Keeps a static table of supported router models, built first from bundled asset JSON and later
 * merged with a downloaded copy, and answers model, app-version and SOAP-version support questions
 * from that table. It also wraps the router and licensing HTTP calls: raw status and settings
 * pages from the local router, devid and subscription queries built through CommandFactory, and
 * two blocking multipart POSTs to a license server, signed with an HMAC, that register a hardware
 * serial or a play subscription token. Results always come back through RetryableCommand
 * callbacks. The registrations chain as register → queryDevId → a callback class → a post on a
 * pool thread. Shared state is routerMap, fetchTask and several CacheDatabase keys.
 */
package com.telleria.circlehome.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.telleria.circlehome.logic.CircleConfig;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valtetra.RouterModel;
import app.support.CrashReporter;
import app.support.Logger;

public class RouterUtils {

    /**
     * Also used by FetchServerListTask and the two query callback classes in this package.
     */
    static final String LOG_TAG = RouterUtils.class.getName();
	/**
	 * Router models keyed by model name, each with the app and SOAP version ranges it supports.
	 */
	private static HashMap<String, RouterModel> routerMap = null;
	
    /**
     * Stores "premium" when premiumSub is true and "basic" otherwise, under the uxType cache key.
     */
    public static void setUxType(Context context, boolean premiumSub) {
        String uxType = premiumSub ? "premium" : "basic";
        CacheDatabase.storeValue(context, "uxType", uxType);
    }

    /**
     * True only when a router model is cached, the cached subscription is not exactly "premium",
     * and a serial passes Validation.isNotNa. For example, subscription "basic" with a serial on a
     * router gives true, while a missing subscription also counts as not subscribed.
     */
    public static boolean shouldRegisterSerial(Context context) {

        Logger.logDebug(LOG_TAG, "shouldRegisterSerial");
        String subType = CacheDatabase.getValue(context, "subscription");
        String serial = CacheDatabase.getValue(context, "hwSerial");
        boolean isSubscribed = "premium".equals(subType);
        boolean hasSerial = Validation.isNotNa(serial);
        boolean isRouter = isOnRouter(context);

        Logger.logDebug(LOG_TAG, "shouldRegisterSerial: isRouter: " + isRouter);
        Logger.logDebug(LOG_TAG, "shouldRegisterSerial: serial: " + serial);
        Logger.logDebug(LOG_TAG, "shouldRegisterSerial: sub type: " + subType);

        // A premium subscriber never registers a serial, whatever the other two checks say.
        return isRouter && !isSubscribed && hasSerial;
    }

	/**
	 * Sends the passcode through a Circle command and caches it under licensePasscode only after
	 * the response reports success; the success callback always carries the string "true".
	 */
	public static void storePasscode(final Context context, final RetryableCommand resListener, final String passcode) {
        Logger.logDebug(LOG_TAG, "storePasscode");
		final NameValuePair[] params = new NameValuePair[]{
				new NameValuePair("passcode", passcode, true)
		};
        final HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/LICENSE/store", params);

        command.execute(new HttpCommand.JsonResponseHandler() {
            public void handleResponse(JSONObject response) {
                // A non-success JSON reply reports the parsed error, and nothing is cached.
                if (!ResponseParser.isSuccessResponse(response)) {
                    // Return error info to listener
                    resListener.onFailure(ResponseParser.parseError(response));
                    return;
                }
                // Once this value is cached, checkSubscription returns early on every later call.
                CacheDatabase.storeValue(context, "licensePasscode", passcode);
                resListener.onSuccess("true");
            }
            public void handleException(Exception e) {
                Logger.logDebugThrowable(LOG_TAG, "store license passcode response exception: ", e);
                resListener.onFailure(e.getMessage());
            }
        });
    }
	
	/**
	 * Merges updateMap into targetMap in place and returns the same targetMap object; both maps
	 * must be non-null. Entries whose value is null are skipped with a warning.
	 */
	public static HashMap<String,RouterModel> updateRouterMap(HashMap<String, RouterModel> targetMap, HashMap<String, RouterModel> updateMap) {
		
		Logger.logDebug(LOG_TAG, "targetMap map: "+targetMap);
		Logger.logDebug(LOG_TAG, "updateMap map: "+updateMap);
		
		// merge any entries from the updateMap map to the targetMap map
		for (String key : updateMap.keySet()) {
			RouterModel value2 = updateMap.get(key);
			if (value2==null) {
				Logger.logWarn(LOG_TAG, "updateRouterMap no value for "+key);
			} else {
				// Merges by model name only; the existing entry keeps its own object and fields,
				// and only its range table grows.
				RouterModel value1 = targetMap.get(key);
				if (value1!=null) {
					Logger.logDebug(LOG_TAG, "updateRouterMap existing map entry for "+key+" with "+value2.getAppSupportTable());
					// Example: if target has model X with range A and the update has X with range
					// B, target's X now holds both A and B in the same object.
					value1.getAppSupportTable().addRanges(value2.getAppSupportTable());
				} else {
					Logger.logDebug(LOG_TAG, "updateRouterMap new map entry for "+key);
					// The update's RouterModel object itself goes into the target, so after this
					// call both maps refer to the same instance.
					targetMap.put(key, value2);
				}
			}
		}
		
		Logger.logDebug(LOG_TAG, "targetMap map end: "+targetMap);
		Logger.logDebug(LOG_TAG, "updateMap map end: "+updateMap);
		
		return targetMap;
	}
	
	/**
	 * Takes the combined string built by FetchServerListTask and merges its models into routerMap.
	 * Blank input, or input without the separator, returns without touching the map, and any
	 * tokens after the second are ignored.
	 */
	public static void updateSupportedRouterModels(final String jsonUpdate) {
		
		if (!Validation.isNotBlank(jsonUpdate)) {
			Logger.logWarn(LOG_TAG, "updateSupportedRouterModels invalid jsonUpdate");
			return;
		}
		
		// String.split drops trailing empty tokens, so a payload that ends right after the
		// separator gives one token and is rejected just below.
		String[] jsonTokens = jsonUpdate.split("============");
		if (jsonTokens.length<2) {
			Logger.logWarn(LOG_TAG, "updateSupportedRouterModels can't parse tokens");
			return;
		}
		String routerJson = jsonTokens[0];
		String compatJson = jsonTokens[1];
		
		// Ensures routerMap is non-null before the merge and the log line below, so downloaded
		// ranges are added to the bundled ones rather than replacing them.
		initLocalMap();
		
		// A JSON error yields an empty map here, which makes the merge a no-op.
		HashMap<String, RouterModel> updateMap = parseRouterJson(routerJson, compatJson);
		Logger.logDebug(LOG_TAG, "sRouterMap: "+routerMap.toString());
		Logger.logDebug(LOG_TAG, "updateMap: "+updateMap.toString());

		updateRouterMap(routerMap,updateMap);
	}
	
	/**
	 * Uploads a cached play subscription token to the license server once, then saves the returned
	 * passcode through storePasscode. It does nothing when a passcode is already cached or when no
	 * token is cached.
	 */
	public static void checkSubscription(final Context context) {
		
		String playToken = CacheDatabase.getValue(context, "premiumOrderToken");
		String passcode = CacheDatabase.getValue(context, "licensePasscode");
		
		// The passcode is checked first, so once storePasscode has succeeded, later calls never
		// register the token again.
		if (passcode!=null) {
			Logger.logDebug(LOG_TAG, "checkSubscription already uploaded play token");
			return;
		}
		if (playToken==null) {
			Logger.logDebug(LOG_TAG, "checkSubscription google account not subscribed");
			return;
		}
		
		// The success result here is the passcode from postPremiumPlayToken, which is passed as
		// the third argument of storePasscode.
		RouterUtils.registerPremiumPlayToken(context, new RetryableCommand() {

			@Override
			public void onFailure(String errorMsg) {
				Logger.logDebug(LOG_TAG, "registerPremiumPlayToken error "+errorMsg);
			}

			@Override
			public void onSuccess(String result) {
				Logger.logDebug(LOG_TAG, "registerPremiumPlayToken success");
				storePasscode(context, new RetryableCommand() {

					@Override
					public void onFailure(String errorMsg) {
						Logger.logDebug(LOG_TAG, "storePasscode onFailure "+errorMsg);
						// Storing the passcode failed; clear it so we know to try again.
						CacheDatabase.deleteValue(context, "licensePasscode");
					}

					@Override
					public void onSuccess(String result) {
						Logger.logDebug(LOG_TAG, "storePasscode onSuccess "+result);
					}
				}, result);
			}});
	}

	/**
	 * The single fetch that may be in progress: set by fetchSupportedRouterList and cleared to
	 * null by FetchServerListTask in onPostExecute and onCancelled.
	 */
	static FragmentAsyncTask fetchTask = null;
	
	/**
	 * Synchronized so that two callers cannot both find no running task and each start one. A
	 * second caller gets an immediate failure instead of joining the running download, so its
	 * listener never sees that download's result.
	 */
	public static synchronized void fetchSupportedRouterList(final RetryableCommand resListener) {
    	
		Logger.logDebug(LOG_TAG, "fetchSupportedRouterList");
		
		if (fetchTask != null && fetchTask.isRunning()) {
			Logger.logDebug(LOG_TAG,"sFetchServerListTask already running");
            resListener.onFailure("sFetchServerListTask already running");
			return;
		}

		fetchTask = new FetchServerListTask(resListener);
		Logger.logDebug(LOG_TAG, "Queueing fetchServerListTask");
		// Runs on HttpCommand's pool rather than the default serial executor, alongside the other
		// network work in this package.
		fetchTask.executeOnExecutor(HttpCommand.THREAD_POOL_EXECUTOR);
		Logger.logDebug(LOG_TAG, "Queued fetchServerListTask");
    }

	/**
	 * Reads the DHCP gateway of the current Wi-Fi connection; DhcpInfo keeps it as an int in
	 * little-endian byte order, which Formatter.formatIpAddress turns into dotted form, for
	 * example 0x0101A8C0 becomes 192.168.1.1.
	 */
	public static String getGatewayIp(Context context) {
		DhcpInfo dhcp = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        int ip = dhcp.gateway;
        return Formatter.formatIpAddress(ip);
	}
	
	// Parse the bundled json data if we need it
	private static void initLocalMap() {
		
		// Only the first call parses. Every later call reuses routerMap, even when it is the empty
		// fallback map from a failed load, so a failed load is never retried here.
		if (routerMap!=null) {
			return;
		}
		
		// Relies on CircleHomeApplication.context having been set before the first support check.
		final AssetManager am = CircleHomeApplication.context.getAssets();
		try {
			// The bundled assets carry the same names as the two downloaded files, so the two
			// sources are parsed the same way.
			InputStream input = am.open("circle-routers.json");
			String routerJson = CrashReporter.readStream(input);
			input = am.open("circle-router-app-versions-android.json");
			String compatJson = CrashReporter.readStream(input);
			Logger.logDebug(LOG_TAG, "initLocalMap router json: "+routerJson);
			Logger.logDebug(LOG_TAG, "initLocalMap compat json: "+compatJson);
			// parseRouterJson already turns JSON errors into an empty map; the catch below handles
			// the asset I/O failures.
			routerMap = parseRouterJson(routerJson, compatJson);
		}
		catch (Exception e) {
			Logger.logWarnThrowable(LOG_TAG, "", e);
			// Leaving routerMap non-null means the support checks answer false instead of
			// reporting an unloaded map.
			routerMap = new HashMap<String,RouterModel>();
		}
	}
	
	/**
	 * Download list of supported router models from server in json and parse.
	 */
	public static void initSupportedRouterModels() {
		
		Logger.logDebug(LOG_TAG, "initSupportedRouterModels");
		
		// Use default local version for now.
		initLocalMap();
		
		// Fetch, parse, and use latest version available
		Logger.logDebug(LOG_TAG, "initSupportedRouterModels fetchSupportedRouterList");
		// The bundled map was loaded synchronously just above, so support checks have data while
		// this download runs. On failure, including when a fetch is already running, the bundled
		// data simply stays in use.
		fetchSupportedRouterList(new RetryableCommand() {

			@Override
			public void onFailure(String errorMsg) {
				Logger.logDebug(LOG_TAG, "initSupportedRouterModels error "+errorMsg);
			}

			@Override
			public void onSuccess(String result) {
				Logger.logDebug(LOG_TAG, "initSupportedRouterModels result "+result);
				// Runs on whatever thread FetchServerListTask's HTTP callback uses, and mutates
				// the shared routerMap there.
				updateSupportedRouterModels(result);
			}
			
		});
	}	
	
    /**
     * Checks whether the given model supports this app version with the given SOAP version.
     */
	public static boolean isModelAppSupported(final String rawModel, final String soapVersion) {
    	// Returns false for a null or blank model, an unloaded map, or a model that is not in the
    	// map. Otherwise the answer depends on the installed app version together with
    	// soapVersion.
    	if (rawModel==null) {
    		Logger.logDebug(LOG_TAG, "isModelAppSupported null model");
    		return false;
    	}
    	// Trimming lets a model string read with surrounding whitespace still match its map key.
    	String model = rawModel.trim();
    	boolean supported = false;
    	if (model.isEmpty()) {
    		Logger.logDebug(LOG_TAG, "isModelAppSupported empty model");
    		return false;
    	}
    	if (routerMap==null) {
    		Logger.logDebug(LOG_TAG, "isModelAppSupported empty router map");
    		return false;
    	}
    	RouterModel routerModel = routerMap.get(model);
    	if (routerModel == null) {
    		Logger.logDebug(LOG_TAG, "isModelAppSupported null mapping for "+model);
    		return false;
    	}
    	// The installed versionName is what getAppRange checks against the model's ranges.
    	String appVersion;
    	try {
	    	Context context = CircleHomeApplication.context;
	    	PackageInfo packageInfo = context
		            .getPackageManager().getPackageInfo("com.telleria.circlehome", 0);
	    	appVersion = packageInfo.versionName;
    	} catch (Exception e) {
    		Logger.logWarnThrowable(LOG_TAG, "", e);
    		// Used only when the package lookup throws, so the check can still give an answer.
    		appVersion = "2.0.4"; // fallback app version
    	}
    	
    	// Supported means getAppRange found a range that covers this app version and SOAP version.
    	supported = (routerModel.getAppRange(appVersion, soapVersion) != null);
    	String logMessage = String.format(Locale.ENGLISH, "isModelAppSupported(%s)=%b", model, supported);
    	Logger.logDebug(LOG_TAG, logMessage);
    	// applyPort runs for every model that reaches this line, whether or not the version check
    	// passed.
    	routerModel.applyPort();
    	return supported;
    }
	
	/**
	 * Applies the same guards and the same app-version lookup as isModelAppSupported, but asks
	 * hasNewAppSupport and never calls applyPort.
	 */
	public static boolean isModelNewAppSupported(final String rawModel, final String soapVersion) {
    	if (rawModel == null) {
    		Logger.logDebug(LOG_TAG, "isModelNewAppSupported null model");
    		return false;
    	}
    	String model = rawModel.trim();
    	boolean supported = false;
    	if (model.isEmpty()) {
    		Logger.logDebug(LOG_TAG, "isModelNewAppSupported empty model");
    		return false;
    	}
    	if (routerMap == null) {
    		Logger.logDebug(LOG_TAG, "isModelNewAppSupported empty router map");
    		return false;
    	}
    	RouterModel routerModel = routerMap.get(model);
    	if (routerModel == null) {
    		Logger.logDebug(LOG_TAG, "isModelNewAppSupported null mapping for "+model);
    		return false;
    	}
    	String appVersion;
    	try {
	    	Context context = CircleHomeApplication.context;
	    	PackageInfo packageInfo = context
		            .getPackageManager().getPackageInfo("com.telleria.circlehome", 0);
	    	appVersion = packageInfo.versionName;
    	} catch (Exception e) {
    		Logger.logWarnThrowable(LOG_TAG, "", e);
    		appVersion = "2.0.4"; // fallback app version
    	}

    	supported = routerModel.hasNewAppSupport(appVersion, soapVersion);
    	String logMessage = String.format(Locale.ENGLISH, "isModelNewAppSupported(%s)=%b", model, supported);
    	Logger.logDebug(LOG_TAG, logMessage);
    	return supported;
    }
	
	/**
	 * True for any model present in the map, whatever the app or SOAP version. Because
	 * parseRouters drops models that have no ranges, every model found here has at least one
	 * range.
	 */
	public static boolean isModelSupported(final String rawModel) {
    	if (rawModel == null) {
    		Logger.logDebug(LOG_TAG, "isModelSupported null model");
    		return false;
    	}
    	String model = rawModel.trim();
    	boolean supported = false;
    	if (model.isEmpty()) {
    		Logger.logDebug(LOG_TAG, "isModelSupported empty model");
    		return false;
    	}
    	if (routerMap == null) {
    		Logger.logDebug(LOG_TAG, "isModelSupported empty router map");
    		return false;
    	}
    	RouterModel routerModel = routerMap.get(model);
    	if (routerModel == null) {
    		Logger.logDebug(LOG_TAG, "isModelSupported null mapping for "+model);
    		return false;
    	}
    	supported = true;
    	String logMessage = String.format(Locale.ENGLISH, "isModelSupported(%s)=true", model);
    	Logger.logDebug(LOG_TAG, logMessage);
    	// Like isModelAppSupported, looking up a known model also triggers applyPort.
    	routerModel.applyPort();
    	return supported;
    }
	
	public static boolean isOnPremiumRouter(Context context) {
	    final String uxType = CircleUiUtils.getUxType(context);
	    // The comparison ignores case, so "Premium" and "PREMIUM" both count.
	    boolean isPremium = "premium".equalsIgnoreCase(uxType);
	    Logger.logDebug(LOG_TAG, "isOnPremiumRouter uxType " + uxType);
	    Logger.logDebug(LOG_TAG, "isOnPremiumRouter? " + isPremium );
        return isPremium;
    }

	public static boolean isOnRouter(final Context context) {
		final String model = CacheDatabase.getValue(context, "routerModel");
		// Being on a router means only that a non-empty routerModel value is cached.
		@SuppressWarnings("UnnecessaryLocalVariable")
		boolean onRouter = model != null && !model.isEmpty();
		Logger.logDebug(LOG_TAG, "isOnRouter? " + onRouter );
		return onRouter;
	}

	/**
	 * Router onboarding: the admin contact is not yet on the Circle (the cached contact from the
	 * Circle is incomplete), so the account agreement card still has to send it.
	 */
	public static boolean isAccountAgreementPending(final Context context) {
		// context is not read; the answer comes entirely from the CacheMediator singleton's admin
		// account info.
		boolean pending = !CacheMediator.getInstance().sAdminAccountInfo.isValid();
		Logger.logDebug(LOG_TAG, "isAccountAgreementPending? " + pending);
		return pending;
	}

	/**
	 * Router onboarding: on a premium router the passcode card follows account setup, so once the
	 * contact is set the passcode confirmation is what remains.
	 */
	public static boolean isPasscodePending(final Context context) {
		// Short-circuit order means the account info is consulted only on a premium router.
		boolean pending = isOnRouter(context) && isOnPremiumRouter(context) && !isAccountAgreementPending(context);
		Logger.logDebug(LOG_TAG, "isPasscodePending? " + pending);
		return pending;
	}

	/**
	 * On a router, rereads the subscription (which sets the UX type) and uploads a Play
	 * subscription token not yet registered.
	 */
	public static void refreshRouterInfo(final Context context) {
		// Off a router, neither the subscription query nor the token upload happens.
		if (!isOnRouter(context)) {
			return;
		}
		Logger.logDebug(LOG_TAG, "refreshRouterInfo");
		querySubscriptionType(context, new RetryableCommand() {
			@Override
			public void onFailure(String errorMsg) {
				Logger.logDebug(LOG_TAG, "refreshRouterInfo subscription error " + errorMsg);
			}

			@Override
			public void onSuccess(String subType) {
				Logger.logDebug(LOG_TAG, "refreshRouterInfo subscription " + subType);
				// checkSubscription runs only after the subscription query succeeds; when the
				// query fails, no token upload is attempted.
				checkSubscription(context);
			}
		});
	}
	
	/**
	 * Accepts exactly one vendor string, compared without regard to case; the router map plays no
	 * part in the answer.
	 */
	public static boolean isRouterVendor(final String mVendor) {
		if (mVendor == null) {
    		Logger.logDebug(LOG_TAG, "isModelSupported null mVendor");
    		return false;
    	}
		// Side effect: the first call before any map is loaded also loads the bundled map and
		// starts a download.
		if (routerMap==null) {
			initSupportedRouterModels();
		}
		boolean supported = false;
		supported = "NETGEAR".equalsIgnoreCase(mVendor);
		
    	String logMessage = String.format(Locale.ENGLISH, "isRouterVendor(%s)=%b", mVendor, supported);
    	Logger.logDebug(LOG_TAG, logMessage);
    	
    	return supported;
	}
	

	/**
	 * Never returns null: if either string is not a valid JSON object, the result is an empty map.
	 */
	public static HashMap<String,RouterModel> parseRouterJson(final String routerJson, final String compatJson) {
		
		HashMap<String,RouterModel> modelMap = null;
		try {
			JSONObject modelJsonObj = new JSONObject(routerJson);
			JSONObject rangeJsonObj = new JSONObject(compatJson);
			modelMap = parseRouters(modelJsonObj, rangeJsonObj);
		} catch (JSONException e) {
			Logger.logWarnThrowable(LOG_TAG, "parseRouters", e);
			modelMap = new HashMap<String,RouterModel>();
		}
		return modelMap;
	}
	
	/**
	 * Builds the model table in three passes over the union of top-level names from both objects.
	 * Example: if the router object has A and B and the compat object has A and C, then C is
	 * skipped in the first pass because it has no model object, B is removed in the last pass
	 * because it has no ranges, and only A remains.
	 */
	public static HashMap<String,RouterModel> parseRouters(JSONObject modelJsonObj, JSONObject rangeJsonObj) {
		
		HashMap<String,RouterModel> modelMap = new HashMap<String,RouterModel>();
		
		// names() is null for an empty object, so an empty router or compat object gives an empty
		// map even when the other object has entries.
		if (modelJsonObj.names()==null || rangeJsonObj.names()==null) {
			Logger.logWarn(LOG_TAG, "parseRouters no model names");
			return modelMap;
		}
		
		// A set, so a name found in both objects is processed only once.
		HashSet<String> modelNames = new HashSet<String>();
		
		JSONArray modelJsonObjNameArray = modelJsonObj.names();
		JSONArray rangeJsonObjNameArray = rangeJsonObj.names();
		
		for (int i=0; i<modelJsonObjNameArray.length(); i++) {
			modelNames.add(modelJsonObjNameArray.optString(i));
		}
		
		for (int i=0; i<rangeJsonObjNameArray.length(); i++) {
			modelNames.add(rangeJsonObjNameArray.optString(i));
		}
		
		modelNames.remove(null);
		
		String[] modelNamesStringArray = new String[modelNames.size()];
		modelNamesStringArray = modelNames.toArray(modelNamesStringArray);
		
		Logger.logDebug(LOG_TAG, "all models: "+Arrays.toString(modelNamesStringArray));
		
		for (int iModel=0; iModel<modelNamesStringArray.length; iModel++) {
			String modelStringName = modelNamesStringArray[iModel];
			JSONObject stringObj = modelJsonObj.optJSONObject(modelStringName);
			if (stringObj==null) {
				Logger.logWarn(LOG_TAG, "parseRouters null modelObj for "+modelStringName);
				continue;
			}
			String vendor = stringObj.optString("vendor");
			String familyName = stringObj.optString("family");
			if (vendor==null) {
				Logger.logWarn(LOG_TAG, "parseRouters null vendor for "+modelStringName);
			}
			// Any model whose vendor differs from the single accepted one, ignoring case, is left
			// out, and its ranges are skipped later.
			if (!"NETGEAR".equalsIgnoreCase(vendor)) {
				Logger.logWarn(LOG_TAG, "parseRouters invalid vendor for "+modelStringName+", vendor="+vendor);
				continue;
			}
			if (familyName==null) {
				Logger.logWarn(LOG_TAG, "parseRouters null family for "+modelStringName);
				continue;
			}
			// The first pass creates models without ranges; the second pass fills them in.
			modelMap.put(modelStringName, new RouterModel(modelStringName, familyName));
			Logger.logDebug(LOG_TAG, "parseRouters added router model "+modelStringName);
		}
		
		for (int iModel=0; iModel<modelNamesStringArray.length; iModel++) {
			String modelStringName = modelNamesStringArray[iModel];
			// A name that appears only in the router object has no array here and gets no ranges.
			JSONArray rangeArray = rangeJsonObj.optJSONArray(modelStringName);
			if (rangeArray==null) {
				Logger.logWarn(LOG_TAG, "parseRouters null rangeArray for "+modelStringName);
				continue;
			}
			for (int iRange=0; iRange<rangeArray.length(); iRange++) {
				JSONObject rangeJson = rangeArray.optJSONObject(iRange);
				if (rangeJson==null) {
					Logger.logWarn(LOG_TAG, "parseRouters null rangeObj for "+modelStringName+" at "+iRange);
					continue;
				}
				String start = rangeJson.optString("start");
				String end = rangeJson.optString("end");
				String soapVer = rangeJson.optString("minSOAPVersion");
				if (start==null) {
					Logger.logWarn(LOG_TAG, "parseRouters null start for "+modelStringName);
					continue;
				}
				// Ranges for a model that the first pass rejected are dropped here.
				final RouterModel modelInfo = modelMap.get(modelStringName);
				if (modelInfo==null) {
					Logger.logWarn(LOG_TAG, "parseRouters null modelInfo map for "+modelStringName);
					continue;
				}
				// Each array element adds one range to the model; a model can collect several
				// ranges.
				modelInfo.addAppCompatRange(start, end, soapVer);
				Logger.logDebug(LOG_TAG, "parseRouters added app range for "+modelStringName+": start="+start+", end="+end+" minSOAPVer="+soapVer);
			}
		}
		
		// Iterates over a copy of the keys, because removing from modelMap while walking its own
		// keySet would throw ConcurrentModificationException.
		TreeSet<String> mapKeys = new TreeSet<String>(modelMap.keySet());
		for (String mapKey : mapKeys) {
			// Models left with no ranges are removed, so everything returned has at least one
			// range.
			if (!modelMap.get(mapKey).getAppSupportTable().hasRanges()) {
				modelMap.remove(mapKey);
			}
		}
		
		return modelMap;
	}
	
	/**
	 * Fetches a raw status page from the local router over plain HTTP on port 7272 and passes the
	 * body through without parsing.
	 */
	public static void queryRouterStatus(final RetryableCommand resListener) {
    
		final HttpCommand command = new HttpCommand();
		final HttpCommand.Builder bldr = new HttpCommand.Builder();
		bldr.setCommand("/circle/status");
		command.setHostAddr("routerlogin.net");
		command.enableSSL(false);
		command.setPort(7272);
		command.setUrl(bldr.getCommandStr());
		// The short 1000 ms connect and 300 ms read timeouts make the call fail fast when no
		// router answers.
		command.setConnectTimeout(1000);
        command.setReadTimeout(300);

        command.execute(new HttpCommand.HtmlResponseHandler() {
            public void handleResponse(String responseHtml) {
            	Logger.logDebug(LOG_TAG, "handleResponse html="+responseHtml);
                resListener.onSuccess(responseHtml);
            }
            public void handleException(Exception e) {
                Logger.logDebugThrowable(LOG_TAG, "query users response exception: ", e);
                resListener.onFailure(e.getMessage());
            }

        });
    }

	/**
	 * Fetches the router's current-settings page over plain HTTP on port 80 and passes the raw
	 * body to the listener unparsed.
	 */
	public static void queryCurrentSettings(final RetryableCommand resListener) {
    
		final HttpCommand command = new HttpCommand();
		final HttpCommand.Builder bldr = new HttpCommand.Builder();
		bldr.setCommand("/currentsetting.htm");
		command.setHostAddr("routerlogin.net");
		command.enableSSL(false);
		command.setConnectTimeout(5000);
        command.setReadTimeout(2000);
		command.setPort(80);
		command.setUrl(bldr.getCommandStr());

        command.execute(new HttpCommand.HtmlResponseHandler() {

            public void handleResponse(String responseHtml) {
            	Logger.logDebug(LOG_TAG, "queryCurrentSettings html="+responseHtml);
                resListener.onSuccess(responseHtml);
            }
            public void handleException(Exception e) {
                Logger.logDebugThrowable(LOG_TAG, "queryCurrentSettings exception: ", e);
                resListener.onFailure(e.getMessage());
            }

        });
    }
   
   /**
    * Answers from the cached licenseDevId when present, which calls onSuccess synchronously on the
    * caller's thread before this method returns; otherwise it queries the router.
    */
   public static void queryDevId(final Context context, final RetryableCommand resListener) {
	   
	   Logger.logDebug(LOG_TAG, "queryDevId");
	   
	   // See if we've already queried devid
	   String licenseDevId = CacheDatabase.getValue(context, "licenseDevId");
	   if (licenseDevId!=null && !licenseDevId.isEmpty()) {
		   resListener.onSuccess(licenseDevId);
		   return;
	   }
		
	   // Uses createCommand, unlike storePasscode, which uses createCommandForCircle.
	   final HttpCommand command = CommandFactory.getFactory().createCommand(context, "/api/LICENSE/devid");
	   
        command.execute(new HttpCommand.JsonResponseHandler() {
        	
            public void handleResponse(JSONObject response) {
                
            	if (!ResponseParser.isSuccessResponse(response)) {
            		// Return error info to listener
            		resListener.onFailure(ResponseParser.parseError(response));
            		return;
            	}
            	String devid = ResponseParser.parseLicenseDevId(context, response);
                // A success response with a null or empty devid is still reported as a failure.
                if (devid!=null && !devid.isEmpty()) {
                	resListener.onSuccess(devid);
                } else {
                	resListener.onFailure("Error parsing devid");
                }
            }
            public void handleException(Exception e) {
                Logger.logDebugThrowable(LOG_TAG, "query devid response exception: ", e);
                resListener.onFailure(e.getMessage());
            }

        });
    }
   
   /**
    * Always goes to the network; there is no cache check. A success response with a null or empty
    * subscription type is reported as a failure.
    */
   public static void querySubscriptionType(final Context ctx, final RetryableCommand resListener) {
	   
	   Logger.logDebug(LOG_TAG, "querySubscriptionType");
	   
	   final HttpCommand command = CommandFactory.getFactory().createCommand(ctx, "/api/QUERY/subscription");
	   
		command.execute(new HttpCommand.JsonResponseHandler() {
        	
		    @Override
		    public void handleResponse(JSONObject response) {
			   
		        if (!ResponseParser.isSuccessResponse(response)) {
		            // Return error info to listener
		            resListener.onFailure(ResponseParser.parseError(response));
		            return;
		        }
		        
		        final String subType = ResponseParser.parseSubscription(ctx, response);
		        if (subType != null && !subType.isEmpty()) {
		        	resListener.onSuccess(subType);
		        } else {
		        	resListener.onFailure("Error parsing subscription");
		        }
		    }

		    @Override
		    public void handleException(Exception e) {
		        Logger.logDebugThrowable(LOG_TAG, "query devid response exception: ", e);
		        resListener.onFailure(e.getMessage());
		    }
		});
	}
   
   /**
    * Gets the devid first; HardwareSerialQueryCallback then runs postHardwareSerial on a pool
    * thread. The final listener receives the passcode, or a failure from any step.
    */
   public static void registerHardwareSerial(final Context context, final RetryableCommand resListener) {
	   
	   Logger.logDebug(LOG_TAG, "registerHardwareSerial");
	   queryDevId(context, new HardwareSerialQueryCallback(context, resListener));
   }
   
   /**
    * Blocking: it opens an HttpURLConnection directly and must run off the main thread, which
    * HardwareSerialQueryCallback arranges. It posts a multipart form with devid, serial and the
    * HMAC under the field name key, then reads a JSON reply.
    */
   static void postHardwareSerial(final Context context, final RetryableCommand resListener) {

       final String twoHyphens = "--";
       final String boundary =  "_-_-_FormBoundary-_-_";
       final String lineEnd = "\r\n";
       String provider = null, passcode = null;
       
       // Both values come from the cache; the devid was cached or fetched by queryDevId just
       // before this runs.
       String devid = CacheDatabase.getValue(context, "licenseDevId");
       String serial = CacheDatabase.getValue(context, "hwSerial");

       // Example: devid D1 and serial S9 give the HMAC input ?devid=D1&serial=S9.
       String hmacInput = "?devid="+devid+"&serial="+serial;
       final CircleConfig config = CircleConfig.getInstance();
       // This signature travels as the key form field.
       final String hmac = config.computeHmac(hmacInput, getHmacKey());

       final String cmdString = "https://license.homehub.example:8992/api/v1.0/register-serial";
       Logger.logDebug(LOG_TAG, "registerHardwareSerial hashMe: "+hmacInput);
       Logger.logDebug(LOG_TAG, "registerHardwareSerial cmdString: "+cmdString);
       
       HttpURLConnection conn = null;
       DataOutputStream os = null;
       InputStream is = null;
       BufferedInputStream bufferedInput = null;
       Reader reader = null;
       Exception excp = null;
       String response = null;
       
       try {
    	   URL url = new URL(HttpCommand.mapUrl(cmdString));
           conn = (HttpURLConnection) url.openConnection();

           conn.setDoInput(true);
           conn.setDoOutput(true);
           conn.setUseCaches(false);

           conn.setRequestMethod("POST");
           conn.setRequestProperty("Connection", "Keep-Alive");
           // The boundary declared here must match the delimiter lines written into the body
           // below.
           conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
           os = new DataOutputStream(conn.getOutputStream());
           // Each part is a delimiter line, a Content-Disposition header, a blank line, then the
           // value followed by CRLF.
           os.writeBytes(twoHyphens + boundary + lineEnd);
           
           os.writeBytes("Content-Disposition: form-data; name=\"devid\"" + lineEnd + lineEnd);
           os.writeBytes(devid + lineEnd);
           Logger.logDebug(LOG_TAG, "registerHardwareSerial devid="+devid);
           
           os.writeBytes(twoHyphens + boundary + lineEnd);
           os.writeBytes("Content-Disposition: form-data; name=\"serial\"" + lineEnd + lineEnd);
           os.writeBytes(serial + lineEnd);
           Logger.logDebug(LOG_TAG, "registerHardwareSerial serial="+serial);
           
           os.writeBytes(twoHyphens + boundary + lineEnd);
           os.writeBytes("Content-Disposition: form-data; name=\"key\"" + lineEnd + lineEnd);
           os.writeBytes(hmac + lineEnd);
           Logger.logDebug(LOG_TAG, "registerHardwareSerial hmac="+hmac);
           
           // The closing delimiter carries a trailing "--", which ends the multipart body.
           os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
           os.flush();
           // The whole body is written and closed before getResponseCode, which is the point where
           // the response is read.
           os.close();
           
        //Responses from the server (code and message)
           Logger.logDebug(LOG_TAG,"registerHardwareSerial reading response");
           // For a status of 400 or more, getInputStream below throws an IOException, which ends
           // in the failure path.
           int responseCode = conn.getResponseCode();
           Logger.logDebug(LOG_TAG,"registerHardwareSerial responseCode="+responseCode);
           String responseMessage = conn.getResponseMessage();
           Logger.logDebug(LOG_TAG,"registerHardwareSerial responseMessage="+responseMessage);
           
           is = conn.getInputStream();
           bufferedInput = new BufferedInputStream(is);
           reader = new BufferedReader(new InputStreamReader(bufferedInput));
           StringBuilder sb = new StringBuilder();
           int totalRead = 0;
           // Reads up to Content-Length characters, stopping early when the reader returns no more
           // data.
           int totalSize = conn.getContentLength();
           char temp[] = new char[totalSize];
           while (totalRead < totalSize) {
        	   int readBuffer = reader.read(temp, totalRead, totalSize - totalRead);
        	   if (readBuffer > 0) {
        		   totalRead += readBuffer;
        	   } else {
        		   Logger.logWarn(LOG_TAG, "Error reading json string from response");
        		   break;
        	   }
           }
           sb.append(temp);
           response = sb.toString();
           
           //Parse response to pick out OK response and Passcode
           JSONObject fullResponseJson = new JSONObject(response);
           Logger.logDebug(LOG_TAG, "registerHardwareSerial response received");
           
           // The registration counts as accepted only when the OK field equals "true", ignoring
           // case; otherwise excp is set and the failure is reported after the try block.
           String okResponse = fullResponseJson.optString("OK");
           passcode = fullResponseJson.optString("Passcode");
           provider = fullResponseJson.optString("Provider");
           
           boolean isValid = okResponse != null && "true".equalsIgnoreCase(okResponse);
           
           if (!isValid) {
        	   excp = new Exception("Error registering with license server");
           }
           
           Logger.logDebug(LOG_TAG,
        		   String.format("registerHardwareSerial: provider=%s", provider));
           
           conn.disconnect();
           bufferedInput.close();
           reader.close();

       } catch (MalformedURLException ex) {
           Logger.logDebugThrowable(LOG_TAG, "MalformedUrlException mCommandStr=" + cmdString, ex);
           Logger.logWarn(LOG_TAG, "MalformedUrlException");
           excp = ex;
       } catch (IOException ioe) {
           Logger.logDebugThrowable(LOG_TAG, "IOException mCommandStr=" +cmdString, ioe);
           Logger.logWarn(LOG_TAG, "IOException");
           excp = ioe;
       } catch (Exception ex) {
           Logger.logDebugThrowable(LOG_TAG, "Exception mCommandStr=" +cmdString, ex);
           Logger.logWarn(LOG_TAG, "Exception");
           excp = ex;
       }
       
       // Any exception, including a rejected OK field, goes to onFailure with its message and to
       // CrashReporter, and success is never reported.
       if (excp != null) {
    	   resListener.onFailure(excp.getMessage());
    	   CrashReporter.reportException(excp);
    	   return;
       }
       
       // Success needs provider exactly "tts" (case-sensitive) and a passcode that is non-blank
       // and not "0". For example, OK "TRUE", Provider "TTS" passes the OK check but fails here
       // with "no tts".
       final boolean isTts = "tts".equals(provider);
       final boolean passcodeValid = passcode != null && !passcode.trim().isEmpty() && !passcode.equals("0");
       
       if (isTts && passcodeValid) {
    	   resListener.onSuccess(passcode);
       } else {
    	   resListener.onFailure("no tts");
       }
   }
   
   /**
    * Same chain as registerHardwareSerial, ending in postPremiumPlayToken; checkSubscription
    * passes the passcode it returns to storePasscode.
    */
   public static void registerPremiumPlayToken(final Context context, final RetryableCommand resListener) {
	   
	   Logger.logDebug(LOG_TAG, "registerPremiumPlayToken");
	   
	   queryDevId(context, new PremiumTokenQueryCallback(context, resListener));
   }
   
   /**
    * Blocking multipart POST like postHardwareSerial, but it sends the play token in a playtoken
    * field and signs over ?devid=..&playtoken=.. instead.
    */
   static void postPremiumPlayToken(final Context context, final RetryableCommand resListener) {

       final String twoHyphens = "--";
       final String boundary =  "_-_-_FormBoundary-_-_";
       final String lineEnd = "\r\n";
       String passcode = null;
       Exception excp = null;
       
       String devid = CacheDatabase.getValue(context, "licenseDevId");
       String playToken = CacheDatabase.getValue(context, "premiumOrderToken");

       String hmacInput = "?devid="+devid+"&playtoken="+playToken;
       final CircleConfig config = CircleConfig.getInstance();
       final String hmac = config.computeHmac(hmacInput, getHmacKey());

       final String cmdString = "https://license.homehub.example:8992/api/v1.0/register";
       Logger.logDebug(LOG_TAG, "registerPremiumPlayToken cmdString: "+cmdString);
       
       HttpURLConnection conn = null;
       DataOutputStream os = null;
       InputStream is = null;
       BufferedInputStream bufferedInput = null;
       Reader reader = null;

       try {
    	   URL url = new URL(HttpCommand.mapUrl(cmdString));
           conn = (HttpURLConnection) url.openConnection();

           conn.setDoInput(true);
           conn.setDoOutput(true);
           conn.setUseCaches(false);

           conn.setRequestMethod("POST");
           conn.setRequestProperty("Connection", "Keep-Alive");
           conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
           os = new DataOutputStream(conn.getOutputStream());
           os.writeBytes(twoHyphens + boundary + lineEnd);
           
           os.writeBytes("Content-Disposition: form-data; name=\"devid\"" + lineEnd + lineEnd);
           os.writeBytes(devid + lineEnd);
           Logger.logDebug(LOG_TAG, "registerPremiumPlayToken devid="+devid);
           
           os.writeBytes(twoHyphens + boundary + lineEnd);
           // Only the fact that the token was written is logged, not the token itself.
           os.writeBytes("Content-Disposition: form-data; name=\"playtoken\"" + lineEnd + lineEnd);
           os.writeBytes(playToken + lineEnd);
           Logger.logDebug(LOG_TAG, "registerPremiumPlayToken playToken written");
           
           os.writeBytes(twoHyphens + boundary + lineEnd);
           os.writeBytes("Content-Disposition: form-data; name=\"key\"" + lineEnd + lineEnd);
           os.writeBytes(hmac + lineEnd);
           Logger.logDebug(LOG_TAG, "registerPremiumPlayToken hmac="+hmac);
           
           os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
           os.flush();
           os.close();
           
        //Responses from the server (code and message)
           Logger.logDebug(LOG_TAG,"registerPremiumPlayToken reading response");
           int responseCode = conn.getResponseCode();
           Logger.logDebug(LOG_TAG,"registerPremiumPlayToken responseCode="+responseCode);
           
           is = conn.getInputStream();
           bufferedInput = new BufferedInputStream(is);
           reader = new BufferedReader(new InputStreamReader(bufferedInput));
           StringBuilder sb = new StringBuilder();
           int totalRead = 0;
           int totalSize = conn.getContentLength();
           char temp[] = new char[totalSize];
           while (totalRead < totalSize) {
        	   int readBuffer = reader.read(temp, totalRead, totalSize - totalRead);
        	   if (readBuffer > 0) {
        		   totalRead += readBuffer;
        	   } else {
        		   Logger.logWarn(LOG_TAG, "Error reading json string from response");
        		   break;
        	   }
           }
           sb.append(temp);
           String response = sb.toString();
           
           //Parse response to pick out OK response and Passcode
           JSONObject fullResponseJson = new JSONObject(response);
           Logger.logDebug(LOG_TAG, "registerPremiumPlayToken response received");
           
           String okResponse = fullResponseJson.optString("OK");
           passcode = fullResponseJson.optString("Passcode");
           
           boolean isValid = okResponse != null && "true".equalsIgnoreCase(okResponse);
           
           // As in the serial path, a rejected OK field ends in the exception branch below.
           if (!isValid) {
        	   excp = new Exception("Error registering with license server");
           }
           
           conn.disconnect();
           bufferedInput.close();
           reader.close();

       } catch (MalformedURLException ex) {
           Logger.logDebugThrowable(LOG_TAG, "MalformedUrlException mCommandStr=" + cmdString, ex);
           Logger.logWarn(LOG_TAG, "MalformedUrlException");
           excp = ex;
       } catch (IOException ioe) {
           Logger.logDebugThrowable(LOG_TAG, "IOException mCommandStr=" +cmdString, ioe);
           Logger.logWarn(LOG_TAG, "IOException");
           excp = ioe;
       } catch (Exception ex) {
           Logger.logDebugThrowable(LOG_TAG, "Exception mCommandStr=" +cmdString, ex);
           Logger.logWarn(LOG_TAG, "Exception");
           excp = ex;
       }
       
       if (excp != null) {
    	   resListener.onFailure(excp.getMessage());
    	   CrashReporter.reportException(excp);
    	   return;
       }
       
       // Unlike the serial path, there is no provider check and no "0" check: any non-blank
       // passcode counts as success.
       if (passcode != null && !passcode.trim().isEmpty()) {
    	   resListener.onSuccess(passcode);
       } else {
    	   resListener.onFailure("Invalid passcode in response");
       }
       
   }
   
   // Key for the HMAC that signs license server requests
   private static String getHmacKey() {

       // Both license POSTs pass this key to CircleConfig.computeHmac, so changing it changes the
       // key field in both requests.
       return "HMAC_KEY_PLACEHOLDER";
   }
}
