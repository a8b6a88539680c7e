/*
 * Drives the skip-off-time reward flow. onCreate makes sure the editable profile has a rewards
 * map, caches a copy of it, and hands the list and the send button to the adapter. Send builds a
 * SendRewardTask sized by sentItems and shows it in a new SyncLoadingFragment that replaces any
 * earlier one. The task waits in the background for the sync reply, then opens RewardSentActivity
 * on success or shows a toast on failure. Back is refused while the task runs; otherwise
 * finishActivity puts the cached copy back and clears the dirty flag.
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
import com.telleria.circlehome.model.OffTimeRewardInfo;
import com.telleria.circlehome.net.HttpCommand;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reward screen for skipping today's off times. The adapter lists the enabled off times that
 * occur today without a reward, and puts a full-length reward into offTimeRewardsMap (the
 * profile's own map) for each selected one. Send sends all off-time rewards; back restores the
 * snapshot taken on create.
 */
public class RewardDisableOffTimeActivity extends CircleBaseActivity {
	private static final String TAG = "com.telleria.circlehome.ui.RewardDisableOffTimeActivity";

	/**
	 * The same object as the profile's map, so changes made through it change the profile directly
	 * until finishActivity swaps in the copy.
	 */
	HashMap<Integer, ArrayList<OffTimeRewardInfo>> offTimeRewardsMap;
	// Names of the selected off times.
	private final ArrayList<String> sentItems = new ArrayList<String>();

	private RewardDisableOffTimeAdapter adapter;
	private SendRewardTask sendTask;
	private SyncLoadingFragment waitFragment;
	private Button sendButton;

	/**
	 * Returns the live list, not a copy. Its size when send is tapped becomes rewardCount, so
	 * three names give 3 in EXTRA_REWARDSSENT.
	 */
	ArrayList<String> getSentItems() {
		return sentItems;
	}

	@Override
	public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
		// A task that is null or no longer running lets back through. A running one keeps the
		// screen and only animates the overlay, so the snapshot is never restored while the sync
		// is still in flight.
		if (sendTask == null || !sendTask.isRunning()) {
			super.onBackPressed();
			// Restores the snapshot after the back press, so edits that were not sent are dropped.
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
		setContentView(R.layout.activity_rewarddisableofftime);

		CircleProfile profile = CircleProfile.getEditableInstance(this);
		offTimeRewardsMap = profile.getOffTimeRewardsMap();
		// A profile without a map gets an empty one attached, so the adapter and the sync always
		// work on a non-null map shared with the profile.
		if (offTimeRewardsMap == null) {
			offTimeRewardsMap = new HashMap<Integer, ArrayList<OffTimeRewardInfo>>();
			profile.setOffTimeRewardsMap(offTimeRewardsMap);
		}
		// A copy taken before any edit, so back or a failed send can restore it.
		CacheMediator.getInstance().setCachedOffTimeRewardsMap(
				new HashMap<Integer, ArrayList<OffTimeRewardInfo>>(offTimeRewardsMap));

		ImageView backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendButton = (Button) findViewById(R.id.btnRewardDisableOffTimeSend);
		// Enabled by the adapter while at least one off time is selected.
		sendButton.setEnabled(false);
		sendButton.setBackgroundColor(getResources().getColor(R.color.lightgray));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores a click that reaches the listener while nothing is selected.
				if (!sendButton.isEnabled()) {
					return;
				}
				sendTask = new SendRewardTask(sentItems.size());
				// Any old overlay is removed in the same transaction that adds the new one, so
				// only one overlay is in the container.
				SyncLoadingFragment oldFragment = waitFragment;
				waitFragment = new SyncLoadingFragment(sendTask);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
				if (oldFragment != null) {
					transaction = transaction.remove(oldFragment);
				}
				transaction.add(R.id.rewarddisableofftimerootcontainer, waitFragment).commit();
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvRewardDisableOffTime);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new RewardDisableOffTimeAdapter(this);
		adapter.initFromCache(getApplicationContext(), recyclerView, sendButton);
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.lightgray));
	}

	/**
	 * Fixed slide animations replace the base class's choice entirely.
	 */
	@Override
	protected int getEnterAnimation() {
		return R.anim.slideinfrombottom;
	}

	@Override
	protected int getExitAnimation() {
		return R.anim.slideouttobottom;
	}

	private void finishActivity() {
		CircleProfile profile = CircleProfile.getEditableInstance(this);
		// Puts back the map copied in onCreate and clears the dirty flag, so edits that were not
		// sent are discarded.
		profile.setOffTimeRewardsMap(CacheMediator.getInstance().getCachedOffTimeRewardsMap());
		profile.setDirtyFlag(false);
		finish();
	}

	class SendRewardTask extends FragmentAsyncTask {
		/**
		 * Read from the editable instance when the task is constructed, that is, on the send tap.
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
			// Success needs both flags. An exception sets completed with succeeded false, and a
			// reply that is not a success response ends the same way: in the toast branch.
			if (completed && succeeded) {
				Intent intent = new Intent();
				intent.setClass(context, RewardSentActivity.class);
				// The count was fixed when send was tapped, not taken from the list at completion.
				intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSSENT", rewardCount);
				intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
				intent.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
				startActivity(intent);
			} else {
				Logger.logDebug(TAG, "Send reward query failed");
				// The selection stays so the user can send again; back restores the snapshot.
				Toast.makeText(context, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The handler sets succeeded and completed, which onPostExecute reads once
			// blockUntilCompletion has returned.
			HttpCommand command = profile.syncOffTimesRewards(getApplicationContext(),
					new HttpCommand.JsonResponseHandler() {
				@Override
				public void handleException(Exception e) {
					Logger.logDebugThrowable(TAG, "syncOffTimesRewards handleException", e);
					succeeded = false;
					completed = true;
				}

				@Override
				public void handleResponse(JSONObject response) {
					Logger.logDebug(TAG, "syncOffTimesRewards handleResponse response=" + response);
					succeeded = ResponseParser.isSuccessResponse(response);
					completed = true;
				}
			});
			blockUntilCompletion();
			// When the task was cancelled during the wait, the pending command is cancelled as
			// well.
			if (isCancelled()) {
				command.cancel();
			}
			return null;
		}
	}
}
