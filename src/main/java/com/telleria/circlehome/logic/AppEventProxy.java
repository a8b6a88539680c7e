/*
 * Single entry point for app events. A non-null event is logged, sent to IntercomEventLogger with
 * no extra data, then passed to the TutorialManager singleton. A null event is logged as a warning
 * and dropped.
 */
package com.telleria.circlehome.logic;

import app.support.Logger;
import com.telleria.circlehome.model.TutorialManager;

/**
 * Fans app events out to the Intercom event log and the tutorial manager.
 */
public class AppEventProxy {
	private static final String TAG = "AppEventProxy";

	/** App events. TutorialManager matches them by ordinal, so new values go at the end. */
	public enum EventType {
		/**
		 * The list is alphabetical, but a new value still goes at the end, even if that breaks the
		 * alphabetical order.
		 */
		ADDCONNECTION_FAIL_CHORES, ADDCONNECTION_SUCCESS_CHORES, APP_LOAD, CLICK_FILTER_LEVEL,
		CLICK_FILTER_LEVEL_WITH_PLATFORMS, CLICK_HOMEMENUPREMIUM, CLICK_HOMEPREMIUM, CLICK_PROFILECONNECTIONS,
		CLICK_PROFILEEDIT, CLICK_PROFILEPREMIUM, CLICK_PROFILEREWARD, CLICK_TUTORIAL_ACK, CREATE_ACTIVITY_BEDTIME,
		CREATE_ACTIVITY_CHORESTUTORIAL, CREATE_ACTIVITY_DEVICESETTINGS, CREATE_ACTIVITY_FILTER, CREATE_ACTIVITY_HISTORY,
		CREATE_ACTIVITY_OFFTIME, CREATE_ACTIVITY_PROFILEDEVICES, CREATE_ACTIVITY_REWARDSUMMARY, CREATE_ACTIVITY_TIMELIMITS,
		CREATE_ACTIVITY_USAGE, MAGIC_LINK_CREATE_ACTIVITY_NGPREMIUM, PAUSEDEVICE_SUCCESS, PAUSEOVERALL_SUCCESS,
		PAUSEPROFILE_SUCCESS, REMOVECONNECTION_SUCCESS_CHORES, RESUME_ACTIVITY_PROFILE, RESUME_FRAGMENT_HOME, SEND_REWARD,
		SET_BEDTIME, SET_OFFTIME, SHOW_FILTER_FIRST_TIME, TOUCH_DOWN_ACTIVITY, UX_CHANGED
	}

	public static void logEvent(EventType eventType) {
		if (eventType == null) {
			Logger.logWarn(TAG, "logEvent null event");
			return;
		}
		Logger.logDebug(TAG, "logEvent " + eventType.name());
		IntercomEventLogger.logEvent(eventType, null);
		TutorialManager.getInstance().onEvent(eventType);
	}
}
