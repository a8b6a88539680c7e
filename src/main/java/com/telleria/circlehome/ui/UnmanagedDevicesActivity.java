/*
 * Screen where the user marks which home devices are unmanaged before continuing the onboarding
 * flow. Each time the screen resumes, LoadDevicesTask fetches devices and its callback rebuilds
 * the list. The activity itself supplies the list's row views and counts through an inner adapter
 * that forwards to its methods. Done warns first about any unchecked OUI device, then stores the
 * checked devices and starts UpdateUnmanagedTask. On success, that task calls classifyDevices and
 * sends the resulting unmanaged and home lists. The loading fragment in taskFragment is shared by
 * both tasks, and Back is swallowed while either task runs.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import androidx.core.content.ContextCompat;
import app.support.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class UnmanagedDevicesActivity extends NoLimitToolbarActivity {
	// A Context cannot also be an Adapter here (their getAutofillOptions clash), so the list gets
	// this adapter, which hands every call to the activity's methods below.
	final ListAdapter adapter = new ListAdapter() {
		public View getView(int p, View v, ViewGroup g) { return UnmanagedDevicesActivity.this.getView(p, v, g); }
		public int getCount() { return UnmanagedDevicesActivity.this.getCount(); }
		public void registerDataSetObserver(DataSetObserver o) { UnmanagedDevicesActivity.this.registerDataSetObserver(o); }
		public void unregisterDataSetObserver(DataSetObserver o) { UnmanagedDevicesActivity.this.unregisterDataSetObserver(o); }
		public int getItemViewType(int p) { return UnmanagedDevicesActivity.this.getItemViewType(p); }
		public int getViewTypeCount() { return UnmanagedDevicesActivity.this.getViewTypeCount(); }
		public boolean isEmpty() { return UnmanagedDevicesActivity.this.isEmpty(); }
		public Object getItem(int p) { return UnmanagedDevicesActivity.this.getItem(p); }
		public long getItemId(int p) { return UnmanagedDevicesActivity.this.getItemId(p); }
		public boolean hasStableIds() { return UnmanagedDevicesActivity.this.hasStableIds(); }
		public boolean areAllItemsEnabled() { return UnmanagedDevicesActivity.this.areAllItemsEnabled(); }
		public boolean isEnabled(int p) { return UnmanagedDevicesActivity.this.isEnabled(p); }
	};
	
	final static String TAG = UnmanagedDevicesActivity.class.getCanonicalName();
	
	/**
	 * Rows shown in the list; replaced by LoadDevicesCallback on each successful load. Each row's
	 * checkbox writes its checked state back here.
	 */
	ArrayList<DeviceInfo> devices = null;
	private ArrayList<DataSetObserver> dataSetObservers = null;
	private ArrayList<DeviceRowHolder> rowHolders = null;
	private SyncLoadingFragment taskFragment;
	JSONObject queryResult;
	private FragmentAsyncTask queryTask;
	private FragmentAsyncTask updateTask;
	private RelativeLayout listContainer;
	/**
	 * Filled by classifyDevices and sent by UpdateUnmanagedTask. Nothing shown here clears these
	 * two lists, so repeated saves on one instance append to them.
	 */
	ArrayList<DeviceInfo> unmanagedList = new ArrayList<DeviceInfo>();
	ArrayList<DeviceInfo> homeList = new ArrayList<DeviceInfo>();
	/**
	 * listView is the view currently shown; oldListView holds the previous one only until
	 * showListView detaches it.
	 */
	RefreshListView listView;
	RefreshListView oldListView;
	
	/**
	 * Devices whose owner already matches their checkbox state go to neither list. For example, a
	 * checked device owned by the home profile goes to unmanagedList. A checked device already
	 * owned by the unmanaged profile is skipped.
	 */
	final void classifyDevices() {
		/*
		 * For each device with an owner:
		 * 1. If it is checked and its owner is not the unmanaged profile: add it to the unmanaged list.
		 * 2. If it is unchecked and its owner is not the home profile: add it to the home list.
		 */
		
		for (DeviceInfo device : devices) {
			CircleProfile owner = CacheMediator.getInstance().getDeviceOwner(device);
			if (owner == null) {
				Logger.logDebug(TAG, "owner null device:" + device.getUid());
				continue;
			}
			boolean unmanaged = device.getChecked();
			Logger.logDebug(TAG, "updateUnmanagedDevices device: " + device.getUid() + "isChecked: " + unmanaged + ", owner pid:" + owner.getPid());
			if (unmanaged && !owner.isUnmanagedProfile()) {
				Logger.logDebug(TAG, "updateUnmanagedDevices adding to unmanaged");
				unmanagedList.add(device);
			} else if (!unmanaged && !owner.isHomeProfile()) {
				Logger.logDebug(TAG, "updateUnmanagedDevices adding to home");
				homeList.add(device);
			} else {
				Logger.logDebug(TAG, "updateUnmanagedDevices not adding");
			}
		}
		
	}

	/**
	 * Buttons stay disabled until the update task is cancelled or reports back. The checked
	 * devices are published through the static CircleProfile.sUnmanagedDevices.
	 */
	private void saveUnmanagedDevices() {
		Logger.logDebug(TAG, "updateUnmanagedDevices");
		setButtonsEnabled(false);
		ArrayList<DeviceInfo> unmanaged = new ArrayList<DeviceInfo>();
		for (DeviceInfo device : devices) {
			if (device.getChecked()) {
				Logger.logDebug(TAG, "Add unmanaged device: " + device.getDisplayName());
				unmanaged.add(device);
			}
		}
		CircleProfile.sUnmanagedDevices = unmanaged;
		// A save still in progress is cancelled so only the newest task reports back.
		if (updateTask != null && updateTask.isRunning()) {
			updateTask.cancel(true);
		}
		updateTask = new UpdateUnmanagedTask(this);
		taskFragment = CircleUiUtils.addFragmentWithAnimation(getSupportFragmentManager(), taskFragment, updateTask);
	}

	/**
	 * Returns true when an alert was shown, so Done waits for the user's choice instead of saving
	 * at once. Only the first unchecked OUI device triggers an alert.
	 */
	private boolean handleOuiDevices() {
		boolean showingDialog = false;
		CacheMediator cache = CacheMediator.getInstance();
		for (DeviceInfo device : devices) {
			if (cache.isOUIDevice(device.getUid())) {
				if (!device.getChecked()) {
					showingDialog = true;
					showOuiAlert(device);	
					break;
				}
			}
		}
		return showingDialog;
	}

	private void showOuiAlert(DeviceInfo device) {
		final Context appContext = getApplicationContext();
		int titleRes = R.string.ouidevice_alert_title;
		int msgRes = R.string.ouidevice_alert_msg;
		int btnOkRes = R.string.continue_caps;
		int btnCancelRes = R.string.cancel_caps;
		final String devName = device.getDisplayName();
		// Continue saves with the device left unchecked. Cancel returns to editing with the
		// controls enabled.
		DialogInterface.OnClickListener btnOkListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveUnmanagedDevices();
			}
		};
		DialogInterface.OnClickListener btnCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setButtonsEnabled(true);
				dialog.dismiss();
			}
		};
		// Inserts the device's display name in place of the device-name placeholder in the
		// message.
		CharSequence msg = CircleUiUtils.getStringWithReplacement(appContext, msgRes, R.string.textreplace_devicename,
																  devName);
		showConfirmDialog(titleRes, msg, btnOkRes, btnCancelRes, btnOkListener, btnCancelListener);
	}

	private void handleBackPress() {
		// While either task runs, Back only animates the loading fragment and does not leave the
		// screen.
		if (taskFragment != null) {
			 if (queryTask != null && queryTask.isRunning()) {
				 Logger.logDebug(TAG, "handleBackPress consume and animate loading frag");
				 taskFragment.animateBackPress();
				 return;
			 }
			 if (updateTask != null && updateTask.isRunning()) {
				 Logger.logDebug(TAG, "handleBackPress consume and animate loading frag");
				 taskFragment.animateBackPress();
				 return;
			 }
		}
		Context appContext = this.getApplicationContext();
		boolean onRouter = RouterUtils.isOnRouter(appContext);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(appContext, OBPagerActivity.class);
		// The ordinal of the unmanaged-instructions card is taken from the router or physical card
		// enum, depending on whether the phone is on the router. It is passed so the pager opens
		// at that card.
		int nextCard = onRouter ? Constants.OBCardRouter.UNMANAGEDINSTRUCTIONS.ordinal() : Constants.OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal();
		intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", nextCard);
		startActivity(intent);
	}
	
	/**
	 * position is updated on every bind, so a recycled row's checkbox listener always writes to
	 * the device it currently shows.
	 */
	static class DeviceRowHolder {
		CheckBox checkBox = null;
		TextView name = null;
		ImageView icon;
		int position = -1;
		int defaultIconRes = R.drawable.ic_filter_unknown;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listContainer = (RelativeLayout)findViewById(R.id.unmanagedDevicesListContainer);
		// These lists must exist before the adapter is used, because getView,
		// registerDataSetObserver and getCount read them.
		devices = new ArrayList<DeviceInfo>();
		dataSetObservers = new ArrayList<DataSetObserver>();
		rowHolders = new ArrayList<DeviceRowHolder>();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Devices are reloaded every time the screen resumes, including on return from another
		// screen.
		loadDevices();
	}
	
	final void loadDevices() {
		// TODO: show spinner and disable edit for all row views
		Context appContext = this.getApplicationContext();
		// A running load is cancelled before a new one starts, so only the newest load's callback
		// feeds the list.
		if (queryTask != null && queryTask.isRunning()) {
			queryTask.cancel(true);
		}
		queryTask = new LoadDevicesTask(this, appContext);
		// The helper returns the loading fragment, which is kept so Back can animate it.
		taskFragment = CircleUiUtils.addFragmentWithAnimation(getSupportFragmentManager(), taskFragment, queryTask);
	}
	
	/**
	 * Detaching the old view before adding the new one keeps a single list in the container after
	 * each reload.
	 */
	final void showListView() {
		listView.setLoadIconColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
		listView.removeViewsFrom(listContainer);
		if (oldListView != null) {
			oldListView.cancelAnimation();
			oldListView.hideIcons();
			listContainer.removeView(oldListView);
			oldListView = null;
		}
		listContainer.addView(listView);
		listView.addViewsTo(listContainer);
		listView.hideIcons();
		listContainer.invalidate();
	}

	final void setButtonsEnabled(boolean enabled) {
		backImage.setEnabled(enabled);
		doneText.setEnabled(enabled);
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

	/* (non-Javadoc)
	 * @see com.telleria.circlehome.ui.NoLimitToolbarActivity#getContentLayoutId()
	 */
	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_unmanageddevices;
	}

	/* (non-Javadoc)
	 * @see com.telleria.circlehome.ui.NoLimitToolbarActivity#initContent()
	 */
	@Override
	protected void initContent() {
		setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite, R.string.unmanageddevices, R.string.done_caps);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPress();
			}
		});
		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OUI check runs before saving; if it shows an alert, saving happens only from
				// that alert's Continue button.
				boolean showingDialog = handleOuiDevices();
				if (showingDialog) return;
				saveUnmanagedDevices();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.telleria.circlehome.ui.NoLimitToolbarActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		DeviceRowHolder deviceRow = null;
		// A recycled row reuses the holder stored in its tag. A new row inflates the layout and
		// attaches one checkbox listener that finds its row through the checkbox's tag.
		if (convertView != null) {
			view = convertView;
			deviceRow = (DeviceRowHolder)view.getTag();	
		} else {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_deviceassigned_onerow, parent, false);
			deviceRow = new DeviceRowHolder();
			deviceRow.name = (TextView)view.findViewById(R.id.txtDeviceOwnerName);
			deviceRow.icon = (ImageView)view.findViewById(R.id.imgDeviceOwnerProfileIcon);
			deviceRow.checkBox = (CheckBox)view.findViewById(R.id.cbDeviceOwnerAssigned);
			CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int pos = ((DeviceRowHolder)buttonView.getTag()).position;
					DeviceInfo dev = devices.get(pos);
					dev.setChecked(isChecked);
				}
			};
			deviceRow.checkBox.setOnCheckedChangeListener(checkListener);
			deviceRow.checkBox.setTag(deviceRow);
			view.setTag(deviceRow);
			
			rowHolders.add(deviceRow);
		}
		if (devices == null) {
			Logger.logWarn(TAG, "items == null!");
			return view;
		}
		if (devices.get(position) == null) {
			Logger.logWarn(TAG, "items[" + position + "] == null!");
			return view;
		}
		DeviceInfo curDevice = devices.get(position);
		// The position must be set before setChecked. Setting the checkbox fires the listener,
		// which would otherwise write this state into the device the row showed before.
		deviceRow.position = position;
		deviceRow.name.setText(curDevice.getDisplayName());
		deviceRow.checkBox.setChecked(curDevice.getChecked());
		return view;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// A null list reads as an empty list here and in isEmpty and getItem.
		return devices == null ? 0 : devices.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservers.add(observer);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservers.remove(observer);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	public int getItemViewType(int position) {
		// Every row uses one layout, so convertView can always be reused.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	public int getViewTypeCount() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	public boolean isEmpty() {
		return devices == null ? true : devices.isEmpty();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return devices == null ? null : devices.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// Ids are list positions, so they shift when the list is re-sorted; hasStableIds reports
		// false to match.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#areAllItemsEnabled()
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	public boolean isEnabled(int position) {
		// Rows are not selectable as list items; checking happens only through each row's checkbox
		// listener.
		return false;
	}
	
	
}
