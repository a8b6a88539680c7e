/*
 * Reads the state from the profile's category state map with "On" as the default, like the default
 * handler. Unlike it, handle and sync both send a replace through
 * CircleMediator.replaceCategorySwitch, even when the state is "On".
 */
package com.telleria.circlehome.model;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleMediator;

import java.util.Map;

public class HiddenDefaultPlatformHandler extends PlatformHandler {

	private static final String TAG = "com.telleria.circlehome.model.f";
	
	@Override
	public void handle(Context context, String state, RetryableCommand callback) {
		CircleMediator.replaceCategorySwitch(context, getProfile(), getPlatformId(), state, callback);
	}

	@Override
	public String getKey() {
		Map<String, String> categoryStateMap = getProfile().getCategoryStateMap();
		String state = categoryStateMap.get(getPlatformId());
		if (state == null) {
			Logger.logDebug(TAG, "HiddenDefaultPlatformHandler getPlatformState()"
					+"state=null, return ON");
			state = "On";
		}
		return state;
	}

	@Override
	public void sync(Context theContext, String state,
			RetryableCommand callback) {
		CircleMediator.replaceCategorySwitch(theContext, getProfile(), getPlatformId(), state, callback);			
	}

	@Override
	public void onPlatformChanged(String state) {
		Map<String, String> categoryStateMap = getProfile().getCategoryStateMap();
		// Updates only the local map; nothing is sent until sync or handle runs.
		categoryStateMap.put(getPlatformId(), state);
	}

}
