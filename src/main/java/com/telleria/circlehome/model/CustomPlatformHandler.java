/*
 * Platform handler whose state lives in the profile's platform state map, keyed by platform id.
 * Both handle and sync send the state through CircleMediator.replacePlatformSwitch, and
 * onPlatformChanged records the new state in the local map.
 */
package com.telleria.circlehome.model;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleMediator;

import java.util.Map;

public class CustomPlatformHandler extends PlatformHandler {

	
	@Override
	public void handle(Context context, String state, RetryableCommand callback) {
		CircleMediator.replacePlatformSwitch(context, getProfile(), getPlatformId(), state, callback);
	}

	@Override
	public String getKey() {
		Map<String, String> platformStateMap = getProfile().getPlatformStateMap();
		String state = platformStateMap.get(getPlatformId());
		return state;
	}

	@Override
	public void sync(Context theContext, String state,
			RetryableCommand callback) {
		CircleMediator.replacePlatformSwitch(theContext, getProfile(), 
				this.getPlatformId(), state, callback);			
	}

	@Override
	public void onPlatformChanged(String state) {
		Map<String, String> platformStateMap = getProfile().getPlatformStateMap();
		platformStateMap.put(getPlatformId(), state);
	}

}
