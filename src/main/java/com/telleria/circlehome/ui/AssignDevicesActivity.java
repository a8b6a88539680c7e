/*
 * Lets the user pick devices from a freshly loaded device list and save them to the profile being
 * edited. Each resume starts a DeviceQueryTask. Its DeviceListCallback fills mDeviceList and swaps
 * in a new list view, and the task then restores earlier checks. The done button first looks for a
 * checked OUI device and may ask for confirmation. saveAssignments then moves the checked devices
 * to the editable profile and runs a SaveProfileTask, whose result goes to onSaveResult. Only one
 * background task is tracked at a time in currentTask, and its progress overlay is kept in
 * progressFragment.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Activity for assigning devices to a new profile The user selects devices and
 * assigns these to a profile and selects a profile to save
 */

public class AssignDevicesActivity extends NoLimitToolbarActivity {

	/**
	 * Shared as the log tag by the helper classes of this screen.
	 */
	final static String TAG = AssignDevicesActivity.class.getName();

	private RelativeLayout tutorialContainer;
	private FrameLayout listContainer;
	JSONObject responseJson;
	/**
	 * Replaced with a new list by DeviceListCallback on each load, and the adapter is given the
	 * new list through setDevices.
	 */
	ArrayList<DeviceInfo> mDeviceList;
	/**
	 * Holds the devices that were checked before a reload. DeviceQueryTask rebuilds it and uses
	 * contains on the new list, so a match depends on DeviceInfo equality.
	 */
	HashSet<DeviceInfo> mChecked;
	private ArrayList<DeviceAssignedAdapter.DeviceViewHolder> itemVH;
	DeviceAssignedAdapter adapter;
	OverScrollRecyclerView listView;
	/**
	 * Holds the view shown before the latest load. replaceListView removes it from the container
	 * and clears this field.
	 */
	OverScrollRecyclerView prevListView;

	// for the progress fragment
	private FragmentAsyncTask currentTask;
	/**
	 * Kept so that the next task can remove it in the same transaction that adds the overlay
	 * replacing it.
	 */
	private SyncLoadingFragment progressFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();

		CircleProfile prof = CircleProfile.getEditableInstance(context);
		prof.getAgeCategory();

		tutorialContainer = (RelativeLayout) findViewById(R.id.assignDevicesTutorialContainer);

		hideTutorial();

		listContainer = (FrameLayout) findViewById(R.id.assignDevicesListContainer);

		mDeviceList = new ArrayList<>();
		itemVH = new ArrayList<>();
		mChecked = new HashSet<>();
		// The adapter starts with the empty list and set made here. Later loads replace both
		// through setDevices and setCheckedDevices.
		adapter = new DeviceAssignedAdapter(context, listContainer, mDeviceList, mChecked);
	}

	private void hideTutorial() {
		tutorialContainer.setVisibility(View.GONE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.blue));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Runs on every resume, so coming back to this screen reloads the devices.
		// startDeviceQuery cancels any query still running.
		startDeviceQuery();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_assigndevices;
	}

	@Override
	protected void initContent() {
		setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite,
                R.string.assigndevices, R.string.done_caps);


		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "mImgBack onClick");
				androidx.core.app.ActivityCompat.finishAfterTransition(AssignDevicesActivity.this);

			}
		});
		
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "mTxtDone onClick");
				// Disabled so a second tap cannot start another save. The buttons are enabled
				// again by the cancel buttons of either dialog, by a failed save or by a finished
				// device query.
				setButtonsEnabled(false);
				Context context = getApplicationContext();
				boolean accountSetUp = CrashReporter.isAccountSetUp(context);
				
				// If a checked device is an OUI device, its alert takes over and its continue
				// button saves directly, so the save dialog is not shown in that case.
				if (hasOuiDeviceChecked()) return;
				
				if (!accountSetUp) {
					showSaveDialog();
				} else
					saveAssignments();

			}
		});

	}
	
	@Override
	public void onBackPressed(){
		Logger.logDebug(TAG, "onBackPressed");
		// While a query or a save runs, back goes to the progress fragment's animation instead of
		// leaving the screen.
		if (currentTask != null && currentTask.isRunning()) {
			progressFragment.animateBackPress();
		} else
			super.onBackPressed();
	}

	final void startDeviceQuery() {
		Context context = getApplicationContext();
		if (currentTask != null && currentTask.isRunning()) {
			currentTask.cancel(true);
		}
		currentTask = new DeviceQueryTask(this, context);
		// The old overlay is removed and the new one is added over android.R.id.content in one
		// transaction, so they do not stack.
		SyncLoadingFragment oldSyncFragment = progressFragment;
		progressFragment = new SyncLoadingFragment(currentTask);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setCustomAnimations(
				R.anim.frag_fadein, R.anim.frag_fadeout);
		if (oldSyncFragment != null) {
			ft.remove(oldSyncFragment);
		}
		ft.add(android.R.id.content, progressFragment).commit();
	}

	/**
	 * Changes the view tree, so it runs through ShowListRunnable on the UI thread after
	 * DeviceListCallback has set listView and prevListView. On the first load prevListView is
	 * null, so only the new view is added.
	 */
	final void replaceListView() {
		listView.setLoadIconColor(getResources().getColor(R.color.blue));
		listView.removeOverScrollViews(listContainer);
		if (prevListView != null) {
			prevListView.cancelAnimation();
			prevListView.hideOverScrollViews();
			listContainer.removeView(prevListView);
			prevListView = null;
		}
		listContainer.addView(listView);
		listView.addOverScrollViews(listContainer);
		listView.hideOverScrollViews();
		listContainer.invalidate();
		Logger.logDebug(TAG, "replaceListView finished");
	}

	final void setButtonsEnabled(boolean enabled) {
		backImage.setEnabled(enabled);
		doneText.setEnabled(enabled);
	}

	private void showSaveDialog() {
		String title = getString(R.string.areyousure);
		String message = getString(R.string.ob_saveprofile_msg);
		String yesText = getString(R.string.save_caps);
		String noText = getString(R.string.makechanges);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.logDebug(TAG, "showDialog mBtnSave onClick");
				saveAssignments();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Logger.logDebug(TAG, "mBtnDontSave onClick");
				setButtonsEnabled(true);
				dialog.cancel();
			}
		});
		AlertDialog popup = builder.create();
		popup.show();
	}

	private void showOuiAlert(DeviceInfo d) {
		Context ctx = getApplicationContext();
		String msg = CircleUiUtils.getStringWithReplacement(ctx, R.string.ouidevice_alert_msg,
				R.string.textreplace_devicename, d.getDisplayName());
		showConfirmDialog(R.string.ouidevice_alert_title, msg, R.string.continue_caps, R.string.cancel_caps,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveAssignments();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setButtonsEnabled(true);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Collects every checked device, clears its check and detaches it from any profile that owns
	 * it in the cache. It then sets the collected list on the editable profile and starts a
	 * SaveProfileTask the way startDeviceQuery starts its query. Example: with A and C checked out
	 * of A, B and C, the profile's list becomes [A, C] and both are unchecked. A failed save
	 * checks them again in onSaveResult.
	 */
	private void saveAssignments() {
		ArrayList<DeviceInfo> newlyChecked = new ArrayList<>();
		for (DeviceInfo d : mDeviceList) {

			if (d.getChecked()) {
				Logger.logDebug(TAG, "Assigning related device to user: " + d.getUid());
				newlyChecked.add(d);
				d.setChecked(false);
				CacheMediator ch = CacheMediator.getInstance();
				CircleProfile oldProfile = ch.getDeviceOwner(d);
				if (oldProfile != null)
					oldProfile.removeDevice(d);
			}
		}

		Context context = getApplicationContext();
		CircleProfile prof = CircleProfile.getEditableInstance(context);
		prof.setDeviceList(newlyChecked);

		if (currentTask != null && currentTask.isRunning()) {
			currentTask.cancel(true);
		}

		currentTask = new SaveProfileTask(this, prof, context);
		SyncLoadingFragment oldSyncFragment = progressFragment;
		progressFragment = new SyncLoadingFragment(currentTask);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setCustomAnimations(
				R.anim.frag_fadein, R.anim.frag_fadeout);
		if (oldSyncFragment != null) {
			ft.remove(oldSyncFragment);
		}
		ft.add(android.R.id.content, progressFragment).commit();

	}

	/**
	 * Stops at the first checked OUI device after showing its alert, so only that device is named
	 * even when several are checked.
	 */
	private boolean hasOuiDeviceChecked() {
		CacheMediator cache = CacheMediator.getInstance();
		for (DeviceInfo d : mDeviceList) {
			if (cache.isOUIDevice(d.getUid()) && d.getChecked()) {
				showOuiAlert(d);
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives the succeeded flag that SaveProfileTask passes in its onPostExecute.
	 */
	final void onSaveResult(boolean success) {
		Context ctx = getApplicationContext();
		if (!success) {
			Toast.makeText(ctx, R.string.toast_couldnotupdateuser, Toast.LENGTH_SHORT).show();
			// saveAssignments cleared the checks; the retry reads them again
			for (DeviceInfo d : CircleProfile.getEditableInstance(ctx).getDeviceList()) d.setChecked(true);
			setButtonsEnabled(true);
			return;
		}

		CrashReporter.initialize(ctx);
		boolean accountSetUp = CrashReporter.isAccountSetUp(ctx);
		CacheMediator ch = CacheMediator.getInstance();
		CircleProfile prof = CircleProfile.getEditableInstance(ctx);
		// The pid is read before resetEditableInstance replaces the profile, so the cached photo
		// is stored under the pid of the profile just saved.
		String pid = prof.getPid();
		if (ch.sBlobCache != null)
			CacheDatabase.storePhoto(ctx, pid, ch.sBlobCache);
		prof = CircleProfile.resetEditableInstance(ctx);
		ch.clearCacheForProfile(prof);
		ch.removeProfileCacheWithPid("");
		List<CircleProfile> profiles = ch.getCachedProfiles();
		for (CircleProfile profile : profiles)
			Logger.logDebug(TAG, "profiles now profile " + profile + " name: " + profile.getName() + " pid "
					+ profile.getPid() + " bmp " + profile.getPhotoBitmap());

		if (accountSetUp) {
			CircleUiUtils.openHomeActivity(this);
			finish();
		} else {

			boolean isOnRouter = RouterUtils.isOnRouter(ctx);

			Intent intent = new Intent();
			// With CLEAR_TOP, an OBPagerActivity already in the task is brought forward and the
			// activities above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ctx, OBPagerActivity.class);
			// The extra is a card ordinal taken from one of two enums, chosen by
			// RouterUtils.isOnRouter. It tells OBPagerActivity which card to show next.
			intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", isOnRouter ? Constants.OBCardRouter.CONFIRMADDPROFILE
					.ordinal() : Constants.OBCardPhysical.CONFIRMADDPROFILE.ordinal());
			startActivity(intent);
			setResult(RESULT_OK);
			finish();

		}
	}
}
