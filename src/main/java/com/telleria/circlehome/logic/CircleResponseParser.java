/*
 * Turns JSON status responses into model objects and pushes them into the shared CacheMediator
 * cache. getInstance picks one of two lazily created parser objects, depending on whether
 * RouterUtils reports that the device is on the router. The default parser inherits the parsing
 * here unchanged. parseDevices rebuilds the whole cached device list from a response, while
 * parseOverallStatus edits the cached overall status object in place and returns that same object.
 */
package com.telleria.circlehome.logic;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.net.RouterUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple parser to accommodate response differences between
 * circle root host and router. 
 */
public abstract class CircleResponseParser {
    public static final String TAG = "com.telleria.circlehome.logic.a";

	private static DefaultResponseParser defaultParser = null;
	private static DeviceListParser routerParser = null;
	
	/**
	 * Each kind of parser is created at most once and then reused, so repeated calls from the same
	 * network side return the same object.
	 */
	public static CircleResponseParser getInstance(Context ctx) {
		CircleResponseParser p = null;
		if (RouterUtils.isOnRouter(ctx)) {
			if (routerParser == null) {
				routerParser = new DeviceListParser();
			}
			p = routerParser;
		}
		else {
			if (defaultParser == null) {
				defaultParser = new DefaultResponseParser();
			}
			p = defaultParser;
		}
		return p;
	}

	/**
	 * Parses a devices response from a status query.
	 * @param resp the query response
	 */
	public void parseDevices(JSONObject resp) {
		Logger.logDebug(TAG, "parseDevices");
		JSONArray arr = null;
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		// A response without a devices array leaves the cached device list as it was, because the
		// method returns before setCachedDevices.
		try {
			arr = resp.getJSONArray("devices");
		}
		catch (JSONException e) {
			// no devices array in the response, so we exit.
			Logger.logWarn(TAG, "No devices in query device response");
			return;
		}
		int numDevices = arr.length();
		for (int i=0; i<numDevices; i++) {
			JSONObject dev = null;
			try {
				dev = arr.getJSONObject(i);
			}
			catch (JSONException e) {
				// we got an invalid object, so skip over this iteration.
				Logger.logWarnThrowable(TAG, "Error getting JSON object from response array", e);
				continue;
			}
			// Entries that are not objects, or that lack a uid, are skipped. A response with three
			// entries, one of them without a uid, caches two devices.
			String uid = null;
			try {
				uid = dev.getString("uid");
			}
			catch (JSONException e) {
				// we got an invalid object, so skip over this iteration.
				Logger.logWarnThrowable(TAG, "Error getting device uid from response", e);
				continue;
			}
			DeviceInfo info = new DeviceInfo();
			info.setUid(uid);
			// optString does not throw when a key is missing, so uid is the only field whose
			// absence drops an entry.
			info.setIp(dev.optString("ip"));
	        info.setHostname(dev.optString("hostname"));
	        info.setDisplayName(dev.optString("displayName"));
	        info.setManufacturer(dev.optString("manufacturer"));
	        info.setMode(dev.optString("mode"));
	        deviceList.add(info);
		}
		// The new list replaces the cached one wholesale, so an empty devices array clears the
		// cache.
		CacheMediator.getInstance().setCachedDevices(deviceList);
	}
	
	public OverallCircleStatus parseOverallStatus(JSONObject resp) {
    	// The cached object itself is updated, so callers already holding it see the changes, and
    	// the return value is that same instance.
    	OverallCircleStatus circleStatus = CacheMediator.getInstance().getCachedOverallStatus();

		JSONObject json;
    	try {
    		json = resp.getJSONObject("overall");	        		
		} catch (JSONException je) {
			Logger.logDebugThrowable(TAG, "Error getting overall from resp", je);
			// Without an overall object nothing changes, and the cached status is returned as is.
			return circleStatus;
		}

       	String circleName = json.optString("circleName");
        if (circleName != null) {
        	circleStatus.setCircleName(circleName);
    		Logger.logDebug(TAG, "circleName: "+circleName);
        }

        String mode = json.optString("mode");
        if (mode != null) {
        	circleStatus.setMode(mode);
    		Logger.logDebug(TAG, "mode: "+mode);
        }

        String enabled = json.optString("enabled");
        if (enabled != null) {
        	circleStatus.setEnabled(enabled);
    		Logger.logDebug(TAG, "enabled: "+enabled);
        }

        String debugEnabled = json.optString("debugEnabled");
        if (debugEnabled!= null) {
        	circleStatus.setDebugEnabled(debugEnabled);
    		Logger.logDebug(TAG, "debugEnabled: "+debugEnabled);
        }

        String timezone = json.optString("timezone");
        if (timezone != null) {
        	circleStatus.setTimezone(timezone);
    		Logger.logDebug(TAG, "timezone: "+timezone);
        }
        
	    JSONArray notifications = json.optJSONArray("activeNotifications");
	    // When activeNotifications is absent, the previously cached notification ids are kept.
	    // Only a present array, even an empty one, replaces them.
	    if (notifications == null) {
	    	return circleStatus;
	    }

	    // the notification list is providing a fresh state for the
	    // active notifications, so we have to reset and apply.
		circleStatus.clearActiveNotificationIds();
	    
	    for (int i=0; i < notifications.length(); i++) {
	    	// Entries that are not objects are skipped instead of ending the loop.
	    	JSONObject note = notifications.optJSONObject(i);
	    	if (note == null) {
	    		continue;
	    	}
	    	String id = note.optString("id");
	    	if (id ==  null) {
	    		continue;
	    	}
	    	circleStatus.addActiveNotificationId(id);
    		Logger.logDebug(TAG, "Active notification id: "+id);
	    }
        
		return circleStatus;
	}
	
}
