/*
 * Shows a list of notification types taken from the cached overall status, each row with an on/off
 * switch image, and saves the chosen ones. onCreate builds availableItems from the
 * available-notification map and seeds selectedIds from the active list; the activity then serves
 * as its own list data source. Tapping a switch adds or removes that row's id in selectedIds and
 * swaps its image. The save button copies selectedIds into the cached status, sends the update
 * through CircleMediator, and closes the screen.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.OverallCircleStatus;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.logic.RetryableCommand;
import app.support.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements the row source methods itself; onCreate passes this to RowListSource.wrap to get the
 * ListView adapter, so getCount and getView read the fields that onCreate fills.
 */
public class NotificationSettingsActivity extends ToolbarBaseActivity implements RowListSource
{
	private static final String TAG = NotificationSettingsActivity.class.getCanonicalName();

	private FrameLayout listContainer;
	private ListView listView;
	
	/**
	 * One entry per key of the available-notification map, in that map's iteration order; list
	 * positions index into this list.
	 */
	private ArrayList<NotificationItem> availableItems;
	/**
	 * Ids currently switched on; a set, so a repeated id from the active list is kept once.
	 */
	private HashSet<String> selectedIds;

	
	@Override
	protected int getContentLayoutId() 
	{
		return R.layout.activity_notificationsettings;
	}
	

	@Override
	protected void initContent()
	{
		
		//Title bar	
		setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite,
                R.string.manage_pushnotifications, R.string.save_caps);

		backImage.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                {
                	onBackPressed();
                }
                });
		
		doneText.setOnClickListener(new View.OnClickListener()
                               {
                               @Override
                               public void onClick(View v)
                               {
                               	// Clearing before re-adding leaves the cached status holding
                               	// exactly the selected ids, so ids switched off are dropped.
                               	OverallCircleStatus status = CacheMediator.getInstance().getCachedOverallStatus();
                               				status.clearActiveNotificationIds();
                               				Iterator<String> keys = selectedIds.iterator();
                               				while (keys.hasNext()) {
                               					String key = keys.next();
                               				    status.addActiveNotificationId(key);
                               				}
                               				
                               				// Both outcomes are only logged; the screen does not
                               				// wait for a result.
                               				CircleMediator.updateActiveNotifications(
                               						getApplicationContext(),
                               						new RetryableCommand() {
                               							
                                                          @Override
                                                          public void onFailure(String result) {
                                                                  Logger.logDebug(TAG, "updateNotificationToggles onFailure: "+result);
                                                          }
                                                          @Override
                                                          public void onSuccess(String result) {
                                                                  Logger.logDebug(TAG, "updateNotificationToggles onSuccess: "+result);
                                                          }
                                                          });

                               				// Runs right after the request is started, whether or
                               				// not it later succeeds.
                               				NotificationSettingsActivity.this.onBackPressed();
                               }
                               });
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
 		// fill the available notifications list
		availableItems = new ArrayList<NotificationItem>();
		selectedIds = new HashSet<String>();
		OverallCircleStatus overallStatus = CacheMediator.getInstance().getCachedOverallStatus();
		HashMap<String, String> notificationsHashMap = overallStatus.getAvailableNotifications();
		
		Set<String> keys = notificationsHashMap.keySet();
		
		// Each key becomes an item whose label is its map value, e.g. key "a" mapped to "Alerts"
		// gives id "a", label "Alerts".
		if (keys != null) {
			for (String s : keys) {
				NotificationItem it = new NotificationItem(s, notificationsHashMap.get(s));
				availableItems.add(it);
			}
		}
		
		// Active ids with no matching available item still enter selectedIds and are written back
		// unchanged on save, since no row can toggle them.
		ArrayList<String> items = overallStatus.getActiveNotifications();
		if (items != null) {
			for (String s : items) {
				selectedIds.add(s);
			}
		}
		
		listContainer = (FrameLayout)findViewById(R.id.notificationListContainer);
		// Built in code and placed in the layout's container once the adapter is set.
		listView = new ListView(this);
		listView.setAdapter(RowListSource.wrap(this));
		listContainer.addView(listView);
	}
	
	private static class NotificationItem {
		NotificationItem(String s, String n) {
			id = s;
			label = n;
		}
		private String id;
		private String label;
		
		public String getId() {
			return id;
		}
		public String getLabel() {
			return label;
		}
	}
	
	@Override
	public int getCount() {
		return availableItems.size();
	}

	@Override
	public Object getItem(int position) {
		return availableItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	private static class ViewHolder {
		TextView nameView;
		ImageView toggleSwitch;
		int position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		NotificationItem item = availableItems.get(position);
		ViewHolder holder;
		// A new row is inflated only when no recycled view is given; its holder is stored as the
		// tag and reused later.
		if (convertView == null) {
			LayoutInflater mInflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflator.inflate(R.layout.item_notificationtoggle, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.txtNotificationToggleName);
			holder.toggleSwitch = (ImageView) convertView.findViewById(R.id.imgNotificationToggleSwitch);
			
			// The listener is created once per inflated row and bound to its holder. It reads
			// holder.position at click time, so it follows whichever item the recycled view
			// currently shows.
			holder.toggleSwitch.setOnClickListener(new View.OnClickListener() {
				private ViewHolder holder;
				View.OnClickListener bind(ViewHolder h) {
					holder = h;
					return this;
				}
				@Override
				public void onClick(View view) {
					String id = availableItems.get(holder.position).getId();
					if (selectedIds.contains(id)) {
						selectedIds.remove(id);
						holder.toggleSwitch.setImageResource(R.drawable.switch_off);
					}
					else {
						selectedIds.add(id);
						holder.toggleSwitch.setImageResource(R.drawable.switch_on_unknown);
					}
				}}.bind(holder));
				
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Set before the null check so a click always refers to the item now shown in this view.
		holder.position = position;
		if (item == null) {
			Logger.logWarn(TAG, "mAvailableNotifications["+position+"] == null!");
			return convertView;
		}
		
		holder.nameView.setText(item.getLabel());
		// Off image by default; e.g. id "a" in selectedIds shows the on image, otherwise off,
		// matching what the click listener sets.
		int rsrc = R.drawable.switch_off;
		if (selectedIds.contains(item.getId())) {
			rsrc = R.drawable.switch_on_unknown;
		}
		
		holder.toggleSwitch.setImageResource(rsrc);

		return convertView;
	}

	/**
	 * Matches getItemViewType, which returns 0 for every row.
	 */
	@Override
	public int getViewTypeCount() {
		// all are the same type.
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// True only when no available notifications were loaded.
		return this.getCount() <= 0;
	}

	/**
	 * Observers are not kept, so change notifications go nowhere; the click listener updates a
	 * row's image directly instead.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// no op
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// no op
		
	}

	/**
	 * Rows never count as enabled list items, so list item clicks do not fire; switching goes only
	 * through the switch image's own listener.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	


			/**
			 * These lifecycle overrides only call the superclass.
			 */
			@Override
			protected void onDestroy() {
					super.onDestroy();
			}
			
			@Override
			protected void onPause() {
					super.onPause();
			}
			
			@Override
			protected void onRestart() {
					super.onRestart();
			}
			
			@Override
			protected void onResume() {
					super.onResume();
			}
			
			@Override
			protected void onStart() {
					super.onStart();
			}
			
			@Override
			protected void onStop() {
					super.onStop();
			}


}
