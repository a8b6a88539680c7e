/*
 * Platform handler whose state lives in the profile's category state map, where a missing entry
 * means "On". sync turns "On" into a delete of the category switch and any other state into a
 * replace, while onPlatformChanged stores the state in the local map.
 */
package com.telleria.circlehome.model;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleMediator;

import java.util.Map;

public class DefaultPlatformHandler extends PlatformHandler {

	private static final String TAG = "com.telleria.circlehome.model.e";
	
	@Override
	public void handle(Context context, String state, RetryableCommand callback) {
		// handle only logs a warning and sends nothing for this handler type.
		Logger.logWarn(TAG, "addPlatform shouldn't ever add a default platform");
	}

	@Override
	public String getKey() {
		Map<String, String> categoryStateMap = getProfile().getCategoryStateMap();
		String state = categoryStateMap.get(getPlatformId());
		if (state == null) {
			Logger.logDebug(TAG, "DefaultPlatformHandler getPlatformState()"
					+"state=null");
			state = "On";
		}
		return state;
	}

	@Override
	public void sync(Context theContext, String state,
			RetryableCommand callback) {
		// The comparison ignores case, so "on" or "ON" also deletes the switch; a null state falls
		// through to the replace branch.
		if ("On".equalsIgnoreCase(state)) {
			CircleMediator.deleteCategorySwitch(theContext, getProfile(), getPlatformId(), callback);
		} else {
			CircleMediator.replaceCategorySwitch(theContext, getProfile(), getPlatformId(),  state, callback);			
		}
	}

	@Override
	public void onPlatformChanged(String state) {
		Map<String, String> categoryStateMap = getProfile().getCategoryStateMap();
		categoryStateMap.put(getPlatformId(), state);
	}

}
