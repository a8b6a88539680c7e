package com.telleria.circlehome.logic;

import io.intercom.android.sdk.Intercom;

import app.support.Logger;

import java.util.HashMap;

/**
 * Static utils class to relay certain app events to the Intercom SDK.
 * Typical usage would be logEvent(eventType), with eventType an enum.
 * Can only register/enable/transmit event logging if setRegistered(true)
 * is called prior.
 *
 */
public class IntercomEventLogger {
	private static final String TAG = "com.telleria.circlehome.logic.l";

	/**
	 * Both fields are static and unsynchronized; the name map is built lazily on first use.
	 */
	private static boolean registered = false;
	private static HashMap<String, String> eventNames = null;
	
	/**
	 * Throws for event types that have no Intercom name. logEvent treats that as a filter, not as
	 * a failure.
	 */
	private static String lookupEventName(AppEventProxy.EventType eventType) 
			throws IllegalArgumentException {
		// if not initialized, initialize
		if (eventNames == null) {
			initEventNames();
		}
		String name = eventNames.get(eventType.name());
		if (name == null) {
			throw new IllegalArgumentException("No intercom event: " + eventType);
		}
		Logger.logDebug(TAG, String.format("App/Intercom event entry {%s, %s}", eventType.name(), name));
		return name;
	}
	
	/**
	 * private method init events list
	 */
	private static void initEventNames() {
		// Objects to construct the map
		eventNames = new HashMap<>();

		// Populate new map
		// HOME PAUSE ALL
		eventNames.put(AppEventProxy.EventType.PAUSEOVERALL_SUCCESS.name(), "tapped_home_screen_pause_count");
		// PROFILE PAUSE
		eventNames.put(AppEventProxy.EventType.PAUSEPROFILE_SUCCESS.name(), "tapped_profile_pause_count");
		// PROFILE PAUSE DEVICE
		eventNames.put(AppEventProxy.EventType.PAUSEDEVICE_SUCCESS.name(), "tapped_device_screen_pause_count");
		// PROFILE REWARDS
		eventNames.put(AppEventProxy.EventType.CLICK_PROFILEREWARD.name(), "tapped_profile_rewards_count");
		// PROFILE EDIT
		eventNames.put(AppEventProxy.EventType.CLICK_PROFILEEDIT.name(), "tapped_profile_edit_count");
		// PROFILE DEVICES
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_PROFILEDEVICES.name(), "viewed_profile_devices_count");
		// PROFILE USAGE
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_USAGE.name(), "viewed_profile_usage_count");
		// PROFILE HISTORY
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_HISTORY.name(), "viewed_profile_history_count");
		// PROFILE FILTERS
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_FILTER.name(), "viewed_profile_filters_count");
		// PROFILE TIMELIMITS
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_TIMELIMITS.name(), "viewed_profile_timelimits_count");
		// PROFILE BEDTIMES
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_BEDTIME.name(), "viewed_profile_bedtimes_count");
		// PROFILE OFFTIMES
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_OFFTIME.name(), "viewed_profile_offtimes_count");
		// PROFILE EXISTING REWARDS
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_REWARDSUMMARY.name(), "viewed_profile_existing_rewards_count");
		// PROFILE CHORES TUTORIAL
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_CHORESTUTORIAL.name(), "viewed_profile_chores_tutorial_count");
		// PROFILE SUBSCRIBE TO PREMIUM
		eventNames.put(AppEventProxy.EventType.CLICK_PROFILEPREMIUM.name(), "viewed_profile_subscribed_to_premium_count");
		// HOME SUBSCRIBE TO PREMIUM
		eventNames.put(AppEventProxy.EventType.CLICK_HOMEPREMIUM.name(), "viewed_home_premium_count");
		// HOME MENU SUBSCRIBE TO PREMIUM
		eventNames.put(AppEventProxy.EventType.CLICK_HOMEMENUPREMIUM.name(), "viewed_home_menu_premium_count");
		// PROFILE CONNECTIONS
		eventNames.put(AppEventProxy.EventType.CLICK_PROFILECONNECTIONS.name(), "viewed_profile_connections_count");
		// PROFILE ADD CHORES CONNECTION
		eventNames.put(AppEventProxy.EventType.ADDCONNECTION_SUCCESS_CHORES.name(), "added_chores_connection");
		// PROFILE ADD CHORES CONNECTION FAILED
		eventNames.put(AppEventProxy.EventType.ADDCONNECTION_FAIL_CHORES.name(), "failed_to_add_chores_connection");
		// PROFILE REMOVE CHORES CONNECTION
		eventNames.put(AppEventProxy.EventType.REMOVECONNECTION_SUCCESS_CHORES.name(), "disconnected_chores_connection");
		// CREATE DEVICESETTINGS
		eventNames.put(AppEventProxy.EventType.CREATE_ACTIVITY_DEVICESETTINGS.name(), "viewed_device_settings_count");
		// MAGIC LINK PREMIUM
		eventNames.put(AppEventProxy.EventType.MAGIC_LINK_CREATE_ACTIVITY_NGPREMIUM.name(), "magic_link_viewed_premium_count");
	}
	
	/**
	 * Method to log events to Intercom client. For no properties, use null values.
	 * @param eventType the app event
	 * @param properties optional event properties
	 */
	public static void logEvent(AppEventProxy.EventType eventType, HashMap<String, ?> properties) {
		Logger.logDebug(TAG, "logEvent " + eventType.name());
		if (!registered) {
			Logger.logWarn(TAG, "logEvent unregistered " + eventType.name());
			return;
		}
		String name = null;
		try {
			name = lookupEventName(eventType);
		}
		catch (IllegalArgumentException e) {
			// event was prohibited by lack of entry in map; this is not an error
			Logger.logDebug(TAG, "No intercom event for " + eventType.name());
			return;
		}
		try {
			if (properties != null && properties.size() > 0) {
				// Log an event with properties.
				Intercom.client().logEvent(name, properties);
			}
			else {
				// Log an event.
				Intercom.client().logEvent(name);
			}
			
		} catch (Exception e) {
			Logger.logWarnThrowable(TAG, "Intercom error", e);
		}
		
	}
	
	/**
	 * Call with true to register (subscribe) for events.
	 * @param r whether events are sent
	 */
	public static void setRegistered(boolean r) {
		Logger.logDebug(TAG, "setRegistered " + r);
		registered = r;
		if (eventNames == null) {
			initEventNames();
		}
	}
}
