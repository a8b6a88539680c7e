/*
 * Lists devices from the CacheMediator cache in a RecyclerView. It shows either every cached
 * device (negative profileId) or one profile's devices plus a synthetic "see all devices" row.
 * Each rebuildList sorts the list, creates a fresh DeviceRecyclerView bound to this adapter, and
 * posts a swap into the container that replaces the previously added view, so the old list stays
 * visible until the new one is in place. Binding styles each row by paused state and owner, and
 * wires its click to the see-all switch or to DeviceSettingsActivity. refresh, pull-to-refresh
 * success and the see-all row all rebuild.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.utils.Validation;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "com.telleria.circlehome.ui.j";

	private Context context = null;
	private ArrayList<DeviceInfo> devices = null;
	private ArrayList<DataSetObserver> observers = null;
	/**
	 * Parent into which every rebuilt RecyclerView is added; each posted swap touches it.
	 */
	private ViewGroup container = null;
	/**
	 * recyclerView is the newest one built. previousRecyclerView is the one currently in the
	 * container and is set only inside the posted swap, so the next swap knows what to remove.
	 */
	private DeviceRecyclerView recyclerView = null, previousRecyclerView = null;
	/**
	 * A negative value means all cached devices; otherwise its string form selects a cached
	 * profile.
	 */
	private int profileId = -1;
	/**
	 * Holds the profile id that was in effect before the see-all row switched the list to every
	 * device.
	 */
	private int savedProfileId = -1;
	private View.OnClickListener itemClickListener = null;

	private DeviceListAdapter() {
	}

	/**
	 * Shows every device, since it passes a profileId of -1.
	 */
	public DeviceListAdapter(Context context, RelativeLayout container) {
		this(context, container, -1);
	}

	public DeviceListAdapter(Context context, ViewGroup container, int profileId) {
		this();
		this.context = context;
		devices = new ArrayList<DeviceInfo>();
		observers = new ArrayList<DataSetObserver>();
		this.container = container;
		this.profileId = profileId;
		// Building the list here means that constructing the adapter already posts its first
		// RecyclerView into the container.
		rebuildList();
	}


	public void refresh() {
		rebuildList();
	}

	private void rebuildList() {
		if (profileId < 0) {
			devices = CacheMediator.getInstance().getCachedDevices();
		} else {
			ArrayList<DeviceInfo> deviceList = CacheMediator.getInstance().getCachedProfile(String.valueOf(profileId)).getDeviceList();
			// Copies the profile's list so that appending the see-all entry leaves the cached
			// profile list unchanged.
			devices = new ArrayList<DeviceInfo>();
			if (deviceList != null) {
				for (DeviceInfo d : deviceList) {
					devices.add(d);
				}
			}
			// The see-all entry has an empty uid, which the single-entry check below relies on.
			// Binding recognises it by its display name.
			DeviceInfo seeAll = new DeviceInfo();
			seeAll.setDisplayName(context.getResources().getString(R.string.seealldevices));
			seeAll.setHostname("Hostname");
			seeAll.setIp("0.0.0.0");
			seeAll.setManufacturer("");
			seeAll.setMode("Filter");
			seeAll.setUid("");
			devices.add(seeAll);
		}

		// sortDevices always returns a new list, even for empty input, so later additions never
		// modify the cached device list.
		devices = sortDevices(devices);


		// A lone entry with an empty uid is the see-all row of a profile with no devices. That
		// case becomes [seeAll, empty-state row]. In all-devices mode with nothing cached, the
		// list is empty and this check does not apply.
		if (devices.size() == 1 && devices.get(0).getUid().equals("")) {
			DeviceInfo nodevices = new DeviceInfo();
			nodevices.setViewType(DeviceListAdapter.VIEWTYPE_EMPTY);
			nodevices.setHostname("Hostname");
			nodevices.setIp("0.0.0.0");
			nodevices.setManufacturer("");
			nodevices.setMode("");
			nodevices.setUid("");
			devices.add(nodevices);
		}

		// previousRecyclerView holds the view currently in the container, set by the posted swap.
		// This RecyclerView must remain visible until the new one has been created and loaded.

		recyclerView = new DeviceRecyclerView(context);
		// Final copies are captured by the posted swap, so a later rebuild that reassigns
		// recyclerView and devices cannot change what this swap adds or checks.
		final DeviceRecyclerView newRecyclerView = recyclerView;
		final ArrayList<DeviceInfo> newDevices = devices;
		recyclerView.setContentDescription("DeviceListView");
		recyclerView.setAdapter(this);
		// A successful pull-to-refresh rebuilds everything, including a new RecyclerView; a
		// failure is only logged.
		recyclerView.setRefreshResultListener(new RetryableCommand() {
			@Override
			public void onSuccess(String jsonResponse) {
				rebuildList();
			}

			@Override
			public void onFailure(String errorMessage) {
				Logger.logDebug(TAG, "refresh failure: " + errorMessage);
			}
		});

		// Remove the old RecyclerView and add the new RecyclerView at the beginning of the post-layout refresh cycle.
		container.post(new Runnable() {
			@Override
			public void run() {
				// On the first swap there is nothing to remove yet.
				if (previousRecyclerView != null) {
					container.removeView(previousRecyclerView);
					// Since old rv is removed, remove any previously-added overscroll images from the new rv:
					newRecyclerView.removeOverScrollViews(container);
					previousRecyclerView = null;
				}
				container.addView(newRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				newRecyclerView.addOverScrollViews(container);
				newRecyclerView.setLoadIconColor(context.getResources().getColor(R.color.blue));
				// Remembers this view so that the next swap removes it.
				previousRecyclerView = newRecyclerView;

				container.invalidate();

				// Only all-devices mode can reach this with an empty list, because profile mode
				// always contains the see-all entry.
				if (newDevices.size() <= 0)
					Toast.makeText(context, R.string.toast_nodevices, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/*
	Sort devices by owner, and then by display name
	 */
    public static ArrayList<DeviceInfo> sortDevices(ArrayList<DeviceInfo> deviceList) {
		// Groups devices by an owner key and orders the groups with a TreeSet. Home (pid "0") and
		// pid "1" get prefixes that push them to the end: owners "Ann", "Home" (pid 0) and
		// "Devices" (pid 1) give the keys ANN, ZZZZYHOME and ZZZZZDEVICES, in that order. Within a
		// group, device keys sort by plain string order. Null or empty input yields an empty list
		// and a warning.
		ArrayList<DeviceInfo> sortedDevices = new ArrayList<DeviceInfo>();
		if (deviceList == null || deviceList.size() <= 0) {
			Logger.logWarn(TAG, "Tried sorting invalid list input (null/empty) deviceList=" + deviceList);
			return sortedDevices;
		}

		TreeSet<String> ownerKeys = new TreeSet<String>();
		HashMap<String, TreeSet<String>> deviceSortKeysByOwner = new HashMap<String, TreeSet<String>>();
		HashMap<String, DeviceInfo> devicesBySortKey = new HashMap<String, DeviceInfo>();
		HashMap<String, CircleProfile> ownerProfilesBySortKey = new HashMap<String, CircleProfile>();
		for (int i = 0, iMax = deviceList.size(); i < iMax; ++i) {
			DeviceInfo d = deviceList.get(i);
			String deviceId = d.getUid();
			// Two entries with the same name and the same uid produce one key, so the later one
			// replaces the earlier.
			String deviceKey = d.getDisplayName().toLowerCase() + "." + deviceId; // In case there are multiple devices with same name

			devicesBySortKey.put(deviceKey, d);

			// Determine device owner name and sort key
			CircleProfile deviceOwner = CacheMediator.getInstance().getDeviceOwner(d);
			String ownerSortingPrefix = "";
			if ("0".equals(deviceOwner.getPid())) {
				ownerSortingPrefix = "ZZZZY"; // Home profile goes almost last, just before Devices.
			}
			else if ("1".equals(deviceOwner.getPid())) {
				ownerSortingPrefix = "ZZZZZ"; // Devices goes last.
			}
			String ownerKey = (ownerSortingPrefix + deviceOwner.getName()).toUpperCase(Locale.getDefault());
			Logger.logDebug(TAG, "Sorting devices. owner pid=" + deviceOwner.getPid() + ", sortable name=" + ownerKey);
			// Owners whose prefixed names match ignoring case share one key, so their devices
			// merge into one group and the last profile seen is kept.
			ownerProfilesBySortKey.put(ownerKey, deviceOwner);
			ownerKeys.add(ownerKey);
			TreeSet<String> deviceKeys = deviceSortKeysByOwner.get(ownerKey);
			if (deviceKeys == null) {
				deviceKeys = new TreeSet<String>();
				deviceSortKeysByOwner.put(ownerKey, deviceKeys);
			}
			deviceKeys.add(deviceKey); // Sort devices by device name
		}

		// Now add ordered devices to the ordered list
		for (String ownerKey : ownerKeys) { // Iterate through sorted owners (sorted by owner names)
			CircleProfile owner = ownerProfilesBySortKey.get(ownerKey);
			TreeSet<String> deviceSortKeys = deviceSortKeysByOwner.get(ownerKey);
			for (String deviceKey : deviceSortKeys) {
				DeviceInfo d = devicesBySortKey.get(deviceKey);
				sortedDevices.add(d);
			}
		}
		return sortedDevices;
    }

	/**
	 * Recovers the holder from the row's tag and uses the position recorded at bind time. It
	 * stores the device as the editable instance before starting DeviceSettingsActivity.
	 */
	private final View.OnClickListener settingsClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(context, DeviceSettingsActivity.class);
			ItemViewHolder ivh = (ItemViewHolder) view.getTag();
			int pos = ivh.position;
			DeviceInfo d = devices.get(pos);
			DeviceInfo.setEditableInstance(d, context);
			context.startActivity(intent);
		}
	};

    @Override
    public int getItemCount() {
        return (devices == null) ? 0 : devices.size();
    }

	/**
	 * View types stored on each DeviceInfo; the empty-state row carries VIEWTYPE_EMPTY.
	 */
	public static final int VIEWTYPE_DEVICE = 0;
	public static final int VIEWTYPE_EMPTY = 1;

	@Override
	public int getItemViewType(int position) {
		Logger.logDebug(TAG, "getItemViewType pos:" + position);
		if (devices == null || devices.isEmpty())
			return VIEWTYPE_DEVICE;
		else
			return devices.get(position).getViewType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Logger.logDebug(TAG, "onCreateViewHolder viewType:" + viewType);

		RecyclerView.ViewHolder holder = null;

		Context context = parent.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		switch (viewType) {
			case VIEWTYPE_DEVICE:
			// Any unknown view type also gets the device layout.
			default:
				int layoutResId = RouterUtils.isOnRouter(context) ? R.layout.item_device_two_rows : R.layout.item_device_one_row; // We show owner info only if on the router
				v = inflater.inflate(layoutResId, parent, false);
				holder = new DeviceViewHolder(v);
				// settingsClickListener relies on this tag to find the holder of a clicked row.
				v.setTag(holder);
				break;
			case VIEWTYPE_EMPTY:
				v = inflater.inflate(R.layout.item_devices_empty, parent, false);
				holder = new EmptyStateViewHolder(v);
				v.setTag(holder);
				break;
		}

		return holder;
	}

	/**
	 * Base viewholder that records the position it was bound to.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Set on every bind and read by settingsClickListener.
		 */
		public int position;

		ItemViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * The viewholder maps the layout elements of a device item
	 * to the class fields.
	 */

	public class DeviceViewHolder extends ItemViewHolder {
		TextView nameView;
		TextView descView;
		TextView initialView;
		ImageView ownerIcon;
		int defaultIconRes;
		View separatorView;

		DeviceViewHolder(View v) {
			super(v);

			nameView = (TextView)v.findViewById(R.id.txtDeviceName);
			descView = (TextView)v.findViewById(R.id.txtDeviceDesc);
			ownerIcon = (ImageView)v.findViewById(R.id.imgDeviceOwnerProfileIcon);
			initialView = (TextView) v.findViewById(R.id.txtInitialDevice);
			// The initial starts hidden; binding reveals it only when the owner has no photo at
			// all.
			initialView.setVisibility(View.INVISIBLE);
			separatorView = v.findViewById(R.id.deviceSeparatorBottom);
			defaultIconRes = R.drawable.ic_filter_unknown;

			v.setOnClickListener(onClickListener);
 	   	}

		final View.OnClickListener onClickListener = new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, DeviceSettingsActivity.class);
				// Uses the holder's current adapter position rather than the one recorded at bind
				// time.
				int pos = getAdapterPosition();
				DeviceInfo d = devices.get(pos);
				DeviceInfo.setEditableInstance(d, context);
				context.startActivity(intent);
			}
		};

    }

	public class EmptyStateViewHolder extends ItemViewHolder {
		EmptyStateViewHolder(View v) {
			super(v);
		}
	}

	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		Logger.logDebug(TAG, "onBindViewHolder type=" + type);

		switch (type) {
			case VIEWTYPE_DEVICE:
			default:
				// Every type other than VIEWTYPE_EMPTY is treated as a device row and cast to
				// DeviceViewHolder.
				ItemViewHolder ivh = (ItemViewHolder) holder;
				DeviceViewHolder vh = (DeviceViewHolder) ivh;
				final DeviceInfo device = devices.get(position);
				vh.position = position;

				//stylize view based on paused state
				if (device.isPaused()) {
					vh.itemView.setBackgroundResource(R.drawable.ripple_device_paused);
					vh.nameView.setTextColor(context.getResources().getColor(R.color.white));
				} else {
					vh.itemView.setBackgroundResource(R.drawable.ripple_device_normal);
					vh.nameView.setTextColor(context.getResources().getColor(R.color.black));
				}

				CircleProfile deviceOwner = CacheMediator.getInstance().getDeviceOwner(device);
				if (deviceOwner != null) {
					// Set initial:
					vh.initialView.setText(deviceOwner.getInitial());
					// The initial is reset to hidden here, so every later branch that does not
					// reveal it leaves it hidden.
					vh.initialView.setVisibility(View.INVISIBLE);

					// set owner icon:
					if ("0".equals(deviceOwner.getPid())) {
						vh.ownerIcon.setImageResource(R.drawable.ic_home_white);
						// Fix the alignment of the home icon:
						float pad = CircleUiUtils.dpToPx(context, 8);
						int iconPad = (int) CircleUiUtils.dpToPx(context, 6);
						vh.ownerIcon.setPadding(iconPad, iconPad, iconPad, (int) pad);
					}
					else if ("1".equals(deviceOwner.getPid())) {
						vh.ownerIcon.setImageResource(R.drawable.ic_devices);
					}
					else {
						// Looks first for a cached bitmap by pid, then for the profile's own
						// bitmap. When neither exists, it clears the image and shows the initial.
						Bitmap photo = CacheMediator.getInstance().getCachedPhotoBitmap(deviceOwner.getPid());
						if (photo == null) {
							photo = deviceOwner.getPhotoBitmap();
							if (photo == null) {
								Logger.logDebug(TAG, "No photo bitmap for " + deviceOwner.getName());
								vh.ownerIcon.setImageDrawable(null);
								vh.initialView.setVisibility(View.VISIBLE);
							}
							else {
								Drawable drawable = CircleUiUtils.makeRoundDrawableForProfile(context, photo, deviceOwner);
								vh.ownerIcon.setImageDrawable(drawable); // Set photo with ring
							}
						}
						else {
							// The drawable is made from the cached photo.
							Drawable drawable = CircleUiUtils.makeRoundDrawableForProfile(context, photo, deviceOwner);
							vh.ownerIcon.setImageDrawable(drawable); // Set photo with ring
							vh.initialView.setVisibility(View.INVISIBLE);
						}
						int iconPad = (int) CircleUiUtils.dpToPx(context, 4);
						vh.ownerIcon.setPadding(iconPad, iconPad, iconPad, iconPad);
					}

					// set owner background
					int ownerBgndColorResId = deviceOwner.getFlatResIdForAgeCategory(context.getResources());
					vh.ownerIcon.setBackgroundResource(ownerBgndColorResId);
				}
				else {
					vh.ownerIcon.setImageResource(R.drawable.ic_devices);
					vh.initialView.setVisibility(View.INVISIBLE);
				}


				String name = device.getDisplayName();
				if (name != null) {
					vh.nameView.setText(name);
				}
				String displayDesc = CircleUiUtils.getDeviceDescription(device, context);
				// descView may be null when the inflated layout has no description view, and then
				// the description is skipped.
				if (vh.descView != null) {
					if (Validation.isPresentAndNotNull(displayDesc)) {
						vh.descView.setText(displayDesc);
						vh.descView.setVisibility(View.VISIBLE);
					} else {
						Logger.logDebug(TAG, "displayDesc null or empty");
						vh.descView.setVisibility(View.GONE);
					}
				}

				// if this is the last item don't show a bottom separator
				if (vh.getAdapterPosition() == (getItemCount() - 1)) {
					vh.separatorView.setVisibility(View.INVISIBLE);
				} else {
					vh.separatorView.setVisibility(View.VISIBLE);
				}

				if (itemClickListener != null) {
					vh.ownerIcon.setAlpha(1.0f);
					vh.itemView.setOnClickListener(itemClickListener);
				}
				else if (context.getString(R.string.seealldevices).equalsIgnoreCase(device.getDisplayName())) {
					// The "See All Devices" item switches the list to all devices.
					vh.ownerIcon.setImageResource(R.drawable.ic_devices_blue);
					vh.nameView.setTextColor(ContextCompat.getColor(context, R.color.blue_text));
					vh.itemView.setOnClickListener(seeAllClickListener);
					vh.itemView.setContentDescription(context.getString(R.string.seealldevices));
					vh.separatorView.setVisibility(View.INVISIBLE);
				}
				else {
					vh.ownerIcon.setAlpha(1.0f);
					vh.itemView.setOnClickListener(settingsClickListener);
				}
			break;
			// The empty-state layout needs no data.
			case VIEWTYPE_EMPTY:
				Logger.logDebug(TAG, "onBindViewHolder VIEWTYPE_EMPTY_STATE");
			break;
		}
	}

	private final View.OnClickListener seeAllClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			//change profile ID and refresh
			savedProfileId = profileId;
			profileId = -1;
			rebuildList();
		}
	};

	/**
	 * Type of each rebuilt list view; its startRefresh override only calls the superclass.
	 */
	private static class DeviceRecyclerView extends OverScrollRecyclerView {
		DeviceRecyclerView(Context context) {
			super(context);
		}

		protected void startRefresh() {
			super.startRefresh();
		}
	}
}
