/*
 * Lets the user push tonight's bedtime for one profile later by a chosen number of minutes, send
 * that change, and then open the confirmation screen. onCreate hands the profile's off-time
 * rewards map to CacheMediator and builds a NumberPicker whose indices map to minute offsets. The
 * send button writes one OffTimeRewardInfo for tonight's bedtime record into the map, then starts
 * SendRewardTask behind a SyncLoadingFragment. The task calls profile.syncOffTimesRewards and
 * polls a flag set by the response handler. On success it opens RewardSentActivity; on failure,
 * and when the screen is left, the map held by CacheMediator is set back on the profile.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.SyncProfileListener;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeRewardInfo;
import com.telleria.circlehome.net.HttpCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

public class RewardLateBedTimeActivity extends CircleBaseActivity {
	private static final String TAG = "com.telleria.circlehome.ui.RewardLateBedTimeActivity";

	/**
	 * Bedtime record id to its list of rewards, taken from the profile in onCreate; a send click
	 * replaces the entry for tonight's record.
	 */
	private HashMap<Integer, ArrayList<OffTimeRewardInfo>> offTimeRewards;
	/**
	 * Picker index to minute offset from tonight's bedtime, so onValueChange can turn the selected
	 * index into selectedMinutes.
	 */
	private HashMap<Integer, Integer> minuteOffsets;
	/**
	 * Null until the first send click; onBackPressed reads its status to decide whether leaving is
	 * allowed.
	 */
	private SendRewardTask sendTask;
	/**
	 * Loading overlay for the current send; each click builds a new one and removes the previous
	 * one.
	 */
	private SyncLoadingFragment waitFragment;
	/**
	 * Offset in minutes chosen in the picker; 0 means no change and keeps the send button
	 * disabled.
	 */
	private int selectedMinutes;
	private ImageView backButton;
	private ImageView profileImage;
	private TextView instructionsText;
	private TextView initialText;
	private NumberPicker minutePicker;
	private TextView tonightTimeText;
	private TextView tonightAtText;
	private Button sendButton;

	@Override
	public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
		// Leaves when no send has started or the last task is in any state other than PENDING or
		// RUNNING; otherwise the screen stays and the overlay reacts instead.
		if(sendTask == null || 
				!(sendTask.getStatus() == AsyncTask.Status.PENDING
						|| sendTask.getStatus() == AsyncTask.Status.RUNNING)) {
			super.onBackPressed();
			// Sets the map held by CacheMediator back on the profile and clears its dirty flag
			// before finishing.
			finishActivity();
		} else {
			Logger.logDebug(TAG, "onBackPressed ignoring, task running");
			// Not null here, because sendTask only becomes non-null in the send click, which also
			// creates waitFragment.
			waitFragment.animateBackPress();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewardlatebedtime);

		final CircleProfile profile = CircleProfile.getEditableInstance(this);
		// Handed over before any edit, so finishActivity and a failed send can set this map back
		// on the profile.
		CacheMediator.getInstance().setCachedOffTimeRewardsMap(profile.getOffTimeRewardsMap());
		offTimeRewards = profile.getOffTimeRewardsMap();
		waitFragment = null;
		selectedMinutes = 0;

		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tonightTimeText = (TextView) findViewById(R.id.txtRewardLateBedTimeTonightTime);
		tonightAtText = (TextView) findViewById(R.id.txtRewardLateBedTimeTonightAt);
		profileImage = (ImageView) findViewById(R.id.imgRewardLateBedTimeProfilePhoto);
		instructionsText = (TextView) findViewById(R.id.txtLateBedTimeInstructions);
		initialText = (TextView) findViewById(R.id.txtInitial); 

		String instructionsTemplate = getResources().getString(R.string.rewardcreatetypebedtimeinstructions);
		String instructionsField = getResources().getString(R.string.textreplace_user);
		String userName = profile.getName();
		if(userName == null) {
			Logger.logWarn(TAG, "Name expected, got null");
			userName = "";
		}
		String instructionsText = instructionsTemplate.replace(instructionsField, userName);
		this.instructionsText.setText(instructionsText);

		sendButton = (Button)findViewById(R.id.btnRewardLateBedTimeSend);
		// Starts disabled and grey; onValueChange enables it only when selectedMinutes is above 0.
		sendButton.setEnabled(false);
		sendButton.setBackgroundColor(getResources().getColor(R.color.lightgray));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against a click arriving while the button is disabled.
				if(!sendButton.isEnabled()) {
					Logger.logDebug(TAG, "mBtnSend onClick disabled");
					return;
				}
				// Send reward (in background thread)
				if(profile.getBedTimeInfoTonight() != null) {
					// With no bedtime record tonight this branch is skipped and the task still
					// syncs the map as it is.
					int bedTimeRecId = profile.getBedTimeInfoTonight().getId();
					OffTimeRewardInfo rewardBedTime = new OffTimeRewardInfo(
							bedTimeRecId, // BedTimeRecId
							selectedMinutes, // minutes
							"0");
					ArrayList<OffTimeRewardInfo> bedTimeExtensions = new ArrayList<OffTimeRewardInfo>();
					bedTimeExtensions.add(rewardBedTime);
					// put replaces any earlier list for this record, so repeated sends keep a
					// single reward per bedtime record.
					offTimeRewards.put(bedTimeRecId, bedTimeExtensions);
				} else {
					Logger.logDebug(TAG, "No BedTime Set today");
				}
				sendTask = new SendRewardTask().setResultListener(new SendRewardResultListener());
				// The old overlay is removed in the same transaction that adds the new one, so
				// only one shows at a time.
				SyncLoadingFragment oldLoadingFragment = waitFragment;
				waitFragment = new SyncLoadingFragment(sendTask);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.frag_fadein, 
								R.anim.frag_fadeout);
				if(oldLoadingFragment != null) {
					transaction = transaction.remove(oldLoadingFragment);
				}
				transaction
					.add(R.id.rewardlatebedtimerootcontainer, waitFragment)
					.commit();
			}
		});
		// Minute picker: from tonight's bedtime up to the latest possible extension
		int maxExtensionIndex = CircleUiUtils.getMaxPossibleLateBedTimeIndex(profile.getBedTimeInfoTonight().getDurationMinutes());
		// Indices run from 0 to maxExtensionIndex; each is shown with a label from
		// generateBedTimePickerValues rather than the raw number.
		minutePicker = (NumberPicker) findViewById(R.id.npRewardLateBedTime);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(maxExtensionIndex);
		ArrayList<String> displayedValueList = CircleUiUtils.generateBedTimePickerValues(0, 
				maxExtensionIndex, 
				profile.getBedTimeCalendarObjectTonight(), 
				getApplicationContext());
		String[] displayedValues = new String[displayedValueList.size()];
		// Fills the presized array, which setDisplayedValues needs to have one entry per index.
		displayedValueList.toArray(displayedValues);
		minutePicker.setDisplayedValues(displayedValues);
		minutePicker.setWrapSelectorWheel(true);
		// update tonight time TextViews when user selects new value
		Integer[] bedTimeRewardValues = CircleUiUtils.generateBedTimeRewardValues(0, 
				maxExtensionIndex, 
				profile.getBedTimeCalendarObjectTonight());
		// For example, if bedTimeRewardValues were {0, 15, 30}, index 2 would map to 30 minutes.
		minuteOffsets = new HashMap<Integer, Integer>();
		for(int i = 0; i < bedTimeRewardValues.length; i++) {
			int value = bedTimeRewardValues[i];
			minuteOffsets.put(i, value);
		}
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker,
					int oldVal, int newVal) {
				BedTimeInfo bedTimeInfo = profile.getBedTimeInfoTonight();
				// The lookup key is the picker index; the value is the minute offset used for
				// display and for the reward sent.
				selectedMinutes = minuteOffsets.get(newVal);
				Context context = getApplicationContext();
				// Shadows the outer profile by fetching the editable instance again.
				CircleProfile profile = CircleProfile.getEditableInstance(context);
				// A new calendar copied from tonight's bedtime, so adding minutes leaves the
				// profile's own calendar untouched; e.g. 21:00 plus 30 gives 21:30.
				Calendar bedTimeTonightWithOffset = new GregorianCalendar();
				bedTimeTonightWithOffset.setTimeInMillis(
						profile.getBedTimeCalendarObjectTonight().getTimeInMillis());
				bedTimeTonightWithOffset.add(GregorianCalendar.MINUTE, selectedMinutes);
				String tonightTimeDisplay = CircleUiUtils.formatTimeStamp(bedTimeTonightWithOffset, 
						context);
				String atText;
				// When the offset equals the whole bedtime duration, the text shows the no-bedtime
				// string and the "at" label is blanked.
				if(selectedMinutes == bedTimeInfo.getDurationMinutes()) {
					tonightTimeDisplay = getString(R.string.rewardcreatetypenobedtime);
					atText = "";
				} else {
					atText = getString(R.string.rewardlatebedtimetonightat);
				}
				tonightTimeText.setText(tonightTimeDisplay);
				tonightAtText.setText(atText);
				// color time if user has changed value
				if(selectedMinutes > 0) {
					tonightTimeText.setTextColor(context.getResources().getColor(R.color.rewardsgreen));
					// Any offset above 0 enables sending; going back to index 0 disables it again.
					sendButton.setEnabled(true);
					sendButton.setBackgroundResource(R.drawable.ripple_whiteonreward);
				} else {
					tonightTimeText.setTextColor(context.getResources().getColor(R.color.black));
					sendButton.setEnabled(false);
					sendButton.setBackgroundColor(getResources().getColor(R.color.lightgray));
				}
			}
		});
		// Keep the picker's children from taking focus
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logDebug(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Logger.logDebug(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.logDebug(TAG, "onResume");
		super.onResume();

		final CircleProfile profile = CircleProfile.getEditableInstance(this);
		
		// update UI
		initialText.setText(profile.getInitial());
		// Without a photo, the initial is shown over an age-category background and any previous
		// image is cleared.
		if(profile.getPhotoBitmap() == null) {
			Logger.logDebug(TAG, "No photo bitmap for user " + profile.getName());
			this.initialText.setVisibility(View.VISIBLE);
			int defaultResourceId = profile.getFlatResIdForAgeCategory(getResources());
			this.profileImage.setBackgroundResource(defaultResourceId);
			this.profileImage.setImageDrawable(null);
		} else {
			this.profileImage.setImageDrawable(CircleUiUtils.makeRoundDrawableForProfile(this, profile.getPhotoBitmap(), profile));
			this.initialText.setVisibility(View.INVISIBLE);
		}
		Context context = getApplicationContext();
		// Converts 4 dp to pixels for the padding around the photo.
		int paddingPx = (int) CircleUiUtils.dpToPx(context, 4);
		this.profileImage.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		// Shows tonight's bedtime without any offset on each resume; the picker's current
		// selection is not applied here.
		String tonightTimeDisplay = CircleUiUtils.formatTimeStamp(profile.getBedTimeCalendarObjectTonight(), 
				context);
		this.tonightTimeText.setText(tonightTimeDisplay);
		CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.lightgray));
	}

	@Override
	protected void onStart() {
		Logger.logDebug(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.logDebug(TAG, "onStop");
		super.onStop();
	}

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
		profile.setOffTimeRewardsMap(CacheMediator.getInstance().getCachedOffTimeRewardsMap());
		profile.setDirtyFlag(false);
		finish();		
	}

	
	/**
	 * Runs the rewards sync off the main thread and blocks its worker by polling until the
	 * response handler reports a result.
	 */
	class SendRewardTask extends FragmentAsyncTask {
		/**
		 * Profile captured when the task is built, used for the sync and for setting the map back
		 * after a failure.
		 */
		final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
		/**
		 * volatile so the polling loop in doInBackground sees a write made by the response handler
		 * on another thread.
		 */
		volatile boolean done = false;
		boolean success = false;
		SendRewardResultListener resultListener;

		@Override
		protected void onCancelled(Void v) {
			super.onCancelled(v);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// On success, EXTRA_REWARDSSENT of 1 makes RewardSentActivity pick the singular
			// message.
			if(done && success) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), 
						RewardSentActivity.class);
				intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSSENT", 1);
				intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
				intent.putExtra("com.telleria.circlehome.EXTRA_OUTANIM", R.anim.fadeout);
				startActivity(intent);
			} else {
				Logger.logDebug(TAG, "Send reward query failed");
				Toast.makeText(getApplicationContext(), R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
				// Sets the map held by CacheMediator back on the profile, dropping the reward
				// added by the click.
				profile.setOffTimeRewardsMap(CacheMediator.getInstance().getCachedOffTimeRewardsMap());
			}
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			HttpCommand.JsonResponseHandler responseHandler = new HttpCommand.JsonResponseHandler() {
				@Override
				public void handleException(Exception e) {
					Logger.logDebugThrowable(TAG, "syncBedTimeExtensions handleException=", e);
					// Locks on the handler object, so whichever of the exception or the response
					// sets done first wins and the later one is ignored.
					synchronized(this) {
						if(done) {
							Logger.logDebug(TAG, "syncBedTimeExtensions handleResponse ignoring, complete");
							return;
						}
						done = true;
						success = false;
					}
				}
				@Override
				public void handleResponse(JSONObject response) {
					Logger.logDebug(TAG, "syncBedTimeExtensions handleResponse response=" + response);
					// A non-success response ends the wait with success false, set outside the
					// lock.
					if(!ResponseParser.isSuccessResponse(response)) {
						done = true;
						success = false;
						return;
					}
					synchronized(this) {
						if(done) {
							Logger.logDebug(TAG, "syncBedTimeExtensions handleResponse ignoring, complete");
							return;
						}
						success = true;
						done = true;
					}
				}
			};
	
			// Starts the request; the returned command is kept only so a cancelled task can cancel
			// it.
			HttpCommand command = profile.syncOffTimesRewards(getApplicationContext(), responseHandler);
			// Polls every 300 ms; an interrupt is only logged, so the loop ends only when done is
			// set or the task is cancelled.
			while(!done) {
				if(!isCancelled()) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Logger.logDebugThrowable(TAG, "syncOffTimes loading fragment interrupted", e);
					}
				} else {
					command.cancel();
					break;
				}
			}
			return null;
		}
		
		/**
		 * Returns this so the listener can be set in the same expression that builds the task.
		 */
		SendRewardTask setResultListener(SendRewardResultListener listener) {
			resultListener = listener;
			return this;
		}
	}
	
	/**
	 * Records a sync outcome: querySuccess true with queryResult "success" on completion, or false
	 * with the failure text.
	 */
	class SendRewardResultListener extends SyncProfileListener {
		String queryResult = null;
		boolean querySuccess = false;
		@Override
		public void onSyncComplete() {
			queryResult = "success";
			querySuccess = true;
		}
		@Override
		public void onSyncFailed(String result) {
			queryResult = result;
			querySuccess = false;
		}
	}

}
