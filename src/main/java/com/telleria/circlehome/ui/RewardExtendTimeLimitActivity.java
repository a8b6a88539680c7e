/*
 * Lets the user give one-off extra minutes for today on the profile's time limits. onCreate first
 * copies the editable profile's time-limit rewards into CacheMediator as a snapshot, before
 * anything changes. The adapter then fills extensionMinutesMap and enables Send. sendRewards
 * merges the picked minutes into a copy of that snapshot, puts the result on the profile and
 * starts SendRewardTask behind a SyncLoadingFragment overlay. A failed send or leaving by back
 * puts the snapshot back on the profile, so edits that were not sent do not stay on it.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitRewardInfo;
import com.telleria.circlehome.net.HttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reward screen for extending today's time limits. The adapter lists the limits that apply today
 * and have no reward yet, and writes the chosen extra minutes per time-limit id into
 * extensionMinutesMap. Send adds those as today's rewards to the profile and sends all time-limit
 * rewards; on failure the cached map is restored.
 */
public class RewardExtendTimeLimitActivity extends CircleBaseActivity {
	private static final String TAG = "com.telleria.circlehome.ui.RewardExtendTimeLimitActivity";

	// Extra minutes chosen per time-limit id; 0 means no reward for that limit.
	HashMap<String, Integer> extensionMinutesMap = new HashMap<String, Integer>();

	private RewardExtendTimeLimitAdapter adapter;
	/**
	 * Null until the first send; onBackPressed checks it to block leaving while a send is under
	 * way.
	 */
	private SendRewardTask sendTask;
	/**
	 * The overlay of the latest send; the next send removes it in the same transaction that adds
	 * the new one.
	 */
	private SyncLoadingFragment waitFragment;
	private Button sendButton;

	@Override
	public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
		// Back is only honoured when no send has started or the last one is no longer running;
		// otherwise the overlay pulses and the screen stays.
		if (sendTask == null || !sendTask.isRunning()) {
			super.onBackPressed();
			// Runs after the system back handling and restores the snapshot, clearing the dirty
			// flag.
			finishActivity();
		} else {
			Logger.logDebug(TAG, "onBackPressed ignoring, task running");
			waitFragment.animateBackPress();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewardextendtimelimit);

		// Final because the Send listener captures it; finishActivity and SendRewardTask each
		// fetch the editable profile again themselves.
		final CircleProfile profile = CircleProfile.getEditableInstance(this);
		// A copy taken before any edit, so back or a failed send can restore it.
		HashMap<String, ArrayList<TimeLimitRewardInfo>> current = profile.getTimeLimitRewardsMap();
		// Only the map is copied, not the lists inside it. A null map stays null: sendRewards
		// treats it as empty, while a restore puts null back on the profile.
		CacheMediator.getInstance().setCachedTimeLimitRewardsMap(current == null ? null
				: new HashMap<String, ArrayList<TimeLimitRewardInfo>>(current));

		ImageView backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendButton = (Button) findViewById(R.id.btnRewardExtendTimeLimitSend);
		// Enabled by the adapter once an extension above 0 is picked.
		sendButton.setEnabled(false);
		// The gray background goes with the disabled state the button starts in.
		sendButton.setBackgroundColor(getResources().getColor(R.color.lightgray));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are dropped while the button is disabled.
				if (!sendButton.isEnabled()) {
					return;
				}
				sendRewards(profile);
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvRewardExtendTimeLimit);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new RewardExtendTimeLimitAdapter(this);
		adapter.initFromCurrentEditableProfile(getApplicationContext(), recyclerView, sendButton);
		recyclerView.setAdapter(adapter);
	}

	private void sendRewards(CircleProfile profile) {
		// Built on a copy of the snapshot, so the snapshot itself stays unchanged for a restore.
		HashMap<String, ArrayList<TimeLimitRewardInfo>> saved = CacheMediator.getInstance().getCachedTimeLimitRewardsMap();
		HashMap<String, ArrayList<TimeLimitRewardInfo>> rewards = saved == null
				? new HashMap<String, ArrayList<TimeLimitRewardInfo>>()
				: new HashMap<String, ArrayList<TimeLimitRewardInfo>>(saved);
		// Counts only entries above 0; this number is what RewardSentActivity receives.
		int count = 0;
		for (Map.Entry<String, Integer> entry : extensionMinutesMap.entrySet()) {
			Integer minutes = entry.getValue();
			// Null or non-positive minutes mean no reward for that limit and add nothing.
			if (minutes == null || minutes <= 0) {
				continue;
			}
			ArrayList<TimeLimitRewardInfo> list = rewards.get(entry.getKey());
			// The list is copied before the add, because the map copy above is shallow and the
			// snapshot's own list must not gain the new entry. Example: snapshot {"12": [A]} and
			// picks {"12": 15, "30": 0} give rewards {"12": [A, (12, 15, "0")]} and count 1.
			list = list == null ? new ArrayList<TimeLimitRewardInfo>() : new ArrayList<TimeLimitRewardInfo>(list);
			// Date "0" stands for today.
			list.add(new TimeLimitRewardInfo(entry.getKey(), minutes, "0"));
			rewards.put(entry.getKey(), list);
			count++;
		}
		// The profile now holds the merged map; only a failed send or back replaces it with the
		// snapshot again.
		profile.setTimeLimitsRewardsMap(rewards);
		Logger.logDebug(TAG, "sendRewards count=" + count);
		// Each send gets a new task. Every send starts from the snapshot, so pressing Send again
		// after a failure does not add the same reward twice.
		sendTask = new SendRewardTask(count);
		SyncLoadingFragment oldFragment = waitFragment;
		waitFragment = new SyncLoadingFragment(sendTask);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		if (oldFragment != null) {
			transaction = transaction.remove(oldFragment);
		}
		// Adding the fragment is what starts the task: SyncLoadingFragment executes a pending task
		// in its onResume.
		transaction.add(R.id.rewardextendtimelimitrootcontainer, waitFragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.lightgray));
	}

	@Override
	protected int getEnterAnimation() {
		return R.anim.slideinfrombottom;
	}

	@Override
	protected int getExitAnimation() {
		return R.anim.slideouttobottom;
	}

	/**
	 * Every exit by back goes through here. The snapshot replaces whatever rewards the profile
	 * holds and the dirty flag is cleared, so nothing picked on this screen stays pending on the
	 * profile.
	 */
	private void finishActivity() {
		CircleProfile profile = CircleProfile.getEditableInstance(this);
		profile.setTimeLimitsRewardsMap(CacheMediator.getInstance().getCachedTimeLimitRewardsMap());
		profile.setDirtyFlag(false);
		finish();
	}

	/**
	 * An inner class, so it can use the activity's context and startActivity; the completed and
	 * succeeded flags it sets belong to FragmentAsyncTask.
	 */
	class SendRewardTask extends FragmentAsyncTask {
		/**
		 * Fetched when the task is built, which happens inside sendRewards.
		 */
		final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
		final int rewardCount;

		SendRewardTask(int rewardCount) {
			this.rewardCount = rewardCount;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			Context context = getApplicationContext();
			// Both flags must be set for success; an exception, or a response that ResponseParser
			// does not accept, leaves succeeded false.
			if (completed && succeeded) {
				Intent intent = new Intent();
				intent.setClass(context, RewardSentActivity.class);
				intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSSENT", rewardCount);
				intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
				intent.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
				startActivity(intent);
			} else {
				Logger.logDebug(TAG, "Send reward query failed");
				Toast.makeText(context, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
				// Undoes the merge from sendRewards. extensionMinutesMap keeps the picks, so Send
				// can be pressed again.
				profile.setTimeLimitsRewardsMap(CacheMediator.getInstance().getCachedTimeLimitRewardsMap());
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Sends the profile's time-limit rewards; the handler reports back only through the
			// completed and succeeded flags.
			HttpCommand command = profile.syncTimeLimitsRewards(getApplicationContext(),
					new HttpCommand.JsonResponseHandler() {
				@Override
				public void handleException(Exception e) {
					Logger.logDebugThrowable(TAG, "syncTimeLimitsRewards handleException", e);
					succeeded = false;
					completed = true;
				}

				@Override
				public void handleResponse(JSONObject response) {
					Logger.logDebug(TAG, "syncTimeLimitsRewards handleResponse response=" + response);
					succeeded = ResponseParser.isSuccessResponse(response);
					completed = true;
				}
			});
			// After blockUntilCompletion returns, a cancelled task also cancels the HTTP command
			// it started.
			blockUntilCompletion();
			if (isCancelled()) {
				command.cancel();
			}
			return null;
		}
	}
}
