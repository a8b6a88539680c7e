/*
 * Shows the manage screen as a list in which the fragment itself is the ListAdapter. rebuildItems
 * fills items and clickHandlers in step, keyed by row position, and getView inflates one of nine
 * row layouts by each item's view type and attaches the handler stored for that position. Every
 * row handler does nothing while the current SyncLoadingFragment is visible; otherwise it opens a
 * page, starts a confirm screen whose request code onActivityResult handles, or runs a backup or
 * restore. Backup and restore first need write-external-storage permission, and after a grant
 * onRequestPermissionsResult resumes them by request code 60 or 61. Both put a SyncLoadingFragment
 * over the home container and disable the list and menu.
 */
package com.telleria.circlehome.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RestoreTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;
import com.google.android.material.snackbar.Snackbar;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import androidx.core.content.ContextCompat;

public class ManageCircleFragment extends SectionFragment implements ListAdapter {
	
	/**
	 * Package-visible so BackupListener logs under the same tag.
	 */
	static final String TAG = ManageCircleFragment.class.getCanonicalName();

	private RelativeLayout container;
	private ListView listView;
	/**
	 * Rows in display order; a row's index is also its key in clickHandlers.
	 */
	private ArrayList<ListItem> items;
	/**
	 * Observers the ListView registers through this adapter; this class only adds, removes and
	 * clears them, and nothing in it ever calls them.
	 */
	private ArrayList<DataSetObserver> observers;
	/**
	 * Handler per row position; a missing key and a null value both leave the row with no click
	 * listener.
	 */
	private HashMap<Integer, View.OnClickListener> clickHandlers;
	private ListItem fwVersionItem;
	/**
	 * The enable/disable row, kept so the disable handler can pass its label on and
	 * onActivityResult can flip that label.
	 */
	private ListItem disableCircleItem;
	/**
	 * Loading fragment of the most recent backup or restore; while it is visible every row handler
	 * drops clicks, and the next backup or restore removes it in the same transaction that adds
	 * its replacement.
	 */
	private SyncLoadingFragment mSyncFragment;
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null until startBackup or startRebootCircle installs one, so clicks act normally at
		// first.
		mSyncFragment = null;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rebuildItems must run before setAdapter, because setAdapter registers an observer in
		// observers and reads getCount from items, and rebuildItems creates both.
		rebuildItems();
		this.container = (RelativeLayout) inflater.inflate(R.layout.fragment_managecircle, container, false);
		listView = new ListView(getActivity());
		// Each row layout also has its own itemdivider view; this is the ListView's separate
		// 1-pixel line between rows.
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.manage_line)));
		listView.setDividerHeight(1);
		listView.setAdapter(this);
		((RelativeLayout)this.container.findViewById(R.id.manageCircleListContainer)).addView(listView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.FILL_PARENT));
		return this.container;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * On each resume the ListView is discarded and a new one is bound to this adapter, so every
	 * row is inflated again from items; items itself is not rebuilt here. The null check skips
	 * this when no list view has been created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (listView != null) {
			RelativeLayout listContainer = (RelativeLayout)container.findViewById(R.id.manageCircleListContainer);
			listContainer.removeView(listView);
			listView = new ListView(getActivity());
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.manage_line)));
			listView.setDividerHeight(1);
			listView.setAdapter(this);
			listContainer.addView(listView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		}		
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}


	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// With isEnabled also false, the ListView treats no row as selectable; clicks come only
		// from the per-row listeners that getView attaches.
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0; hasStableIds is false, so the ListView does not rely on ids.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		// The row type comes from ListItem.getViewType(); it must lie in 0..VIEWTYPECOUNT-1, or the
		// recycler's view type bookkeeping breaks.
		return items.get(position).getViewType();
	}
	
	/**
	 * Row layouts are types 0 to 8, and getView's switch has a case for each.
	 */
	private final static int VIEWTYPECOUNT = 9;

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is null, a layout for the row's type is inflated and the views to fill
		// are cached in a ViewHolder tag; otherwise the recycled row is reused, which works
		// because the ListView only recycles a row for the same view type. Title, divider and
		// secondary text are then filled only for the types whose holder looked those views up,
		// and the position's click handler is set last.
		ViewHolder viewHolder;
		View rowView;
		int viewType = getItemViewType(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			viewHolder = new ViewHolder();
			switch(viewType) {
			case 0:
				rowView = inflater.inflate(R.layout.item_circleicon, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				break;
			case 1:
				rowView = inflater.inflate(R.layout.item_simpletext_black, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;				
			case 2:
				rowView = inflater.inflate(R.layout.item_simpletext_chev_black, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			case 3:
				rowView = inflater.inflate(R.layout.item_simpletext_chev_blue, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			case 4:
				rowView = inflater.inflate(R.layout.item_simpletext_secondary_blue, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.secondaryView = (TextView) rowView.findViewById(R.id.txtItemSecondaryString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			case 5:
				rowView = inflater.inflate(R.layout.item_simpletext_red, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			case 6:
				rowView = inflater.inflate(R.layout.item_simpletext_secondary_red, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.secondaryView = (TextView) rowView.findViewById(R.id.txtItemSecondaryString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			case 7:
				rowView = inflater.inflate(R.layout.item_managecircleseparator, parent, false);
				break;
			case 8:
				rowView = inflater.inflate(R.layout.item_simpletext_blue, parent, false);
				viewHolder.titleView = (TextView) rowView.findViewById(R.id.txtItemString);
				viewHolder.dividerView = rowView.findViewById(R.id.itemdivider);				
				break;
			// A type outside 0 to 8 gets the separator layout, and viewType becomes 7 so the fill
			// steps below read no holder fields.
			default:
				Logger.logWarn(TAG, "getView invalid viewType " + viewType);				
				rowView = inflater.inflate(R.layout.item_managecircleseparator, parent, false);
				viewType = 7;
			}
			// The holder travels with the view, so a recycled row skips the findViewById lookups.
			rowView.setTag(viewHolder);
		} else {
			rowView = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Set data
		ListItem item = items.get(position);
		
		// title text
		if(viewType == 2 || viewType == 3 || viewType == 4 || viewType == 5 || viewType == 6 || viewType == 1 || viewType == 8) {
			// Types 0 and 7 are left out: the icon item has no text, and the separator layout has
			// no title view.
			Logger.logDebug(TAG, "position=" + position + ",viewType=" + viewType + ",itemString=" + item.getText());			
			viewHolder.titleView.setText(item.getText());
		}
		
		// divider
		if(viewType == 2 || viewType == 3 || viewType == 4 || viewType == 5 || viewType == 1 || viewType == 8) {
			// Rows flagged so keep their row, but the divider under it is removed.
			if (item.isDividerHidden()) {
				// Alpha and visibility are set in both branches, so a recycled row never keeps the
				// other branch's state.
				viewHolder.dividerView.setAlpha(0.0f);
				viewHolder.dividerView.setVisibility(View.GONE);				
			} else {
				viewHolder.dividerView.setAlpha(1.0f);
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
		}
		
		// secondary text
		if(viewType == 6 || viewType == 4) {
			// Only types 4 and 6 look up secondaryView, so only they read getSecondaryText. Type 6
			// is also the one text type left out of the divider step, so its divider keeps
			// whatever state its layout gives it.
			viewHolder.secondaryView.setText(item.getSecondaryText());
		}

		// attach optional click handler
		View.OnClickListener handler = clickHandlers.get(position);
		// A null handler is still set, replacing any listener a recycled row carried from another
		// position.
		rowView.setOnClickListener(handler);
		return rowView;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// Must exceed the largest getViewType value, 8.
		return VIEWTYPECOUNT;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Also true before rebuildItems has created items.
		return (items == null || items.size() <= 0);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// observers is created by rebuildItems, so the ListView must not register before that has
		// run; onCreateView keeps this order.
		observers.add(observer);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}	
	

	// views of one list row
	private class ViewHolder {
		public TextView titleView;
		/**
		 * Set only for types 4 and 6.
		 */
		public TextView secondaryView;
		/**
		 * Set for every text type, 1 to 6 and 8, not for 0 or 7.
		 */
		public View dividerView;
	}
	
	/**
	 * Rebuilds the whole row list from cached status, the local cache database and the backup
	 * file, reusing and clearing the existing collections. Each row is added together with a
	 * clickHandlers entry under count, and count must equal items.size() after every step, or
	 * handlers attach to the wrong rows.
	 */
	@SuppressLint("UseSparseArrays")
    private void rebuildItems() {
		boolean isRouter = RouterUtils.isOnRouter(getContext());
		items = (items != null ? items : new ArrayList<>());
		items.clear();
		observers = (observers != null ? observers : new ArrayList<>());
		// Observers registered by the list view are dropped here; after a rebuild the list is
		// rebound to this adapter rather than notified through observers.
		observers.clear();
		clickHandlers = (clickHandlers != null ? clickHandlers : new HashMap<>());
		clickHandlers.clear();
		// Example: with no router, no ethernet, a backup file and firmware the version check
		// accepts, positions run 0 to 3 info rows, 4 paired Wi-Fi, 5 separator, 6 and 7 legal
		// links, 8 separator, 9 to 13 account and device settings, 14 separator, 15 backup, 16
		// restore, 17 separator, 18 enable/disable, 19 reboot, 20 separator, 21 remote access, 22
		// separator, 23 factory reset, 24 rows in all.
		int count = 0;
		String tempStr;
		
		items.add(new IconItem());
		clickHandlers.put(count++, null);
		
		// Stays empty if the package lookup fails, so the row shows its label with an empty
		// version.
		String appVersion = "";
		try {
			appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			
		}
		// Each display string contains a token given by a textreplace_ resource, and
		// String.replace swaps every occurrence of it for the value.
		String tempAppVersionStr = getString(R.string.textreplace_appversion);		
		items.add(new SimpleTextItem(getString(R.string.manage_appversion).replace(tempAppVersionStr, appVersion)));
		clickHandlers.put(count++, null);
		
		String deviceId = CacheDatabase.getDeviceId(getActivity());
		String tempId = getString(R.string.textreplace_deviceid);
		items.add(new SimpleTextItem(getString(R.string.manage_deviceid).replace(tempId, deviceId)));
		clickHandlers.put(count++, null);
		
		// fwVersion falls back to the localized unknown string, and that same value is what the
		// remote access version check near the end compares.
		OverallCircleStatus circleStatus = CacheMediator.getInstance().getCachedOverallStatus();
		String fwVersion = circleStatus.getFWVersion();
		if (fwVersion == null) {
			fwVersion = getString(R.string.unknown);
		}
		String tempFWStr = getString(R.string.textreplace_fwversion);
		fwVersionItem = new SimpleTextItem(getString(R.string.manage_fwversion).replace(tempFWStr, fwVersion));
		items.add(fwVersionItem);
		clickHandlers.put(count++, null);
		
		// On a router three hardware rows from the cache database take the place of the paired
		// Wi-Fi row; a missing model or firmware defaults to "Circle v1", a missing serial to
		// empty.
		if (isRouter) {
			String model = CacheDatabase.getValue(getContext(), "hwVersion");
			if (model == null) {
				model = "Circle v1";
			}
			tempStr = getString(R.string.textreplace_routermodel);
			items.add(new SimpleTextItem(getString(R.string.manage_router).replace(tempStr, model)));
			
			String serial = CacheDatabase.getValue(getContext(), "hwSerial");
			if (serial == null) {
				serial = "";
			}
			tempStr = getString(R.string.textreplace_routerserial);
			items.add(new SimpleTextItem(getString(R.string.manage_routerserial).replace(tempStr, serial)));
			
			String hwFwVersion = CacheDatabase.getValue(getContext(), "hwFwVersion");
			if (hwFwVersion == null) {
				hwFwVersion = "Circle v1";
			}
			tempStr = getString(R.string.textreplace_routerfw);
			// The router firmware row is added without a divider.
			items.add(new SimpleTextItem(getString(R.string.manage_routerfw).replace(tempStr, hwFwVersion))
					.setDividerHidden(true));
			// the three router rows have no click handlers
			count += 3;
		} else {
			// Off a router the paired SSID row is shown. A known SSID that differs from the one
			// stored under pairedSSID overwrites it; a null SSID shows unknown and stores nothing.
			String pairedSSID = circleStatus.getPairedSSID();

			if (pairedSSID == null) {
				pairedSSID = getActivity().getString(R.string.unknown);
			} else {
				String storedSSID = CacheDatabase.getValue(getActivity(), "pairedSSID");
				if (!pairedSSID.equals(storedSSID)) {
					Logger.logDebug(TAG, "Updating saved home SSID, Circle re-paired"); 
					CacheDatabase.storeValue(getActivity(), "pairedSSID", pairedSSID);
				}
			}
			tempStr = getString(R.string.textreplace_pairedwifi);
			items.add(new SimpleTextItem(getString(R.string.manage_pairedwifi).replace(tempStr, pairedSSID)).setDividerHidden(true));
			clickHandlers.put(count++, null);
		}
				
		items.add(new SeparatorItem());
		clickHandlers.put(count++, null);
		
		items.add(new ChevronBlackItem(getString(R.string.manage_licenseagreement))
			);
		clickHandlers.put(count++, licenseAgreementClickHandler);
		items.add(new ChevronBlackItem(getString(R.string.manage_privacypolicy))
			.setDividerHidden(true));
		clickHandlers.put(count++, privacyPolicyClickHandler);
		items.add(new SeparatorItem());
		clickHandlers.put(count++, null);
		items.add(new ChevronBlueItem(getString(R.string.manage_myaccount))
			);
		clickHandlers.put(count++, myAccountClickHandler);

		String ethernetStatus = circleStatus.getEthernetStatus();
		// Comparing on the literal makes a null status count as not connected. Only a setup that
		// is neither wired nor a router gets the Wi-Fi strength row, which moves every later
		// position down by one.
		boolean ethernetConnected = "connected".equalsIgnoreCase(ethernetStatus);
		Logger.logDebug(TAG, "Ethernet status: " + ethernetStatus + ", connected? " + ethernetConnected);

		if (!ethernetConnected && !isRouter) {
			items.add(new ChevronBlueItem(getString(R.string.manage_wifistrength)));
			clickHandlers.put(count++, signalStrengthClickHandler);
		}

		items.add(new ChevronBlueItem(getString(R.string.manage_pushnotifications)));
		clickHandlers.put(count++, notificationsSettingsClickHandler);
		items.add(new ChevronBlueItem(getString(R.string.manage_lockpin))
			);
		clickHandlers.put(count++, lockCodeClickHandler);
		items.add(new BlueItem(getString(R.string.manage_passcode))
			);
		clickHandlers.put(count++, passcodeClickHandler);
		
		items.add(new SeparatorItem());
		clickHandlers.put(count++, null);

		// With a backup file, the backup row shows its last-modified time as secondary text and a
		// restore row follows; without one, the backup row is a chevron row and there is no
		// restore row. The single put below keys whichever backup row was added.
		File backupFile = CircleHomeApplication.getBackupFile();
		boolean haveBackup = backupFile.exists();
		if (haveBackup) {
			long last = backupFile.lastModified();
			String lastBackupText = CircleUiUtils.getLastBackupString(getContext(), last);				
			items.add(new SecondaryBlueItem(getString(R.string.manage_backupsettings), lastBackupText));
		} else {
			items.add(new ChevronBlueItem(getString(R.string.manage_backupsettings))
				.setDividerHidden(true));
		}
		clickHandlers.put(count++, backupClickHandler);
		if (haveBackup) {
			items.add(new RedItem(getString(R.string.manage_restoresettings))
				.setDividerHidden(true));
			clickHandlers.put(count++, restoreClickHandler);
		}
		
		items.add(new SeparatorItem());
		clickHandlers.put(count++, null);
		RedItem disableEnable = null;
		isRouter = RouterUtils.isOnRouter(getContext());
		// Anything but "true" (case-insensitive), null included, counts as disabled, so the row
		// offers to enable. The label chosen here is what onActivityResult later compares with
		// manage_disablecircle to decide which way to toggle.
		boolean isDisableStatus = !"true".equalsIgnoreCase(circleStatus.getEnabled());
		String disableEnableStr = (isDisableStatus ? getString(R.string.manage_enablecircle) 
				: getString(R.string.manage_disablecircle));
		Logger.logDebug(TAG, String.format("disableEnable? mode=%s isDisabled=%b disableEnableStr=%s",
				circleStatus.getMode(), isDisableStatus, disableEnableStr));
		disableEnable = new RedItem(disableEnableStr);
		disableCircleItem = disableEnable;
		// On a router the enable/disable row has no divider; its handler is still attached.
		disableEnable.setDividerHidden(isRouter);
		items.add(disableEnable);
		clickHandlers.put(count++, disableCircleClickHandler);
		// Reboot is offered only off a router.
		if (!isRouter) {
			items.add(new RedItem(getString(R.string.manage_rebootcircle))
				.setDividerHidden(true));
			clickHandlers.put(count++, rebootCircleClickHandler);
		}
		
		// Remote access and its separator are added only when
		// CircleUiUtils.isVersionGreaterMaybeEqual accepts fwVersion against "2.0"; otherwise the
		// factory reset row sits two positions earlier.
		if (CircleUiUtils.isVersionGreaterMaybeEqual(fwVersion, "2.0", true)) {
			items.add(new SeparatorItem().setDividerHidden(true));
			clickHandlers.put(count++, null);
			
			items.add(new ChevronBlueItem(getString(R.string.manage_remoteaccess))
					.setDividerHidden(true));
			clickHandlers.put(count++, remoteAccessClickHandler);
		}
		
		items.add(new SeparatorItem().setDividerHidden(true));
		clickHandlers.put(count++, null);
		// Factory reset is always the last row.
		items.add(new SecondaryRedItem(getString(R.string.manage_factoryreset),
				getString(R.string.manage_factoryreset_secondary)));
		clickHandlers.put(count++, resetCircleClickHandler);
	}
	
	/**
	 * Type 0 row; it carries no text, and getView never sets its title.
	 */
	private static class IconItem extends ListItem {
		private IconItem() {
			super();
		}

		@Override
		public int getViewType() {
			return 0;
		}
	}
	
	/**
	 * Base for rows with a title; setText lets the disable/enable row change its label after the user
	 * confirms.
	 */
	private abstract static class TextItem extends ListItem {
		protected String text;
		
		public TextItem(String text) {
			super();
			this.text = text;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public void setText(String s) {
			this.text = s;
		}
	}
	
	/**
	 * Type 1: a plain info row, always added with a null handler.
	 */
	private static class SimpleTextItem extends TextItem {
		public SimpleTextItem(String mText) {
			super(mText);
		}

		@Override
		public int getViewType() {
			return 1;
		}
	}
	
	/**
	 * Type 2: used for the license and privacy links.
	 */
	private static class ChevronBlackItem extends TextItem {
		public ChevronBlackItem(String mText) {
			super(mText);
		}

		@Override
		public int getViewType() {
			return 2;
		}
	}
	
	/**
	 * Type 3: chevron rows that open further screens.
	 */
	private static class ChevronBlueItem extends TextItem {
		public ChevronBlueItem(String mText) {
			super(mText);
		}

		@Override
		public int getViewType() {
			return 3;
		}
	}
	
	/**
	 * Type 4: the backup row when a backup file exists, with the last backup time as secondary
	 * text.
	 */
	private static class SecondaryBlueItem extends TextItem {
		protected String secondaryText;
		
		public SecondaryBlueItem(String mText, String secondaryText) {
			super(mText);
			this.secondaryText = secondaryText;
		}

		@Override
		public String getSecondaryText() {
			return secondaryText;
		}

		@Override
		public int getViewType() {
			return 4;
		}
	}	
	
	/**
	 * Type 5: the enable/disable, reboot and restore rows.
	 */
	private static class RedItem extends TextItem {
		public RedItem(String mText) {
			super(mText);
		}

		@Override
		public int getViewType() {
			return 5;
		}
	}
	
	/**
	 * Type 6: the factory reset row with its fixed secondary line.
	 */
	private static class SecondaryRedItem extends TextItem {
		protected String secondaryText;
		
		public SecondaryRedItem(String mText, String secondaryText) {
			super(mText);
			this.secondaryText = secondaryText;
		}
		@Override
		public String getSecondaryText() {
			return secondaryText;
		}

		@Override
		public int getViewType() {
			return 6;
		}		
	}
	
	/**
	 * Type 8: the passcode row.
	 */
	private static class BlueItem extends TextItem {
		public BlueItem(String mText) {
			super(mText);
		}

		@Override
		public int getViewType() {
			return 8;
		}
	}
	
	/**
	 * Type 7: separator. Its null text is never read, since getView fills nothing for type 7.
	 */
	private static class SeparatorItem extends ListItem {		
		private SeparatorItem() {
			super();
		}

		@Override
		public String getSecondaryText() {
			return null;
		}
		@Override
		public int getViewType() {
			return 7;
		}
		@Override
		public String getText() {
			return null;
		}
	}
	
	/**
	 * Row model: getViewType picks the layout type, getText the title, getSecondaryText the
	 * secondary text, setDividerHidden drops the row's divider and returns this so it can be
	 * chained at construction.
	 */
	private abstract static class ListItem {
		private boolean dividerHidden = false;
		
		public ListItem setDividerHidden(boolean dividerHidden) {
			this.dividerHidden = dividerHidden;
			return this;
		}
		
		public boolean isDividerHidden() {
			return dividerHidden;
		}

		public abstract int getViewType();
		public String getText() {
			return null;
		}		
		public String getSecondaryText() {
			return null;
		}
		/**
		 * Does nothing here; only TextItem subclasses keep a new label.
		 */
		public void setText(String s) {
			
		}
	}	
	
	/**
	 * Every row handler starts with this guard: while the loading fragment of a backup or restore
	 * is visible, the click is logged and dropped.
	 */
	private View.OnClickListener licenseAgreementClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mLicenseAgreementClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			// The link address comes from a string resource and opens in whatever app handles
			// ACTION_VIEW for it.
			String licenseUri = getActivity().getString(R.string.uri_licenseagreement);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(licenseUri));
			startActivity(intent);
		}
	};
	
	private View.OnClickListener privacyPolicyClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mPrivacyPolicyClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			String privacyUri = getActivity().getString(R.string.uri_privacypolicy);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(privacyUri));
			startActivity(intent);
		}
	};
		
	private View.OnClickListener myAccountClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mMyAccountClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, EditMyAccountActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener signalStrengthClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mSignalStrengthClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, SignalStrengthActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener notificationsSettingsClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mNotificationsSettingsClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, NotificationSettingsActivity.class);
			activity.startActivity(intent);
		}
	};
	
	/**
	 * This handler leaves the sync-fragment guard to checkBackupPermission; code 60 brings a later
	 * permission grant back to startBackup.
	 */
	private View.OnClickListener backupClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Logger.logDebug(TAG, "mBackupClickHandler onClick");
			if (!checkBackupPermission(60)) {
				Logger.logDebug(TAG, "mBackupClickHandler prepareBackupRestore failed, stopping");
				return;
			}
			startBackup();
		}
	};
	
	/**
	 * Asks for confirmation before any permission check; the dialog's Yes path uses code 61.
	 */
	private View.OnClickListener restoreClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mRestoreClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			showRestoreDialog();
		}
	};
	
	private View.OnClickListener passcodeClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mPasscodeClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, ManagePasscodeActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener lockCodeClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mLockCodeClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, EnableLockCodeActivity.class);
			activity.startActivity(intent);
		}
	};
	
	private View.OnClickListener disableCircleClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mDisableCircleClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, ConfirmDisableCircleActivity.class);
			// The confirm screen receives the row's current label, so it shows whether this click
			// disables or enables.
			intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", disableCircleItem.getText());
			// 40, 41 and 42 are request codes handled in onActivityResult.
			activity.startActivityForResult(intent, 40);
		}
	};
	
	private View.OnClickListener rebootCircleClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mRebootCircleClickHandler onClick ignoring click, sync fragment visible");
				return;
			}
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, ConfirmRebootCircleActivity.class);
			// On RESULT_OK, onActivityResult only shows ConfirmActivity with the message this
			// screen returns.
			activity.startActivityForResult(intent, 41);
		}
	};
	
	private View.OnClickListener remoteAccessClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mRemoteAccessClickHandler onClick ignoring click, sync fragment visible");
				return;
			}
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, ManageRemoteAccessActivity.class);
			activity.startActivity(intent);
		}
	
	};
	
	private View.OnClickListener resetCircleClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mSyncFragment != null && mSyncFragment.isVisible()) {
				Logger.logDebug(TAG, "mLockCodeClickHandler onClick ignoring click, sync fragment visible");
				return;
			}			
			Activity activity = getActivity();
			Intent intent = new Intent();
			intent.setClass(activity, ConfirmResetCircleActivity.class);
			// First step of the factory reset chain, which onActivityResult carries on through
			// codes 46 and then 45.
			activity.startActivityForResult(intent, 42);
		}
	};
	
	/**
	 * Yes runs the restore only if checkBackupPermission passes at that moment; otherwise its
	 * request with code 61 lets onRequestPermissionsResult call startRebootCircle after a grant.
	 * No only dismisses.
	 */
	private void showRestoreDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);
		alertDialogBuilder.setTitle(getString(R.string.restorecircle));
		alertDialogBuilder.setMessage(getString(R.string.restorebackupwarn_msg));
		alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (checkBackupPermission(61)) {
					startRebootCircle();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();		
	}
	
	/**
	 * Returns true only when no loading fragment is visible, the fragment is attached and
	 * WRITE_EXTERNAL_STORAGE is granted. When not granted it asks through the fragment's own
	 * requestPermissions, so the answer arrives in this fragment's onRequestPermissionsResult with
	 * permReqCode, and returns false so the caller stops for now.
	 */
	private boolean checkBackupPermission(int permReqCode) {
		if (mSyncFragment != null && mSyncFragment.isVisible()) {
			Logger.logDebug(TAG, "prepareBackupRestore ignoring click, sync fragment visible");
			return false;
		}
		
		FragmentActivity activity = getActivity();
		
		if (activity == null) {
			Logger.logDebug(TAG, "prepareBackupRestore ignoring click, null activity");
			return false;
		}
		
		boolean hasPermission = (ContextCompat.checkSelfPermission(
				activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			Logger.logDebug(TAG, "prepareBackupRestore checkPermission currently not granted");
			// The rationale toast appears only when the platform reports that one should be shown,
			// typically after an earlier denial.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Logger.logDebug(TAG, "prepareBackupRestore checkPermission toasting rationale");
				Toast.makeText(activity, R.string.toast_grantpermissions, Toast.LENGTH_LONG).show();				
			}
			Logger.logDebug(TAG, "prepareBackupRestore checkPermission requesting permission");
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permReqCode);
			return false;
		}
		
		return true;
	}
	
	/**
	 * A result counts as granted only with exactly one entry, matching the single permission
	 * requested. Code 60 resumes the backup and 61 the restore; a denial or any other code only
	 * logs.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions,
										   int[] grantResults) {
		Logger.logDebug(TAG, "onRequestPermissionsResult reqCode: " + requestCode);
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Logger.logDebug(TAG, "onRequestPermissionsResult granted");
			if (requestCode == 60) {
				startBackup();
			} else if (requestCode == 61) {
				startRebootCircle();
			}
		} else {
			Logger.logDebug(TAG, "onRequestPermissionsResult denied");
		}
	}
	
/************************** Activity result handling ************************/	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 45 is handled first, whatever the result code. Then, for RESULT_OK, 40 toggles the
		// enable/disable label and overlay, 41 passes on the reboot message, 42 opens the factory
		// reset confirmation with code 46, and 46 opens SyncUIActivity with code 45. A result code
		// of 39 from any request shows a cannot-connect toast.
		Logger.logDebug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);		
		// 45: the sync UI started after a factory reset has returned.
		// Reset intercom so we don't have an existing user
		if(requestCode == 45) {
			Activity activity = getActivity();
			if (activity != null)
			{
				try {
					// Intercom may not be available, so this may throw
					Intercom.client().reset();
				} catch ( Exception e ) {
                    Logger.logWarnThrowable(TAG, "", e);
                }
				Intent intent = new Intent();
				intent.setClass(activity, DetectCircleActivity.class);
				startActivity(intent);
				// The hosting activity is finished after the detect screen is started, so Back
				// does not return to it.
				activity.finish();
			}
		} 
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 40) {
				String disableStr = getString(R.string.manage_disablecircle);
				String enableStr = getString(R.string.manage_enablecircle);
				Logger.logDebug(TAG, String.format("onActivityResult itemDisableStr=%s disableCircleStr=%s",
						disableCircleItem.getText(), disableStr));
				CircleBaseActivity activity = (CircleBaseActivity) getActivity();				
				// Example: if the label reads the manage_disablecircle text, confirming switches
				// it to manage_enablecircle and adds the disable overlay; any other label switches
				// back and removes the overlay. Only the item changes, and the new label appears
				// when getView next binds the row, as on the next onResume.
				if (disableStr.equalsIgnoreCase(disableCircleItem.getText())) {
					disableCircleItem.setText(enableStr);
					activity.addDisableOverlay();
				} else {
					disableCircleItem.setText(disableStr);
					activity.removeDisableOverlay();
				}
				String message = data.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
				// A missing or blank message becomes "." so ConfirmActivity always gets some text.
				if (message == null || message.trim().length() == 0) {
					Logger.logWarn(TAG, "Missing message for confirmation dialog");
					message = ".";
				}
				int color = getResources().getColor(R.color.blue);
				Intent intent = new Intent();
				intent.setClass(getActivity(), ConfirmActivity.class);
				intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", message);
				intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", color);
				startActivity(intent);				
			} else if (requestCode == 41) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ConfirmActivity.class);
				// Here the returned message is passed on as it is, with no fallback.
				intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", data.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE"));
				intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", getResources().getColor(R.color.blue));
				startActivity(intent);
			} else if (requestCode == 42) {
				Logger.logWarn(TAG, "Factory reset requested, resultCode=" + resultCode);
				showConfirmFactoryReset(data);			
			} else if (requestCode == 46) {
				Logger.logDebug(TAG, "Circle reset, going back to detect circle screen");
				Activity activity = getActivity();
				if(activity != null) {
					Intent intent = new Intent();
					intent.setClass(activity, SyncUIActivity.class);
					intent.putExtra("com.telleria.circlehome.EXTRA_SYNCUIREQUEST", 45);
					// Code 45 brings the result back to the block at the top of this method.
					activity.startActivityForResult(intent, 45);
					activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}
		} else if (resultCode == 39) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				Toast.makeText(activity, R.string.cantconnecttocircle, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Uses the same message fallback as the code 40 path, but starts ConfirmActivity through the
	 * activity with code 46, so an OK result moves on to the SyncUIActivity step.
	 */
	private void showConfirmFactoryReset(Intent data) {
		String message = data.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
		if (message == null || message.trim().length() == 0) {
			Logger.logWarn(TAG, "Missing message for confirmation dialog");
			message = ".";
		}
		int color = getResources().getColor(R.color.blue);
		Intent intent = new Intent();
		intent.setClass(getActivity(), ConfirmActivity.class);
		intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", message);
		intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", color);
		getActivity().startActivityForResult(intent, 46);		
	}
	
	/**
	 * Guarded on items, which rebuildItems sets during onCreateView just before listView is
	 * created.
	 */
	private void setListEnabled(boolean enabled) {
		if (items == null) {
			return;
		}
		listView.setEnabled(enabled);
		listView.setClickable(enabled);
	}
	
	/**
	 * Builds a task whose background step starts the backup and blocks until BackupListener
	 * reports, then hands the task to a new SyncLoadingFragment and to HomeActivity; this method
	 * never executes it. The list and menu are disabled at the end and re-enabled only in
	 * onPostExecute.
	 */
	private void startBackup() {
		FragmentAsyncTask task = new FragmentAsyncTask(null) {
			BackupListener backupListener;
			@Override
			protected void onCancelled(Void result) {
				super.onCancelled(result);
				Logger.logDebug(TAG, "onCancelled backupTask");
				if (ManageCircleFragment.this.getActivity() != null) {
					Toast.makeText(ManageCircleFragment.this.getActivity(), R.string.toast_backupcanceled, Toast.LENGTH_LONG).show();					
				}
			}
		
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Logger.logDebug(TAG, "onPostExecute backupTask");
				FragmentActivity activity = ManageCircleFragment.this.getActivity();
				if (activity == null) {
					return;
				}
				// backupListener was set in doInBackground, which has finished by the time
				// onPostExecute runs.
				if (backupListener.succeeded) {
					if (activity != null 
                            && activity instanceof BaseActivity) {
						((BaseActivity)activity).showTitledAlert(
								getString(R.string.backupcomplete), 
								getString(R.string.circleprofilessaved_msg), 
								getString(R.string.ok_allcaps));
					}
					// Rebuilding picks up the new backup file, so the backup row gains its last
					// backup time and a restore row appears. setAdapter is called again because
					// rebuildItems dropped the ListView's observer, so the list is never notified
					// of the change.
					rebuildItems();
					listView.setAdapter(ManageCircleFragment.this);
					container.requestLayout();
					listView.invalidate();
					listView.invalidateViews();
				} else {
					Toast.makeText(ManageCircleFragment.this.getActivity(), R.string.toast_backupfailed, Toast.LENGTH_LONG).show();					
				}	
                // Menu and list are re-enabled after success and failure alike, but not when the
                // activity is gone.
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).setMenuEnabled(true);
                }
				setListEnabled(true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A fresh listener for each run, created on the background thread before the
				// request is sent.
				backupListener = new BackupListener(ManageCircleFragment.this);
				backupListener.finished = false;
				backupListener.succeeded = false;
				CircleMediator.backupSettings(ManageCircleFragment.this.getActivity(), backupListener);
				// wait until the listener reports a result
				while(!backupListener.finished) {
					try {
						// Polls every 300 ms; an interrupt is only logged and the loop keeps
						// waiting, so only a listener callback ends it.
						Thread.sleep(300);
					} catch(InterruptedException ie) {
						Logger.logDebugThrowable(TAG, "" , ie);
					}
				}
				return null;
			}
			
		};
		SyncLoadingFragment lastSyncFragment = mSyncFragment;
		mSyncFragment = new SyncLoadingFragment(task); 
		((HomeActivity)getActivity()).setSyncUiTask(task);
		((HomeActivity)getActivity()).setSyncFragment(mSyncFragment);
		FragmentTransaction transaction = getFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		// The previous loading fragment, if any, is removed in the same transaction that adds the
		// new one, so the old one does not stay under it.
		transaction = (lastSyncFragment != null) ? transaction.remove(lastSyncFragment) : transaction;
		transaction = transaction.add(R.id.homeactivitycontainer, mSyncFragment);
		transaction.commit();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setMenuEnabled(false);
        }
		setListEnabled(false);
	}
	
	/**
	 * Runs a RestoreTask for the paired case behind a new loading fragment, passing it an
	 * indefinite Snackbar with centered text when the fragment has a view, or null otherwise. Like
	 * startBackup it only hands the task over and disables the list and menu; nothing in this
	 * method re-enables them.
	 */
	private void startRebootCircle() {
		Snackbar rebootDlg = null;
		View root = getView();
		if (root != null) {
			rebootDlg = Snackbar.make(root, getString(R.string.toast_rebootingpleasewait), Snackbar.LENGTH_INDEFINITE);
			// snackbar_text is the message view inside the Material Snackbar layout.
			TextView snackbarText = (TextView) rebootDlg.getView().findViewById(R.id.snackbar_text);
			snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			snackbarText.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		RestoreTask restoreTask = new RestoreTask(null, Constants.RESTORECASE.PAIRED, rebootDlg);
		restoreTask.setActivity(getActivity());
		
		SyncLoadingFragment lastSyncFragment = mSyncFragment;
		mSyncFragment = new SyncLoadingFragment(restoreTask);
		((HomeActivity)getActivity()).setSyncUiTask(restoreTask);
		((HomeActivity)getActivity()).setSyncFragment(mSyncFragment);
		FragmentTransaction transaction = getFragmentManager()
			.beginTransaction()
			.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		transaction = (lastSyncFragment != null) ? transaction.remove(lastSyncFragment) : transaction;
		transaction = transaction.add(R.id.homeactivitycontainer, mSyncFragment);
		transaction.commit();
		// Shown after the commit; LENGTH_INDEFINITE keeps it up until something dismisses it, and
		// this method keeps no reference once RestoreTask has it.
		if (rebootDlg != null) {
			rebootDlg.show();
		}
		if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setMenuEnabled(false);
        }
		setListEnabled(false);
	}
	
}
