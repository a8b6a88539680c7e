/*
 * Lists the editable profile's devices through DeviceListAdapter. initContent loads the profile,
 * and onCreate reads its pid right after super.onCreate, so the profile must already be set by
 * then. The adapter is built once on the profileDevicesListContainer layout. Each resume refreshes
 * it and reapplies the profile's status bar colour.
 */
package com.telleria.circlehome.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CircleProfile;

/**
 * Lists the devices of the editable profile, with a "See All Devices" row; a tap opens the
 * device's settings. The list is rebuilt on every resume.
 */
public class ProfileDevicesActivity extends ToolbarBaseActivity {
	private static final String TAG = ProfileDevicesActivity.class.getName();
	private CircleProfile profile;
	private DeviceListAdapter adapter;

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_profiledevices;
	}

	@Override
	protected void initContent() {
		profile = CircleProfile.getEditableInstance(getApplicationContext());
		applyProfileStyle(profile, R.string.profiledevices);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(TAG, "onCreate pid=" + profile.getPid());
		RelativeLayout container = (RelativeLayout) findViewById(R.id.profileDevicesListContainer);
		adapter = new DeviceListAdapter(this, container, profile.getPidAsInt());
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.applyStatusBarColorForProfile(this, profile, getApplicationContext());
		// Rebuilt on every resume, so returning from another screen shows the current list.
		adapter.refresh();
	}
}
