/*
 * Shows today's rewards for the editable profile as one RecyclerView list of section headers,
 * reward rows and inline picker rows, and lets the user change or remove those rewards.
 * initFromProfile builds the ordered rule list (summary header, late bedtime, time-limit
 * extensions, disabled off-times, invisible footer) and fills the activity's two extension maps
 * keyed by rule id. flattenData then copies each rule whose isEnabled flag is clear into flatData,
 * the list the RecyclerView reads, adding a picker row right after the expanded row.
 * onBindViewHolder renders rows from the extension maps, and the picker listeners write the chosen
 * extension back into them and store the picker index on the parent rule with setPriority. A long
 * click enters multi-select, where taps flip a rule's enabled flag and removeSelectedItems drops
 * flagged rows, and any group header left with no rows, before rebuilding flatData; until
 * initFromProfile runs, flatData is null and the list is empty.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.model.OffTimeRewardInfo;
import com.telleria.circlehome.model.ScheduleRule;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.model.TimeLimitRewardInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.ContextCompat;
import app.support.Logger;

/**
 * Row view types are the rule types: 0 and 1 category limits, 3 the total limit, 8 late bedtime,
 * 11 disabled off-time, 5 summary header, 6, 7 and 10 group headers, 4 footer, and 2 and 9 the
 * time-limit and bedtime picker rows.
 */
public class RewardSummaryAdapter extends RecyclerView.Adapter<RewardSummaryAdapter.RewardViewHolder> {
	private static final String TAG = "com.telleria.circlehome.ui.y";
	
	/**
	 * Rows per group, counted up by initFromProfile and down by removeItem; when a group's count
	 * reaches zero, removeItem also removes that group's header.
	 */
	protected int timeLimitRewardCount = 0;
	protected int bedTimeRewardCount = 0;
	protected int offTimeRewardCount = 0;
	/**
	 * The rows actually shown, indexed by adapter position; picker child rows carry no rule, so
	 * their item stays null.
	 */
	ArrayList<RewardListItem> flatData;

	/**
	 * Set through setMultiSelectMode by the constructor; while true, row clicks toggle selection
	 * instead of expanding a picker.
	 */
	private boolean multiSelectMode;
	/**
	 * Changed by toggleSelection and passed to the activity after each toggle.
	 */
	private int selectedCount;
	/**
	 * Rules currently selected; created on demand by getSelectedItems.
	 */
	protected HashSet<ScheduleRule> selectedItems;
	/**
	 * Adapter position of the row whose picker is open, or -1 when no picker is open; a long click
	 * is ignored while it is 0 or more.
	 */
	private int expandedPosition;
	/**
	 * Id of the expanded row; flattenData compares it, ignoring case, with each row id to decide
	 * where to insert the picker row.
	 */
	private String expandedTimeLimitId;
	/**
	 * Lower bound of both pickers, and the offset subtracted when filling pickerValues from the
	 * generated array.
	 */
	private int minPickerValue = 0;
	private Context context;
	/**
	 * Every rule in display order, including headers and the footer; flattenData filters it into
	 * flatData.
	 */
	private ArrayList<ScheduleRule> rewardInfos = null;
	CircleProfile profile;
	RewardSummaryActivity activity;
	private LinearLayoutManager layoutManager;
	RecyclerView recyclerView;
	
	/**
	 * Set when the summary header holder (type 5) is constructed.
	 */
	private ImageView iconView;
	private TextView instructionsView;

	/**
	 * Last holder bound at each position; bedTimeValueListener uses it to reach the bedtime row
	 * just above its picker.
	 */
	private HashMap<Integer, RewardViewHolder> viewHolderMap;
	int highlightColor;
	
	/**
	 * Only sets up state; the row list is built later by initFromProfile.
	 */
	public RewardSummaryAdapter(RewardSummaryActivity activity, RecyclerView recyclerView) {
		this.activity = activity;
		this.context = activity;
		this.recyclerView = recyclerView;
		this.profile = CircleProfile.getEditableInstance(activity);

		this.bedTimeRewardCount = this.timeLimitRewardCount = this.offTimeRewardCount = 0;

		setMultiSelectMode(false); 
		setSelectedCount(0);

		expandedPosition = -1;
		expandedTimeLimitId = "";

		highlightColor = ContextCompat.getColor(activity, R.color.rewardsgreen);
		
	}

	private int getHighlightColor() { return highlightColor; }

	/**
	 * Invalidates and relayouts each holder RecyclerView currently has for a position; positions
	 * without a holder are skipped, and so are holders whose rowView was never set, which includes
	 * every ItemViewHolder.
	 */
	private void invalidateViews() {
		if (recyclerView != null) recyclerView.invalidate();
		for(int i = 0; i < flatData.size(); i++) {
			RewardViewHolder rewardHolder = (RewardViewHolder)recyclerView.findViewHolderForAdapterPosition(i);
			if (rewardHolder != null) {
				rewardHolder.getItemViewType();
				if (rewardHolder.rowView != null) {
					rewardHolder.rowView.invalidate();
					rewardHolder.rowView.requestLayout();
				}
			}
		}
	}

	/**
	 * Removes one reward row and, if it was the last row of its group, the header just above it.
	 * Example: rows [summary 5, header 7, bedtime 8, header 6, total 3, footer 4]; removing pos 2
	 * takes bedTimeRewardCount from 1 to 0, so pos 2 and then pos 1 go and RecyclerView is told of
	 * 2 rows removed from 1. Returns whether the group became empty.
	 */
	public boolean removeItem(int pos) {
		boolean groupIsEmpty = false;
		if (pos < 0) {
			Logger.logWarn(TAG, "remove pos < 0, pos=" + pos);
			return false;
		}
		Logger.logDebug(TAG, String.format(Locale.getDefault(), "remove BEFORE rewardcounts tl %s offtime %s bedtimes%s", timeLimitRewardCount, offTimeRewardCount, bedTimeRewardCount));
		ScheduleRule rewardInfo = flatData.get(pos).item;
		// When the group empties, the removed row was its only row, so the row at pos - 1 is the
		// group header.
		int groupHeaderIndex = pos - 1;
		ScheduleRule groupRewardInfo = flatData.get(groupHeaderIndex).item;
		int rewardType = rewardInfo.getType();

		// Type 8 is the late-bedtime row, type 11 a disabled off-time row; any other type is
		// counted as a time-limit row.
		if (rewardType == 8) {

			// count down the bedtime reward counts
			BedTimeInfo bInfo = rewardInfo.getBedTime();
			if (bInfo != null) {
				activity.offTimeIdToExtensionMap.remove(bInfo.getId());
			}
			bedTimeRewardCount--;
			groupIsEmpty = bedTimeRewardCount == 0;
		} else if (rewardType == 11) {

			// count down the offtime reward counts
			BedTimeInfo oInfo = rewardInfo.getBedTime();
			if (oInfo != null) {
				activity.offTimeIdToExtensionMap.remove(oInfo.getId());
			}
			offTimeRewardCount--;
			groupIsEmpty = offTimeRewardCount == 0;
		} else {

			// count down the timelimit reward counts
			CategoryInfo tlInfo = rewardInfo.getTimeLimit();
			if (tlInfo != null) {
				activity.tlIdToExtensionMap.remove(tlInfo.getTimeLimitId());
			}
			timeLimitRewardCount--;
			groupIsEmpty = timeLimitRewardCount == 0;
		}
		Logger.logDebug(TAG, String.format(Locale.getDefault(), "remove AFTER rewardcounts tl %s offtime %s bedtimes%s", timeLimitRewardCount, offTimeRewardCount, bedTimeRewardCount));
		
		// Any removal leaves unsaved changes, so the activity is asked to show its save action.
		activity.showMultiSelectSave();

		int numberOfItemsRemoved = 1;
		int finalPos = pos;

		Logger.logDebug(TAG, "removing pos:" + pos);
		flatData.remove(pos);
		if (groupIsEmpty) {
			Logger.logDebug(TAG, "removing header at pos:" + groupHeaderIndex);
			// Flagging the header makes flattenData skip it, so it does not come back when
			// flatData is rebuilt from rewardInfos.
			groupRewardInfo.setEnabled(true);
			flatData.remove(groupHeaderIndex);
			finalPos = groupHeaderIndex;
			numberOfItemsRemoved = 2;
		}
		// finalPos and the count cover the row alone or, when the header went too, the header and
		// the row, which are adjacent.
		notifyItemRangeRemoved(finalPos, numberOfItemsRemoved);

		invalidateViews();
		return groupIsEmpty;
	}

	/**
	 * Walks from the end so removing a row, or a row and its header, never shifts an index the
	 * loop has yet to visit; flattenData then rebuilds from rewardInfos, which skips the same
	 * flagged rules.
	 */
	protected void removeSelectedItems() {
		Logger.logDebug(TAG, "removeSelectedItems mFlatData.size() BEFORE=" + flatData.size());
		for(int i = flatData.size() - 1; i >= 0; i--) {
			if (flatData.get(i).item.isEnabled()) {
				Logger.logDebug(TAG, "removeSelectedItems pos=" + i);
				removeItem(i);
			}
		}
		Logger.logDebug(TAG, "removeSelectedItems mFlatData.size() AFTER=" + flatData.size());
		flattenData();
	}

	/**
	 * Clears the enabled flag on every selected rule so flattenData shows those rows again; the
	 * set and selectedCount stay as they are.
	 */
	protected void resetDeleteFlags() {
		Logger.logDebug(TAG, "resetRewardDeleteFlags count" + selectedItems.size());
		for (ScheduleRule info : selectedItems) {
			info.setEnabled(false);
			Logger.logDebug(TAG, "resetRewardDeleteFlags setDelete false for " + info);
		}
	}

	/** Drops the selection without deleting: the selected rules are unflagged. */
	protected void cancelSelection() {
		// Makes sure the set exists before resetDeleteFlags iterates it.
		getSelectedItems();
		resetDeleteFlags();
	}

	protected void setMultiSelectMode(boolean bMode) {this.multiSelectMode = bMode;}

	protected void setSelectedCount(int count) {this.selectedCount = count;}

	@Override
	public int getItemCount() {
		return flatData == null ? 0 : flatData.size();
	}

	/**
	 * A null row is treated as the footer type; picker child rows report 2 or 9, and every other
	 * row reports its rule's type.
	 */
	@Override
	public int getItemViewType(int position) {
		RewardListItem item = flatData.get(position);
		if (item == null) return 4;
		return item.viewType;
	}
	
	/**
	 * Rebuilds flatData from rewardInfos, leaving out rules whose enabled flag is set (selected
	 * for deletion or emptied headers). Directly after the row matching expandedTimeLimitId it
	 * adds a picker row: 9 under a bedtime row, 2 under a time-limit row of type 0, 1 or 3; for
	 * any other type the child keeps viewType 0 and a warning is logged.
	 */
	protected void flattenData() {
		Logger.logDebug(TAG, "flattenData START");

		if (flatData == null) flatData = new ArrayList<>();
		else flatData.clear();

		Logger.logDebug(TAG, "flattenData START mData.size():" + rewardInfos.size());
		Logger.logDebug(TAG, "flattenData START mFlatData.size():" + flatData.size());

		for(ScheduleRule info : rewardInfos) {
			Logger.logDebug(TAG, "flattenData info info.isToBeDeleted()=" + info.isEnabled());
			if (info.isEnabled()) {
				Logger.logDebug(TAG, "flattenData skipping " + info);
				continue;
			} // skip items flagged for delete

			int type = info.getType();

			RewardListItem thisItem = new RewardListItem();
			Logger.logDebug(TAG, "flattenData " + info + ", viewType: " + type);

			thisItem.viewType = type;
			thisItem.id = info.getId();
			thisItem.item = info;
			flatData.add(thisItem);
			Logger.logDebug(TAG, "flattenData addMe=" + thisItem.toString());

			// if this item is the currently expanded panel, add a child item for the timepicker
			if (thisItem.id.equalsIgnoreCase(expandedTimeLimitId)) {
				RewardListItem childItem = new RewardListItem();
				if (type == 8) {
					childItem.viewType = 9;
				} else if (type == 1 || type == 0 || type == 3) {
					childItem.viewType = 2;
				} else {
					Logger.logWarn(TAG, "flattenData expanded id has incorrect viewType=" + type);
				}
				flatData.add(childItem);
				Logger.logDebug(TAG, "flattenData adding spinner as child");
			}
		}
		Logger.logDebug(TAG, "flattenData END mData.size():" + rewardInfos.size());
		Logger.logDebug(TAG, "flattenData END mFlatData.size():" + flatData.size());
	}
	
	/**
	 * Creates the set on first use, so callers can iterate it before anything was selected.
	 */
	protected HashSet<ScheduleRule> getSelectedItems() {
		if (selectedItems == null) {
			this.selectedItems = new HashSet<>();
		}
		return selectedItems;
	}

	protected int getSelectedCount() { return selectedCount; }

	protected boolean isMultiSelectMode() { return multiSelectMode; }

	/**
	 * One visible row: its rule, view type and id; title is only used by toString.
	 */
	protected class RewardListItem {
		public ScheduleRule item;
		public String title = "Unknown";
		public String id = "";

		public int viewType = 0;
		public CustomNumberPicker picker = null;
		public RewardListItem() {
		}
		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "RewardListItem (%s, %d)%s", this.title, this.viewType, item);
		}
	}

	/**
	 * Builds rewardInfos in display order and records each reward's extension in the activity's
	 * maps. Section presence is decided by the reward counts, where bedtime and time-limit counts
	 * come from the profile field and the off-time count from the freshly fetched editable
	 * profile; calls then accumulate onto the three counters.
	 */
	protected void initFromProfile(Context context) {
		Logger.logDebug(TAG, "initFromCurrentEditableProfile");
		this.context = context;
		CircleProfile editableProfile = CircleProfile.getEditableInstance(context);
		
		ArrayList<TimeLimitInfo> mTimeLimitsList = editableProfile.getTimeLimitsList();

		ArrayList<ScheduleRule> tmpList = new ArrayList<>();
		
		rewardInfos = new ArrayList<>();

		// Summary header (type 5) is always the first rule.
		rewardInfos.add(new ScheduleRule("reward summary header", 5));

		// The late-bedtime group holds a single row for tonight's bedtime; its extension in
		// minutes is stored under the bedtime id.
		if (profile.getBedTimeOnlyRewardCount() > 0) {
			BedTimeInfo btInfo = editableProfile.getBedTimeInfoTonight();
			rewardInfos.add(new ScheduleRule("late bedtime header", 7));
			int extToday = profile.getOffTimeRewardToday(btInfo.getId());
			ScheduleRule info = new ScheduleRule(btInfo, extToday, 8);
			rewardInfos.add(info);
			bedTimeRewardCount++;
			activity.offTimeIdToExtensionMap.put(btInfo.getId(), extToday);
		}

		if (profile.getTimeLimitRewardCount() > 0) {
			rewardInfos.add(new ScheduleRule("extend time limit header", 6));
			HashMap<String, ArrayList<TimeLimitRewardInfo>> rewardList = profile.getTimeLimitRewardsMap();
			if (rewardList != null) {
				ScheduleRule info = null;
				for (String tlid : rewardList.keySet()) {

					int extToday = editableProfile.getTimeLimitRewardToday(tlid);

					// Only time limits extended by more than zero minutes today get a row.
					if (extToday <= 0) continue;

					CacheMediator cm = CacheMediator.getInstance();
					CategoryInfo catInfo = cm.getCachedCategory(tlid);

					TimeLimitInfo tliMatch = null;
					Logger.logDebug(TAG, "tli id: " + tlid);
					for (TimeLimitInfo tli : mTimeLimitsList) {
						Logger.logDebug(TAG, "tli name: " + tli.getTimeLimitId());
						if (tli.getTimeLimitId().equalsIgnoreCase(tlid)) {
							tliMatch = tli;
							break;
						}
					}

					// A reward whose id matches no time limit of the profile is skipped and not
					// counted.
					if (tliMatch == null) {
						Logger.logDebug(TAG, "Could not match tlid: " + tlid + "to time limit info");
						continue;
					}

					// The total limit "T" goes straight into rewardInfos, so it comes before the
					// category rows, which are sorted in tmpList and appended after the loop.
					if (tlid.equalsIgnoreCase("T")) {
						info = new ScheduleRule(tliMatch, editableProfile.getTimeLimitRewardToday(tlid), 3);
						rewardInfos.add(info);
					} else {
						// A cached category with a parent id of 0 or more gives type 0, which
						// shows a platform icon; no cached category, or a negative parent id,
						// gives type 1, whose icon is hidden.
						int parentCatID = catInfo == null ? -1 : catInfo.getParentCatId();
						info = new ScheduleRule(tliMatch, editableProfile.getTimeLimitRewardToday(tlid), parentCatID >= 0 ? 0 : 1);

						tmpList.add(info);
					}

					// Both the total and category rows count towards timeLimitRewardCount.
					activity.tlIdToExtensionMap.put(tlid, extToday);
					timeLimitRewardCount++;
					Logger.logDebug(TAG, "tlrewards count:" + timeLimitRewardCount);
				}

				// sort list
				Collections.sort(tmpList, new Comparator<ScheduleRule>() {
					@Override
					public int compare(ScheduleRule info1, ScheduleRule info2) {
						CategoryInfo category1 = info1.getTimeLimit();
						CategoryInfo category2 = info2.getTimeLimit();

						if ("T".equalsIgnoreCase(category1.getTimeLimitId())) return 1;
						if ("T".equalsIgnoreCase(category2.getTimeLimitId())) return -1;

						String id1 = category1.getTimeLimitId();
						String id2 = category2.getTimeLimitId();

						CacheMediator cm = CacheMediator.getInstance();
						CategoryInfo cat1 = cm.getCachedCategory(id1);
						CategoryInfo cat2 = cm.getCachedCategory(id2);
						String name1 = cat1 == null ? "" : cat1.getName();
						String name2 = cat2 == null ? "" : cat2.getName();

						return name1.compareToIgnoreCase(name2);
					}
				});

				// Only logs the sorted order.
				Iterator it = tmpList.iterator();
				Logger.logDebug(TAG, "tmpList START");
				while(it.hasNext()) {
					ScheduleRule checkme = (ScheduleRule)it.next();
					Logger.logDebug(TAG, "tmpList " + checkme.getTimeLimit().getTimeLimitId());
				}
				Logger.logDebug(TAG, "tmpList END");
				rewardInfos.addAll(tmpList);
			}

		}

		// tmpList is reused for the off-time section.
		tmpList.clear();

		// OffTime section
		if (editableProfile.getOffTimeOnlyRewardCount() > 0) {

			rewardInfos.add(new ScheduleRule("Disabled OffTime", 10));
			List<OffTimeInfo> offTimeList = editableProfile.getOffTimeList();

			for(OffTimeInfo oInfo : offTimeList) {
				// Each reward of an off-time whose date is "0" or today's key adds its own row and
				// one to the count; with two matching rewards for one off-time, both rows appear
				// and the map keeps the later reward's start extension.
				ArrayList<OffTimeRewardInfo> offTimeRewards = (ArrayList<OffTimeRewardInfo>) editableProfile.getOffTimeRewardsMap().get(oInfo.getId());
				if (offTimeRewards == null) continue;
				if (offTimeRewards.isEmpty()) continue;
				String today = CircleUiUtils.getTodayDateKey();
				for(OffTimeRewardInfo oReward : offTimeRewards) {
					if (oReward.getDate().equalsIgnoreCase("0") || oReward.getDate().equalsIgnoreCase(today)) {
						Logger.logDebug(TAG, "adding offtime reward");
						ScheduleRule info = new ScheduleRule(oInfo, 11);
						tmpList.add(info);

						activity.offTimeIdToExtensionMap.put(oInfo.getId(), oReward.getStartExtension());
						offTimeRewardCount++;
					}
				}
			}

			// Off-time rows are ordered by off-time name, ignoring case.
			Collections.sort(tmpList, new Comparator<ScheduleRule>() {
				@Override
				public int compare(ScheduleRule info1, ScheduleRule info2) {
					OffTimeInfo offRuleInfo1 = (OffTimeInfo) info1.getBedTime();
					OffTimeInfo offRuleInfo2 = (OffTimeInfo) info2.getBedTime();

					String name1 = offRuleInfo1 == null ? "" : offRuleInfo1.getName();
					String name2 = offRuleInfo2 == null ? "" : offRuleInfo2.getName();
					int retval = name1.compareToIgnoreCase(name2);
					Logger.logDebug(TAG, "compare name1=" + name1 + ", name2=" + name2 + " retval=" + retval);
					return retval;
				}
			});
			
			rewardInfos.addAll(tmpList);
		}

		TimeLimitInfo data = new TimeLimitInfo(); // placeholder data for the invisible footer row
		// Footer of type 4, always last; it is inflated fully transparent.
		ScheduleRule dummy = new ScheduleRule(data, 0, 4);
		rewardInfos.add(dummy);
		// Holders from an earlier build are dropped before flatData is rebuilt.
		viewHolderMap = new HashMap<>();
		flattenData();

	}
	
	/**
	 * Posts invalidateViews to the UI thread; every bind ends with this call.
	 */
	public void refreshViewsOnUiThread(){
		activity.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
					invalidateViews();
		     }
		});
	}

	@Override
	public void onBindViewHolder(RewardViewHolder holder, final int position) {
		// first get the right item from mFlatData and fill in the holder...
		if (flatData == null) {
			Logger.logWarn(TAG, "onBindViewHolder null backing list");
			return;
		}
		// Kept on the holder so bedTimeValueListener can find its parent row as boundPosition - 1.
		holder.boundPosition = position;

		viewHolderMap.put(position, holder);

		// Null for picker rows; it is only read for item types, in the background step at the end.
		ScheduleRule rewardInfo = flatData.get(position).item;
		int type = getItemViewType(position);

		if(type == 4) {
		} else if (type == 5) {
			holder.rowView.invalidate();
		} else if (type == 6) {
			GroupViewHolder groupHolder = (GroupViewHolder)holder;
			groupHolder.labelText.setText(R.string.rewardsextendedtimelimit);
			holder.rowView.invalidate();
		} else if (type == 7) {
			GroupViewHolder groupHolder = (GroupViewHolder)holder;
			groupHolder.labelText.setText(R.string.rewardslatebedtime);
			holder.rowView.invalidate();
		} else if (type == 10) {
			GroupViewHolder groupHolder = (GroupViewHolder)holder;
			groupHolder.labelText.setText(R.string.rewardsdisableofftimes);
			holder.rowView.invalidate();
		} else if (type == 8) { // late bedtime reward row
			ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

			BedTimeInfo bInfo = flatData.get(position).item.getBedTime();
			Logger.logDebug(TAG, "onBindViewHolder " + position + " " + bInfo);
			
			// ====================  Reward Item Title Text
			Calendar originalBedTime = bInfo.getBedTimeCalendarObject();
			Calendar todayBedTime = Calendar.getInstance();
			// The time is copied into a new Calendar before the extension is added.
			todayBedTime.setTimeInMillis(originalBedTime.getTimeInMillis());
			todayBedTime.add(Calendar.MINUTE, activity.offTimeIdToExtensionMap.get(bInfo.getId()));
			String sStartTime = CircleUiUtils.formatTimeStamp(todayBedTime, context);
			String lateBedTimeText = "";
			Integer extToday = activity.offTimeIdToExtensionMap.get(bInfo.getId());
			Logger.logDebug(TAG, "txt:" + sStartTime + ", extToday: " + extToday);
			if (extToday == bInfo.getDurationMinutes()) {
				lateBedTimeText = "";
				sStartTime = context.getString(R.string.rewardcreatetypenobedtime);
			} else {
				lateBedTimeText = context.getString(R.string.rewardlatebedtimetonightat);
			}
			itemViewHolder.timeText.setText(sStartTime);
			itemViewHolder.lateBedTimeAtText.setText(lateBedTimeText);
			if (extToday > 0) itemViewHolder.timeText.setTextColor(getHighlightColor());

		} else if (type == 11) { // Name and range, no picker
			ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

			BedTimeInfo info1 = flatData.get(position).item.getBedTime();
			itemViewHolder.offTimeNameText.setText(info1.getName());
			itemViewHolder.offTimeSpanText.setText(CircleUiUtils.getOffTimeRangeText((OffTimeInfo)info1, context));

		} else if (type == 9) { // bedtime time picker for a late bedtime reward
			ArrayList<RewardListItem> pickerList = flatData;
			int pickerListItemPostInt = position - 1;
			BedTimeInfo bInfo = pickerList.get(pickerListItemPostInt).item.getBedTime();

			int bedtimeDurationMinutesInt = bInfo.getDurationMinutes();
			int newMax = CircleUiUtils.getMaxPossibleLateBedTimeIndex(bedtimeDurationMinutesInt);
			int curExt = activity.offTimeIdToExtensionMap.get(bInfo.getId());
			
			// Labels are cleared before the range changes, so the old label array is never paired
			// with the new range.
			holder.timePicker.setDisplayedValues(null);
			holder.timePicker.setMinValue(minPickerValue);
			holder.timePicker.setMaxValue(newMax);
			
			ArrayList<String> finalDisplayedValsAL = CircleUiUtils.generateBedTimePickerValues(minPickerValue, newMax, bInfo.getBedTimeCalendarObject(), context);
			String finalDisplayedVals[] = new String[finalDisplayedValsAL.size()];
			finalDisplayedValsAL.toArray(finalDisplayedVals);
			holder.timePicker.setDisplayedValues(finalDisplayedVals);
			holder.timePicker.setWrapSelectorWheel(true);

			// pickerValues maps each picker index i to extension minutes picker[i -
			// minPickerValue]; bedTimeValueListener reads it back on every change.
			Integer picker[] = CircleUiUtils.generateBedTimeRewardValues(minPickerValue, newMax, bInfo.getBedTimeCalendarObject());

			holder.pickerValues = new HashMap<Integer,Integer>();
			for (int i = minPickerValue; i <= newMax; i++) {
				int thisPickerVal = picker[i-minPickerValue];
				holder.pickerValues.put(i, thisPickerVal);
			}
			Logger.logDebug(TAG, "onBindViewHolder extension:" + curExt);

			// Finds the index whose extension equals the stored one; if none matches, the picker
			// starts at index 1.
			int idxVal = 1;
			Iterator<Map.Entry<Integer, Integer>> it = holder.pickerValues.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry<Integer, Integer> pair = it.next();
				if (pair.getValue() == curExt) {
					idxVal = pair.getKey();
					Logger.logDebug(TAG, "curIdxVal: " + idxVal + " found for:" + pair.getValue());
					break;
				}
			}
			Logger.logDebug(TAG, "curExt" + curExt + ", curIdxVal: " + idxVal);
			holder.timePicker.setValue(idxVal);
			// The parent rule's priority holds the picker index, not minutes.
			pickerList.get(pickerListItemPostInt).item.setPriority(idxVal);


		} else if (type == 2) { // a timelimit time picker
			// The time-limit rule is at position - 1; its range is capped from its limit minutes,
			// and the labels are the matching slice of Constants.rewardLabelsShort. For example
			// newMax 5 gives the six labels at indices 0 to 5.
			ArrayList<RewardListItem> pickerList = flatData;
			int pickerListItemPostInt = position - 1;
			String timeLimitId = pickerList.get(pickerListItemPostInt).item.getTimeLimit().getTimeLimitId();
			int timeLimitMinutesInt = pickerList.get(pickerListItemPostInt).item.getTimeLimit().getTimeLimitMinutesInt();

			int newMax = CircleUiUtils.getMaxPossibleExtensionIndex(timeLimitMinutesInt);
			PickerViewHolder pickerViewHolder = (PickerViewHolder) holder;

			// Need to cut off any values not relevant to this timelimit used
			pickerViewHolder.timePicker.setDisplayedValues(null);
			pickerViewHolder.timePicker.setMinValue(minPickerValue);
			pickerViewHolder.timePicker.setMaxValue(newMax);
			
			List<String> tmpList = Arrays.asList(Arrays.copyOfRange(Constants.rewardLabelsShort, minPickerValue, newMax + 1));
			ArrayList<String> finalDisplayedValsAL = new ArrayList<>(tmpList);
				
			String finalDisplayedVals[] = new String[finalDisplayedValsAL.size()];
			finalDisplayedValsAL.toArray(finalDisplayedVals);
			Logger.logDebug(TAG, "finalDisplayedVals length: " + finalDisplayedVals.length);
			pickerViewHolder.timePicker.setDisplayedValues(finalDisplayedVals);
			pickerViewHolder.timePicker.setWrapSelectorWheel(true);

			Logger.logDebug(TAG, "onBindViewHolder pos=" + position + ", timeLimitId=" + timeLimitId);

			// The stored extension in minutes is turned back into a picker index with
			// indexOfConstantValue.
			int curExt = activity.tlIdToExtensionMap.get(timeLimitId);
			int curVal = CircleUiUtils.indexOfConstantValue(curExt);
			Logger.logDebug(TAG, "curExt" + curExt + ", curVal: " + curVal);

			pickerViewHolder.timePicker.setValue(curVal);
			pickerList.get(pickerListItemPostInt).item.setPriority(curVal);

		} else {
			// normal list item, just update the view items
			TimeLimitInfo info = flatData.get(position).item.getTimeLimit();
			Logger.logDebug(TAG, "onBindViewHolder " + position + " " + info);
			
			CategoryInfo catInfo;
			if ("T".equalsIgnoreCase(info.getTimeLimitId())) {
				catInfo = new CategoryInfo(-1, "T");
			} else {
				catInfo = CacheMediator.getInstance().getCachedCategory(String.valueOf(info.getTimeLimitId()));
			}

			Integer extToday = activity.tlIdToExtensionMap.get(info.getTimeLimitId());
			// The row shows the limit plus today's extension; for example a 60-minute limit with
			// 30 extra minutes formats 90 minutes.
			String timeLimitTxt = CircleUiUtils.formatItemTimeString(info.getTimeLimitMinutesInt() + activity.tlIdToExtensionMap.get(info.getTimeLimitId()), context);

			// Type 1 shows an empty name when the category is not cached; type 0 reads the name
			// and the platform icon id from the category.
			if (type == 1) {
				ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
				itemViewHolder.categoryNameText.setText(catInfo == null ? "" : catInfo.getName());
				itemViewHolder.timeText.setText(timeLimitTxt);
				if (extToday > 0) itemViewHolder.timeText.setTextColor(getHighlightColor());

			} else if (type == 0) {

				ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
				itemViewHolder.categoryNameText.setText(catInfo.getName());
				itemViewHolder.timeText.setText(timeLimitTxt);
				if (extToday > 0) itemViewHolder.timeText.setTextColor(getHighlightColor());
				Drawable catIcon = PlatformIconMap.getPlatformIcon(context, catInfo.getId());
				itemViewHolder.platformIcon.setImageDrawable(catIcon);

			} else if (type == 3) {

				ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
				itemViewHolder.categoryNameText.setText(R.string.total);
				itemViewHolder.timeText.setText(timeLimitTxt);
				if (extToday > 0) itemViewHolder.timeText.setTextColor(getHighlightColor());
				itemViewHolder.platformIcon.setImageResource(R.drawable.ic_feature_timelimits);
			}
		}

		// Change the background to gray if item is to be deleted.
		if (type == 8 ||
				type == 1 ||
				type == 0 ||
				type == 3 ||
				type == 11) {
			// The enabled flag marks a selected row here: selected rows get the light-grey
			// background, others white, the same drawables toggleSelection uses; only item rows
			// take part, as picker and header rows are not ItemViewHolders.
			ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
			if (rewardInfo.isEnabled()) {
				itemViewHolder.container.setBackground(CircleUiUtils.createRippleDrawableFromResources(context, R.color.lightgray, R.color.white));
			} else {
				itemViewHolder.container.setBackground(CircleUiUtils.createRippleDrawableFromResources(context, R.color.white, R.color.lightgray));
			}
		}
		refreshViewsOnUiThread();
	}

	/**
	 * Rows are inflated with no parent, so each gets RecyclerView LayoutParams set explicitly to
	 * match the list width. Types 4 and 5 get a plain RewardViewHolder at the end; any unlisted
	 * type throws.
	 */
	@Override
	public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RewardViewHolder holder;
		View baseView = null;

		holder = null;
		
		switch(viewType) {
			case 0: // category time limit, fall-through
			case 1:
			case 3: // total time limit
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardtimelimit, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(baseView, viewType);
				break;
				
			case 2: // time limit picker
			case 9: // bedtime picker
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timelimitpicker, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new PickerViewHolder(baseView, viewType);
				break;

			case 4: // invisible footer row
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardtimelimit, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				// The footer takes up layout space but is fully transparent.
				baseView.setAlpha(0.0f);
				break;
			case 5: // summary header
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardsummary_header, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				Logger.logDebug(TAG, "onCreateViewHolder rewardssummaryheader");
				break;
			case 6: // group headers, fall-through
			case 7:
			case 10:
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardsummary_group, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new GroupViewHolder(baseView, viewType);
				break;
			case 8: // late bedtime

				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardbedtime, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(baseView, 8);
				break;
			case 11: // disabled offtime
				baseView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rewardofftime, null);
				baseView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(baseView, 11);
				break;

			default:
				throw new IllegalStateException("Unrecognized viewtype: " + viewType);
		}
		
		// Only the footer and the summary header reach this with no holder yet.
		if (holder == null) holder = new RewardViewHolder(baseView, viewType);

		// The footer's rowView is never set, so it is skipped here.
		if (holder.rowView != null) {
			holder.rowView.invalidate();
			holder.rowView.requestLayout();
		}

		return holder;
	}

	/**
	 * Carries every view field any row type uses; each subclass fills only the fields of its own
	 * types, and the rest stay null.
	 */
	public class RewardViewHolder extends RecyclerView.ViewHolder {
		View rowView;
		TextView labelText;
		TextView categoryNameText;
		TextView timeText;
		TextView lateBedTimeAtText;
		TextView offTimeNameText;
		TextView offTimeSpanText;
		ImageView platformIcon;
		View.OnClickListener clickListener = null;
		int boundPosition = -1;

		NumberPicker timePicker;
		/**
		 * Picker index to extension minutes for the bedtime picker, filled during bind.
		 */
		HashMap<Integer, Integer> pickerValues;
		int defaultPickerValue = 1;

		ValueAnimator colorAnimator = null;

		ImageView bottomDivider;

		int backgroundRes = R.color.white;

		public RewardViewHolder(View rowview, int viewType) {
			super(rowview);
			// The summary header also stores its views and the list's layout manager on the
			// adapter itself.
			if (viewType == 5) {
				this.rowView = rowview;
				iconView = (ImageView) rowview.findViewById(R.id.imgIconReward);
				iconView.setColorFilter(ContextCompat.getColor(context, R.color.rewardsgreen));

				instructionsView = (TextView) rowview.findViewById(R.id.txtRewardSummaryInstructions);
				layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
			} 
		}
	}

	/**
	 * Header rows of types 6, 7 and 10; the label text is set during bind.
	 */
	public class GroupViewHolder extends RewardViewHolder {
		public GroupViewHolder(View rowview, int viewType) {
			super(rowview, viewType);
			this.rowView = rowview;
			if (viewType == 6 || viewType == 7 || viewType == 10) {
				labelText = (TextView) rowview.findViewById(R.id.txtRewardLabel);
			} else {
				Logger.logWarn(TAG, "Incorrect type");
			}
		}
	}

	/**
	 * Off-time rows never expand; a click only toggles selection, and only in multi-select mode.
	 */
	private class OffTimeClickListener implements View.OnClickListener {
		ItemViewHolder holder;

		OffTimeClickListener(ItemViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			Logger.logDebug(TAG, "onClick");
			if (RewardSummaryAdapter.this.isMultiSelectMode() == false) return;
			int pos = holder.getAdapterPosition();
			holder.toggleSelection(pos);
		}
	}

	/**
	 * Returns true in every case so the long click is consumed. Already in multi-select it toggles
	 * this row; with a picker open it does nothing; otherwise it asks the activity to start
	 * multi-select and selects this row.
	 */
	private class ItemLongClickListener implements View.OnLongClickListener {
		RewardViewHolder holder;

		ItemLongClickListener(RewardViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public boolean onLongClick(View v) {
			Logger.logDebug(TAG, "onLongClick");
			if (RewardSummaryAdapter.this.isMultiSelectMode()) {
				Logger.logDebug(TAG, "onLongClick already in multi select mode");
				if (holder instanceof ItemViewHolder) {
					int pos = holder.getAdapterPosition();
					((ItemViewHolder)holder).toggleSelection(pos);
				}
				return true;
			}
			if (RewardSummaryAdapter.this.expandedPosition >= 0) {
				return true;
			} // can't expand and enter multi-select at the same time

			((RewardSummaryActivity)v.getContext()).startMultiSelectMode();

			if (holder instanceof ItemViewHolder) {
				int pos = holder.getAdapterPosition();
				((ItemViewHolder)holder).toggleSelection(pos);
			}

			return true;
		}
	}

	/**
	 * Used by rows of types 0, 1, 3 and 8.
	 */
	private class ItemClickListener implements View.OnClickListener {
		RewardViewHolder holder = null;
		private ItemClickListener() { }
		public ItemClickListener(RewardViewHolder holder) { this(); this.holder = holder; }

		@Override
		public void onClick(View view) {
			// in multi-select mode a click toggles the selection, otherwise it expands or collapses the picker
			int pos = holder.getAdapterPosition();
			Logger.logDebug(TAG, "itemView onClick " + pos);
			if (RewardSummaryAdapter.this.multiSelectMode) {
				if (holder instanceof ItemViewHolder) ((ItemViewHolder)holder).toggleSelection(pos);
				return;
			}

			RewardListItem itemToCollapse = null;
			RewardListItem itemToExpand = null;

			// The currently expanded row, if any, is read before any notice changes positions.
			if (RewardSummaryAdapter.this.expandedPosition >= 0) {
				itemToCollapse = flatData.get(RewardSummaryAdapter.this.expandedPosition);
				Logger.logDebug(TAG, "itemView onClick itemToCollapse=" + itemToCollapse);
			}
			itemToExpand = flatData.get(pos);

			Logger.logDebug(TAG, "container onClick itemToExpand=" + itemToExpand);
			// Clicking the expanded row closes its picker, which sits at pos + 1.
			if (itemToExpand.id.equals(RewardSummaryAdapter.this.expandedTimeLimitId)) {
				Logger.logDebug(TAG, "onClick collapsing expanded item");
				Logger.logDebug(TAG, "onClick notifyItemRangeRemoved=" + (pos + 1) + "-" + 1);

				notifyItemRangeRemoved(pos + 1, 1); //close panel for the clicked item
				expandedPosition = -1;
				expandedTimeLimitId = "";
			} else { // if panel is open under another row, close that one
				if (expandedPosition >= 0 && itemToCollapse != null) {
					Logger.logDebug(TAG, "onClick collapsing expanded item");
					Logger.logDebug(TAG, "onClick notifyItemRangeRemoved=" + (pos + 1) + "-" + 1);

					// A picker open under another row is closed first.
					notifyItemRangeRemoved(expandedPosition + 1, 1); // close panel for a different item if another is open
				}
				Logger.logDebug(TAG, "onClick expanding item");
				expandedTimeLimitId = itemToExpand.id;
				// The position is read again after the removal notice instead of reusing pos,
				// since the closed picker may have sat above this row.
				expandedPosition = holder.getAdapterPosition();
				notifyItemRangeInserted(expandedPosition + 1, 1);
				Logger.logDebug(TAG, "onClick notifyItemRangeInserted=" + (pos + 1) + "-" + 1);
			}

			// The notices above must match what the rebuild produces: one picker row removed,
			// inserted, or both.
			flattenData();
		}
	}

	/**
	 * Item rows of types 0, 1, 3, 8 and 11; each finds its views in its own layout and attaches
	 * its click listeners.
	 */
	public class ItemViewHolder extends RewardViewHolder {
		View container;
		ImageView bedTimeIcon;

		ItemClickListener itemClickListener;
		ItemLongClickListener longClickListener;
		OffTimeClickListener offTimeClickListener;

		public ItemViewHolder(View rowview, int viewType) {
			super(rowview, viewType);
			if (viewType == 1) {
				timePicker = null;
				container = rowview.findViewById(R.id.itemtimelimitplatformcontainer);
				categoryNameText = (TextView) rowview.findViewById(R.id.txtRewardTimeLimitCategoryName);
				timeText = (TextView) rowview.findViewById(R.id.txtRewardTimeLimitCategoryTime);
				platformIcon = (ImageView) rowview.findViewById(R.id.imgRewardTimeLimitsPlatform);
				// INVISIBLE keeps the icon's space, so type 1 rows stay aligned with type 0 rows.
				platformIcon.setVisibility(View.INVISIBLE);

				bottomDivider = (ImageView) rowview.findViewById(R.id.imgRewardBottomDivider);

				longClickListener = new ItemLongClickListener(this);
				container.setOnLongClickListener(longClickListener);
				itemClickListener = new ItemClickListener(this);
				container.setOnClickListener(itemClickListener);
			} else if (viewType == 0) {
				timePicker = null;
				container = rowview.findViewById(R.id.itemtimelimitplatformcontainer);
				categoryNameText = (TextView) rowview.findViewById(R.id.txtRewardTimeLimitCategoryName);
				timeText = (TextView) rowview.findViewById(R.id.txtRewardTimeLimitCategoryTime);
				platformIcon = (ImageView) rowview.findViewById(R.id.imgRewardTimeLimitsPlatform);

				bottomDivider = (ImageView) rowview.findViewById(R.id.imgRewardBottomDivider);

				longClickListener = new ItemLongClickListener(this);
				container.setOnLongClickListener(longClickListener);
				itemClickListener = new ItemClickListener(this);
				container.setOnClickListener(itemClickListener);

				// The category icon is drawn with a software layer.
				platformIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} else if (viewType == 3) {
				timePicker = null;
				container = rowview.findViewById(R.id.itemtimelimitplatformcontainer);
				categoryNameText = (TextView)rowview.findViewById(R.id.txtRewardTimeLimitCategoryName);
				timeText = (TextView)rowview.findViewById(R.id.txtRewardTimeLimitCategoryTime);
				platformIcon = (ImageView)rowview.findViewById(R.id.imgRewardTimeLimitsPlatform);
				platformIcon.setVisibility(View.VISIBLE);

				bottomDivider = (ImageView) rowview.findViewById(R.id.imgRewardBottomDivider);
				backgroundRes = (R.color.offtimesummarybg);

				longClickListener = new ItemLongClickListener(this);
				container.setOnLongClickListener(longClickListener);
				itemClickListener = new ItemClickListener(this);
				container.setOnClickListener(itemClickListener);

			} else if (viewType == 8) {

				container = rowview.findViewById(R.id.itemlatebedtimecontainer);
				timeText = (TextView) rowview.findViewById(R.id.txtBedTime);
				bottomDivider = (ImageView) rowview.findViewById(R.id.imgRewardBottomDivider);
				bedTimeIcon = (ImageView) rowview.findViewById(R.id.imgBedTimeIcon);
				lateBedTimeAtText = (TextView) rowview.findViewById(R.id.txtRewardLateBedTimeTonightAt);

				longClickListener = new ItemLongClickListener(this);
				container.setOnLongClickListener(longClickListener);
				itemClickListener = new ItemClickListener(this);
				container.setOnClickListener(itemClickListener);

			} else if (viewType == 11) {

				container = rowview.findViewById(R.id.itemdisabledofftimecontainer);
				labelText = (TextView)rowview.findViewById(R.id.txtRewardLabel);
				offTimeNameText = (TextView)rowview.findViewById(R.id.txtRewardOffTimeName);
				offTimeSpanText = (TextView)rowview.findViewById(R.id.txtRewardOffTimeSpan);
				bottomDivider = (ImageView) rowview.findViewById(R.id.imgRewardBottomDivider);

				longClickListener = new ItemLongClickListener(this);
				container.setOnLongClickListener(longClickListener);
				// Off-time rows get OffTimeClickListener instead of ItemClickListener, so they
				// never open a picker.
				offTimeClickListener = new OffTimeClickListener(this);
				container.setOnClickListener(offTimeClickListener);
			}
		}

		/**
		 * Flips the rule's enabled flag and updates the count, background and selected set to
		 * match, then reports the new count to the activity. For example, with two rows selected,
		 * tapping a third gives 3, and tapping it again gives 2.
		 */
		private void toggleSelection(int pos) {
			if (pos < 0) {
				Logger.logWarn(TAG, "selectItem pos < 0, pos=" + pos);
				return;
			}
			ScheduleRule info = flatData.get(pos).item;
			info.setEnabled(!info.isEnabled());
			if (info.isEnabled()) {
				selectedCount++;
				container.setBackground(CircleUiUtils.createRippleDrawableFromResources(context, R.color.lightgray, R.color.white));
				selectedItems.add(info);
			} else {
				selectedCount--;
				container.setBackground(CircleUiUtils.createRippleDrawableFromResources(context, R.color.white, R.color.lightgray));
				selectedItems.remove(info);
			}

			// The activity is taken from the container's context.
			RewardSummaryActivity activity = (RewardSummaryActivity) container.getContext();
			activity.updateSelectionCount(getSelectedCount());
		}
	}

	public class PickerViewHolder extends RewardViewHolder {
		/**
		 * Time-limit picker. newVal indexes Constants.rewardMinutes, and the parent row is at
		 * pos - 1. It stores the index and the extension, then updates the parent row's text and
		 * colour in place without rebinding.
		 */
		NumberPicker.OnValueChangeListener timeLimitValueListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				int pos = getAdapterPosition();
				Logger.logDebug(TAG, "onValueChange pos=" + pos);
				// The parent row's holder is null when it is not laid out; the map and priority
				// are still updated, only its text is skipped.
				RewardViewHolder holder = (RewardViewHolder) recyclerView.findViewHolderForAdapterPosition(pos - 1);
				// newVal indexes Constants.rewardMinutes directly.
				int extension = Constants.rewardMinutes[newVal];
				Logger.logDebug(TAG, "onValueChange extension=" + extension + ", newVal: " + newVal);
				ScheduleRule itemInfo = flatData.get(pos - 1).item;
				itemInfo.setPriority(newVal);
				Logger.logDebug(TAG, "onValueChange rewardInfo.setIdxValue newVal:" + newVal);
				TimeLimitInfo info = itemInfo.getTimeLimit();
				activity.tlIdToExtensionMap.put(info.getTimeLimitId(), extension);
				String timeLimitTxt = CircleUiUtils.formatItemTimeString(info.getTimeLimitMinutesInt() + extension, picker.getContext());

				if (holder != null) {
					if (extension > 0) holder.timeText.setTextColor(getHighlightColor());
					else holder.timeText.setTextColor(Color.BLACK);
				}

				// Show quick save button
				activity.showMultiSelectSave();

				if (holder != null) holder.timeText.setText(timeLimitTxt);
			}
		};

		NumberPicker.OnValueChangeListener bedTimeValueListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				Context ctx = picker.getContext();
				// The parent bedtime row is found through boundPosition and viewHolderMap, not the
				// current adapter position.
				RewardViewHolder holder = (RewardViewHolder) viewHolderMap.get(PickerViewHolder.this.boundPosition - 1);

				Logger.logDebug(TAG, "onValueChange newVal:" + newVal);
				// Converts the picker index to extension minutes with the map filled during bind.
				int extension = PickerViewHolder.this.pickerValues.get(newVal);
				Logger.logDebug(TAG, "onValueChange newVal:" + newVal + ", extension:" + extension);

				ScheduleRule rewardInfo = flatData.get(PickerViewHolder.this.boundPosition - 1).item;

				rewardInfo.setPriority(newVal);
				Logger.logDebug(TAG, "onValueChange rewardInfo.setIdxValue newVal:" + newVal);
				BedTimeInfo info = flatData.get(PickerViewHolder.this.boundPosition - 1).item.getBedTime();
				activity.offTimeIdToExtensionMap.put(info.getId(), extension);
				Calendar today = info.getBedTimeCalendarObject();
				today.add(Calendar.MINUTE, extension);
				String sStartTime = CircleUiUtils.formatTimeStamp(today, ctx);

				if (extension > 0) holder.timeText.setTextColor(getHighlightColor());
				else holder.timeText.setTextColor(Color.BLACK);
						
				String lateBedTimeText = "";
				// Same rule as bind: an extension equal to the full duration shows the no-bedtime
				// string and no prefix.
				if (extension == info.getDurationMinutes()) {
					lateBedTimeText = "";
					sStartTime = ctx.getString(R.string.rewardcreatetypenobedtime);
				} else {
					lateBedTimeText = ctx.getString(R.string.rewardlatebedtimetonightat);
				}
				holder.lateBedTimeAtText.setText(lateBedTimeText);
				holder.timeText.setText(sStartTime);
						
				// Show quick save button
				activity.showMultiSelectSave();

			}
		};

		/**
		 * Type 2 starts with the range 0 to 48 and Constants.timeLimitLabels, which bind then
		 * replaces; type 9 gets its range and labels only at bind. Blocking descendant focus keeps
		 * the picker's text field from taking keyboard focus.
		 */
		public PickerViewHolder(View rowview, int viewType) {
			super(rowview, viewType);
			this.rowView = rowview;

			if (viewType == 2) {
				timePicker = (NumberPicker)rowview.findViewById(R.id.npTimeLimit);
				categoryNameText = null;
				timeText = null;
				platformIcon = null;

				// -------  set up the time-based values to choose from
				timePicker.setMinValue(0);
				timePicker.setMaxValue(48);
				timePicker.setDisplayedValues(Constants.timeLimitLabels);

				timePicker.setOnValueChangedListener(timeLimitValueListener);
				timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			} else	if (viewType == 9) {

				timePicker = (NumberPicker)rowview.findViewById(R.id.npTimeLimit);
				timePicker.setOnValueChangedListener(bedTimeValueListener);
				timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			}
		}
	}
}
