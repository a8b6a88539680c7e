/*
 * Shows a summary sentence with the enabled and total device counts above a scrolling device list,
 * and lets a device be deactivated behind a loading card. onCreate builds the adapter and the
 * RecyclerView inside the list container. Every onResume calls loadDevices, which runs a refresh
 * task on the UI thread and then starts a device fetch whose callback holds this activity.
 * updateUi reads the shared devices list and the two counts, so those must be filled before it is
 * called. deactivateDevice replaces the previous loading fragment with a new one.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.DeviceListAdapter;
import com.telleria.circlehome.model.Device;
import com.telleria.circlehome.net.CircleApiClient;
import app.support.Logger;

import java.util.ArrayList;

public class CircleGoSummaryActivity extends BaseFragmentActivity {
	static final String TAG = CircleGoSummaryActivity.class.getCanonicalName();
	
	TextView summaryText;
	private RelativeLayout deviceListContainer;
	private RecyclerView deviceList;
	
	ArrayList <Device> devices;
	DeviceListAdapter adapter;
	
	int enabledCount;
	int totalCount;	
	private SyncLoadingFragment pendingFragment;
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Each occurrence of the two placeholder strings in the summary resource is replaced by a
	 * count, so with totalCount 4 and enabledCount 1 the tokens become 4 and 1. It touches views,
	 * so it must run on the UI thread.
	 */
	final void updateUi()
	{	    	
    	Logger.logDebug(TAG, "updateUIAfterQuery START");
    	Logger.logDebug(TAG, "updateUIAfterQuery mTotalCount="+totalCount);
    	Logger.logDebug(TAG, "updateUIAfterQuery mEnabledCount="+enabledCount);
    	Logger.logDebug(TAG, "updateUIAfterQuery device count="+devices.size());
    	
    	String summary = getResources().getString(R.string.circlego_summary);
    	String replaceTotalCountStr = getResources().getString(R.string.circlego_summary_replacetotalcount);
    	String replaceEnabledCountStr = getResources().getString(R.string.circlego_summary_replaceenabledcount);
    	summary = summary.replace(replaceTotalCountStr, String.valueOf(totalCount));
    	summary = summary.replace(replaceEnabledCountStr, String.valueOf(enabledCount));
    	Logger.logDebug(TAG, "updateUIAfterQuery new summary text="+summary);
    	summaryText.setText(summary);
    	summaryText.invalidate();
    	summaryText.requestLayout();
		
		// The adapter receives the same list object, and notifyDataSetChanged rebinds every row
		// because no finer change information is tracked.
		adapter.setDevices(devices);
		adapter.notifyDataSetChanged();
		
		Logger.logDebug(TAG, "updateUIAfterQuery END");

	}
	
	private void refreshAdapterOnUiThread()
	{
		runOnUiThread(new CircleGoSummaryRefreshTask(this));
		
	}
	
	final void loadDevices()
	{
		// When this is called from onResume, which runs on the UI thread, runOnUiThread executes
		// the refresh task right away, before the fetch is started.
		refreshAdapterOnUiThread();
		
		final Context context = getApplicationContext();	    	
    	CircleApiClient.fetchDevices(context, 
    		new CircleGoSummaryDevicesCallback(this, context));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadDevices();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circlegosummary);
		
		// Starting at zero with an empty list means a refresh before any fetch result shows zero
		// counts and no rows.
		devices = new ArrayList<Device>();
		enabledCount = 0;
		totalCount = 0;
		
		deviceListContainer = (RelativeLayout)findViewById(R.id.circlegodeviceslistcontainer);
		summaryText = (TextView)findViewById(R.id.txtCircleGoSummary);
		
		adapter = new DeviceListAdapter(this);
		deviceList = new RecyclerView(this);
		deviceList.setAdapter(adapter);
		// A RecyclerView lays out no items without a layout manager, and the list is added so that
		// it fills the whole container.
		deviceList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		deviceListContainer.addView(deviceList, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
	}
	
	public void deactivateDevice(String deviceName, RetryableCommand controller)
	{
		Logger.logDebug(TAG, "deactivate: "+deviceName);

		DeactivateDeviceCardController cardController = new DeactivateDeviceCardController(this, deviceName, controller);
		
		// The old fragment is captured before pendingFragment is overwritten, so the same
		// transaction can remove it while adding the new card.
		SyncLoadingFragment priorFragment = pendingFragment;
		pendingFragment = new SyncLoadingFragment(cardController);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		if (priorFragment != null) {
			transaction = transaction.remove(priorFragment);
		}
		transaction.add(R.id.circlegosummaryrootcontainer, pendingFragment).commit();
	}
	
}
