/*
 * Turns a JSON response holding a "devices" array into NGDeviceInfo objects and passes the whole
 * list to the CacheMediator singleton's device cache. parseDevices overrides a hook of
 * CircleResponseParser and reads each array entry in turn. Entries that are not JSON objects or
 * lack a "uid" are skipped, while the other fields are read with optString, so an absent field
 * becomes an empty string instead of an error.
 */
package com.telleria.circlehome.logic;

import app.support.Logger;

import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.NGDeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListParser extends CircleResponseParser {

  public static final String TAG = "com.telleria.circlehome.logic.n";

  public DeviceListParser() {
    super();
  }

  @Override
  public void parseDevices(JSONObject resp) {
    Logger.logDebug(TAG, "parseDevices resp=" + resp);
    final ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        final JSONArray devs;
        try {
        	// Without a "devices" array the method returns before the cache call, so the cache is
        	// not touched at all.
        	devs = resp.getJSONArray("devices");
		} catch (JSONException e1) {
			Logger.logWarn(TAG,"No devices in query device response");
			return;
		}
        
        final int len = devs.length();
        for (int i=0; i<len; i++) {
        	JSONObject o=null;
			try {
				o = devs.getJSONObject(i);
			} catch (JSONException e2) {
				Logger.logWarnThrowable(TAG,"Error getting JSON object from response array",e2);
				// A bad entry is skipped so the rest of the array is still parsed.
				continue;
			}
        	String dUid = null;
        	try {
        		dUid = o.getString("uid");
				} catch (JSONException e) {
					Logger.logWarnThrowable(TAG,"Error getting device uid from response",e);
					// The uid is the only required field; an entry without it is dropped.
					continue;
				}
					NGDeviceInfo dev = new NGDeviceInfo();
					Logger.logDebug(TAG,"parseDevices "+dUid);
					dev.setUid(dUid);
					Logger.logDebug(TAG,"parseDevices "+o.optString("ip"));
					dev.setIp(o.optString("ip"));
					Logger.logDebug(TAG,"parseDevices "+o.optString("hostname"));
					dev.setHostname(o.optString("hostname"));
					Logger.logDebug(TAG,"parseDevices "+o.optString("displayName"));
					dev.setDisplayName(o.optString("displayName"));
					Logger.logDebug(TAG,"parseDevices "+o.optString("manufacturer"));
					dev.setManufacturer(o.optString("manufacturer"));
					Logger.logDebug(TAG,"parseDevices "+o.optString("mode"));
					dev.setMode(o.optString("mode"));
					// optString gives "" for a missing typeID, and parseInt("") throws
					// NumberFormatException, so an absent or non-numeric typeID just leaves
					// setTypeId uncalled for that device.
					String newTypeId = o.optString("typeID"); 
					Logger.logDebug(TAG,"parseDevices typeID "+newTypeId);
					try {
						dev.setTypeId(Integer.parseInt(newTypeId));
					} catch (NumberFormatException e) {
						Logger.logWarn(TAG, "device had invalid value for typeID" + newTypeId);
					}
					Logger.logDebug(TAG,"parseDevices model"+o.optString("model"));
					dev.setModel(o.optString("model"));
					
				devices.add(dev);
				Logger.logDebug(TAG, "parseDevices device instanceof NGDeviceInfo");
		}
        
    // Logging only; since the list is filled solely with NGDeviceInfo objects, the else branch
    // does not run for lists built here.
    for (DeviceInfo d : devices) {
    	if (d instanceof NGDeviceInfo) {
    		Logger.logDebug(TAG, "parseDevices d instanceof NGDeviceInfo, "+d.getDisplayName());
    	} else {
    		Logger.logDebug(TAG, "parseDevices d NOT ngdevice");
    	}
    }
    
    // An empty "devices" array still reaches this call and passes an empty list to the cache.
    CacheMediator.getInstance().setCachedDevices(devices);
    
            
  }

}
