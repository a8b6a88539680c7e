/*
 * Sends a push token to the Circle through its command API and records the outcome in
 * CacheDatabase. updatePushToken is static and works without the service running; the bound
 * service exposes nothing, since onBind returns null. The HTTP call is asynchronous, so the stored
 * result is written later, from the response handler.
 */
package com.telleria.circlehome.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.support.Logger;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NameValuePair;

import org.json.JSONObject;

/**
 * Push token service: sends the Firebase token to the Circle, which pushes its notifications to
 * it. "lastPushRegistrationResult" holds the Circle's answer, empty until one succeeds.
 */
public class CircleHomeFBIIDService extends Service {
	private static final String TAG = CircleHomeFBIIDService.class.getCanonicalName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void updatePushToken(final Context context, String token) {
		// Null, empty and whitespace-only tokens are rejected before any request is built.
		if (token == null || token.trim().isEmpty()) {
			Logger.logWarn(TAG, "updatePushToken no token");
			return;
		}
		Logger.logDebug(TAG, "updatePushToken");
		HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context,
				"/api/UPDATE/overall/pushToken", new NameValuePair[] { new NameValuePair("value", token) });
		command.execute(new HttpCommand.JsonResponseHandler() {
			@Override
			public void handleResponse(JSONObject response) {
				if (ResponseParser.isSuccessResponse(response)) {
					// Only a success response stores a value. A server error and an exception both
					// delete the key, so an earlier success never outlives a failed update.
					CacheDatabase.storeValue(context, "lastPushRegistrationResult", ResponseParser.parseResult(response));
					Logger.logDebug(TAG, "updatePushToken registered");
				} else {
					CacheDatabase.deleteValue(context, "lastPushRegistrationResult");
					Logger.logWarn(TAG, "updatePushToken failed " + ResponseParser.parseError(response));
				}
			}

			@Override
			public void handleException(Exception e) {
				CacheDatabase.deleteValue(context, "lastPushRegistrationResult");
				Logger.logWarnThrowable(TAG, "updatePushToken exception", e);
			}
		});
	}
}
