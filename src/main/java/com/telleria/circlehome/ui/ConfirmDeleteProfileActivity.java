/*
 * Confirms and then carries out the deletion of the editable CircleProfile. RESULT_CANCELED is set
 * at creation, so every exit except a successful delete returns it. The delete button locks all
 * three exits and calls CircleMediator.deleteUser, whose callbacks hop to the UI thread. Success
 * clears the profile from the cache, resets the editable instance and opens home; failure shows a
 * toast and closes.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.CrashReporter;
import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;

/**
 * Asks before deleting the profile being edited, then deletes it on Circle. On success the
 * profile leaves the cache and the home screen opens (RESULT_OK); on failure the caller gets
 * RESULT_CANCELED and stays.
 */
public class ConfirmDeleteProfileActivity extends FadeTransitionActivity {
	private static final String TAG = ConfirmDeleteProfileActivity.class.getName();
	private ImageView dimView;
	private Button cancelButton;
	private Button deleteButton;
	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmdeleteprofile);
		fadeTransitionEnabled = false;
		setResult(Activity.RESULT_CANCELED);
		final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());

		dimView = (ImageView) findViewById(R.id.imgConfirmDeleteProfileDim);
		cancelButton = (Button) findViewById(R.id.btnCancelDeleteProfile);
		deleteButton = (Button) findViewById(R.id.btnDeleteProfile);
		messageView = (TextView) findViewById(R.id.txtConfirmDeleteProfileMessage);
		messageView.setText(CircleUiUtils.getStringWithReplacement(this, R.string.deleteprofile_msg,
				R.string.textreplace_user, profile.getName() == null ? "" : profile.getName()));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sound effects are switched off around the forwarded click, so a tap on the
				// background makes no click sound; they are then restored for real taps on Cancel.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so a second tap cannot send a second request.
				deleteButton.setEnabled(false);
				cancelButton.setEnabled(false);
				// Removing the dim listener stops a background tap from closing the screen while
				// the request runs.
				dimView.setOnClickListener(null);
				deleteProfile(profile);
			}
		});
	}

	private void deleteProfile(final CircleProfile profile) {
		final String pid = profile.getPid();
		Logger.logDebug(TAG, "deleteProfile pid=" + pid);
		CircleMediator.deleteUser(getApplicationContext(), profile, new RetryableCommand() {
			@Override
			public void onSuccess(String result) {
				Logger.logDebug(TAG, "Delete userpid: " + pid + " success");
				runOnUiThread(new Runnable() {
					public void run() {
						CacheMediator cacheMediator = CacheMediator.getInstance();
						// The profile is removed both from the profile store and from its per-pid
						// cache, each keyed by the pid read before the call.
						cacheMediator.removeProfile(ConfirmDeleteProfileActivity.this, pid);
						cacheMediator.removeProfileCacheWithPid(pid);
						CrashReporter.reportPending(getApplicationContext());
						CircleProfile.resetEditableInstance(getApplicationContext());
						// The result is set before finish so the caller receives RESULT_OK; home
						// then opens from this activity's context.
						ConfirmDeleteProfileActivity.this.setResult(Activity.RESULT_OK);
						finish();
						CircleUiUtils.openHomeActivity(ConfirmDeleteProfileActivity.this);
					}
				});
			}

			@Override
			public void onFailure(String reason) {
				Logger.logWarn(TAG, "Delete user failure " + reason);
				runOnUiThread(new Runnable() {
					public void run() {
						CircleUiUtils.showCantConnectToast(getApplicationContext());
						finish();
					}
				});
			}
		});
	}
}
