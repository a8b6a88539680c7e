/*
 * Background task that switches time limits on for a profile and sends its time-limit settings to
 * the server, waiting on the request before it finishes. The profile's dirty flag is captured when
 * the task is built and written back in onPostExecute. The profile therefore keeps the dirty state
 * it had before the task ran, whatever the outcome.
 */
package com.telleria.circlehome.logic;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.net.HttpCommand;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SetTimeLimitsTask extends FragmentAsyncTask {
	private static final String TAG = SetTimeLimitsTask.class.getCanonicalName();

	protected Context context;
	protected CircleProfile profile;
	protected boolean restoreDirty;
	
	public SetTimeLimitsTask(Context context, CircleProfile profile) {
		this.context = context;
		this.profile = profile;
		// Read here, before the task runs, so onPostExecute can restore the dirty state from
		// before the sync.
		this.restoreDirty = profile.isDirty();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Logger.logDebug(TAG, "SetTimeLimitsTask onPostExecute restoreDirty=" + restoreDirty);
		profile.setDirtyFlag(restoreDirty);
	}
	
	@Override
	protected Void doInBackground(Void... voids) {
		profile.setTimeLimitsEnabled(true);
		String pid = profile.getPid();
		ArrayList<TimeLimitInfo> timeLimitsList= profile.getTimeLimitsList();
		HashMap<String,String> categoryMap = profile.getCategoryStateMap();
		HashMap<String,String> platformMap = profile.getPlatformStateMap();
		String weekend = profile.getWeekendString();
		// Both handler methods set completed. succeeded is true only for a response that
		// ResponseParser accepts as a success, and an exception counts as a failure.
		CircleProfile.syncTimeLimits(context, pid, timeLimitsList, categoryMap, platformMap, true, weekend, null,
				new HttpCommand.JsonResponseHandler() {
					@Override
					public void handleResponse(JSONObject resp) {
						Logger.logDebug(TAG, "syncTimeLimits request complete. JSON: " + resp);
						boolean success = ResponseParser.isSuccessResponse(resp);
						if (!success) {
							completed = true;
							succeeded = false;
							return;
						}
						succeeded = true;
						completed = true;
					}
					@Override
					public void handleException(Exception e) {
						Logger.logDebug(TAG, "syncTimeLimits error");
						completed = true;
						succeeded = false;
					}
				}
		);
		blockUntilCompletion();
		return null;
	}
}
