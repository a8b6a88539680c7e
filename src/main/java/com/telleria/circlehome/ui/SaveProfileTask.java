/*
 * Syncs the edited profile through a ProfileSyncListener and blocks until the listener sets
 * completed. It then passes the succeeded flag to AssignDevicesActivity.onSaveResult.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CircleProfile;

class SaveProfileTask extends FragmentAsyncTask {

	final AssignDevicesActivity activity;
	final CircleProfile profile;
	final Context context;

	SaveProfileTask(AssignDevicesActivity activity, CircleProfile prof, Context context) {
		this.activity = activity;
		profile = prof;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		profile.syncProfileWithCircle(context, new ProfileSyncListener(this));
		// Without this wait, onPostExecute could report succeeded before the listener has set it.
		blockUntilCompletion();
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);
		activity.onSaveResult(succeeded);
	}
}
