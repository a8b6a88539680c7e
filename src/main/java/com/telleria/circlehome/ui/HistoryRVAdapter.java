/*
 * Backs a RecyclerView of history grouped by day: each day is a header row, and at most one day at
 * a time is expanded to show its time slots as child rows under it. New pages merge into the
 * day-keyed map through addHistory, or replace it through replaceHistory, and the list is then
 * refreshed on the UI thread. Row counts, view types, flat items and flat keys all walk the days
 * newest first and put the expanded day's slots right after its header, so these must stay in the
 * same order. A header click changes mExpandedKey and mExpandedPosition and sends range
 * notifications, while getDayOffset and getAppendEndTime read the oldest loaded slot.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.TimeSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HistoryRVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps a domain name to its slot type. A header click fills it with that day's children, and
     * getCategoryMap hands it out.
     */
    private Map<String, Integer> domainCategories;
    private static final String TAG = HistoryRVAdapter.class.getName();
    /**
     * Day key of the expanded header, or -1 when no day is expanded; every flattening loop
     * compares keys against it.
     */
    private long mExpandedKey = -1;
    /**
     * Adapter position of the expanded header row, used to remove its children when a different
     * day is opened.
     */
    private int mExpandedPosition = -1;
    /**
     * Keys are day times in milliseconds, sorted newest first by the reverse comparator set in the
     * constructor.
     */
    private HistoryHashMap<Long, ArrayList<TimeSlot>> mHistoryByDay;

    private RecyclerView mRecyclerView;
    private HistoryActivity activity;
    /**
     * Rebuilt from scratch on each buildFlatItems and buildFlatKeys call.
     */
    private static ArrayList<TimeSlot> mFlattenList;
    private static ArrayList<Long> mFlattenKeySet;

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

        /**
         * A TreeMap whose putAll merges: when an incoming key is already present, its slots are
         * appended to the existing collection instead of replacing it. Two pages that split one
         * day therefore become a single group.
         */
        public static class HistoryHashMap<K, V extends Collection> extends TreeMap<K, V> {

            HistoryHashMap(Comparator<? super K> comparator) {
                super(comparator);

            }

            @Override
            public void putAll(Map<? extends K, ? extends V> map) {

                Logger.logDebug(TAG, "HistoryHashMap putAll");
                for( K key : map.keySet()){
                    Collection<TimeSlot> timeSlots = this.get(key);
                    if (timeSlots != null) { //append data
                        Logger.logDebug(TAG,
                                "HistoryHashMap putAll append with key: " + key);
                        // The incoming slots go after the ones already held, so a later page lands
                        // at the end of that day's list.
                        timeSlots.addAll(map.get(key));
                    } else { //add new data
                        V value = map.get(key);
                        this.put(key, value);
                    }
                }

            }
        }

    public HistoryRVAdapter(HistoryActivity activity, RecyclerView recyclerView){

        // Reverse order puts the largest key first, so row 0 is the latest day.
        mHistoryByDay = new HistoryHashMap(Collections.reverseOrder());
        domainCategories = new HashMap<>();

        mRecyclerView = recyclerView;
        this.activity = activity;

    }

    @Override
    public int getItemCount() {


        // Example: three days loaded and the expanded day holding four slots gives 3 + 4 = 7 rows;
        // with nothing expanded, get(-1) finds nothing and the count is 3.
        Integer parentNo = mHistoryByDay.keySet().size();
        ArrayList<TimeSlot> timeSlots = mHistoryByDay.get(mExpandedKey);
        int extra = (timeSlots != null) ? timeSlots.size() : 0;
        return parentNo + extra;

    }

    @Override
    public int getItemViewType(int position)
    {
        // Rebuilds the whole row layout on each call, with 0 for a header and 1 for a child of the
        // expanded day. Example: days A, B, C newest first with B expanded on two slots gives [0,
        // 0, 1, 1, 0], so position 3 is type 1.
        ArrayList<Integer> viewTypes = new ArrayList<>();
        Set<Long> keys = mHistoryByDay.navigableKeySet();

        for (Long key : keys) {

            viewTypes.add(0);

            //also insert children if they are expanded
            if (key == mExpandedKey) { //child(ren)
                ArrayList<TimeSlot> timeSlots = mHistoryByDay.get(key);
                for (TimeSlot timeSlot : timeSlots) {
                    Logger.logVerbose(TAG, "flattenKeySet child " + timeSlot.getName());
                    viewTypes.add(1);
                }
            }
        }
        return viewTypes.get(position);
    }

    public void addHistory(HashMap<Long, ArrayList<TimeSlot>> appendHistory) {

        // A null or empty page leaves the list untouched, and the activity is told to show its end
        // of history.
        if (appendHistory == null || appendHistory.isEmpty()) {
            activity.showEndOfHistory();
            return;
        }

        // The merge runs on the calling thread, and only the change notification is posted to the
        // UI thread.
        mHistoryByDay.putAll(appendHistory);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(run);
    }

    protected ArrayList<TimeSlot> buildFlatItems() {
        // Uses the same row order as getItemViewType. Each header gets a placeholder TimeSlot
        // named "group" whose calendar is set from the day key, so binding can format the day
        // header from it.
        mFlattenList = new ArrayList<>();
        Set<Long> keys = mHistoryByDay.navigableKeySet();

        for (Long key : keys) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(key);
            TimeSlot ts = new TimeSlot("group", calendar);
            mFlattenList.add(ts);

            //also insert children if they are expanded
            if (key == mExpandedKey) { //child(ren)
                ArrayList<TimeSlot> timeSlots = mHistoryByDay.get(key);
                mFlattenList.addAll(timeSlots);
            }
        }
        return mFlattenList;
    }

    protected ArrayList<Long> buildFlatKeys() {
        // Holds one day key per row, with the expanded day's key repeated once per child, so any
        // position maps back to its day. indexOf(mExpandedKey) on this list gives the expanded
        // header's position.
        mFlattenKeySet = new ArrayList<>();
        Set<Long> keys = mHistoryByDay.navigableKeySet();

        for (Long key : keys) {
            mFlattenKeySet.add(key);

            //also insert children if they are expanded
            if (key == mExpandedKey) { //child(ren)
                ArrayList<TimeSlot> timeSlots = mHistoryByDay.get(key);
                for (TimeSlot timeSlot : timeSlots) {
                    Logger.logVerbose(TAG, "flattenKeySet child " + timeSlot.getName());
                    mFlattenKeySet.add(key);
                }
            }
        }
        return mFlattenKeySet;
    }

    public final Map<String, Integer> getCategoryMap() {
        return domainCategories;
    }

    /**
     * Largest difference in day-of-year between today and any loaded day. For example, today at
     * day 40 and the oldest at day 37 gives 3. The difference also counts across calendar years.
     */
    public int getDayOffset() {

        // Takes the largest dayDistance over all keys. It starts at 0, so keys later than today
        // never make the result negative.
        Set<Long> keys = mHistoryByDay.keySet();
        int offset = 0;

        for (Long key : keys) {
            int dayoffs = dayDistance(key);
            if (dayoffs > offset) offset = dayoffs;
        }

        String lastTime = "";

        Long lastDay = findOldestDayKey();
        Logger.logDebug(TAG, "lastDay:" + lastDay);
        ArrayList<TimeSlot> dataVal = mHistoryByDay.get(lastDay);
        if (dataVal != null && !dataVal.isEmpty()) {
            Calendar cal = dataVal.get(dataVal.size() - 1).getCalendar();
            int minute = cal.get(Calendar.MINUTE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            lastTime = CircleUiUtils.formatHourMinute(hour, minute);
            Logger.logDebug(TAG,
                    String.format("1) refreshDataAppend lastDay: %s hour %s minute %s lastTime: %s",
                            lastDay, hour, minute, lastTime)
            );

            // When the oldest day's last slot is at exactly 00:00, one more day is added. For
            // example, a largest distance of 3 with a last slot at 00:00 gives 4.
            if (hour == 0 && minute == 0) {
                offset += 1;
            }
        }
        return offset;
    }

    /**
     * Returns, through formatHourMinute, the time one minute before the final slot of the oldest
     * day. It returns an empty string when that day has no slots or nothing is loaded.
     */
    public String getAppendEndTime() {

        Long lastDay = findOldestDayKey();
        Logger.logDebug(TAG, "lastDay:" + lastDay);
        // The final element of the oldest day's list is the one read.
        ArrayList<TimeSlot> dataVal = mHistoryByDay.get(lastDay);
        if (dataVal != null && !dataVal.isEmpty()) {
            Calendar cal = dataVal.get(dataVal.size() - 1).getCalendar();
            int minute = cal.get(Calendar.MINUTE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            String lastTime = CircleUiUtils.formatHourMinute(hour, minute);
            Logger.logDebug(TAG,
                    String.format("1) refreshDataAppend lastDay: %s hour %s minute %s lastTime: %s",
                            lastDay, hour, minute, lastTime)
            );

            int newHour = 0;
            int newMin = 0;

            // Examples: 14:05 gives 14:04, 14:00 gives 13:59, and 00:00 wraps to 23:59.
            if (hour == 0 && minute == 0) {
                    /* look at the next day */
                lastDay += 1;
                newHour = 23;
                newMin = 59;

            } else {
                //continue on the same day
                if (minute == 0) {
                    newMin = 59;
                    newHour = hour - 1;
                } else {
                    newHour = hour;
                    newMin = minute - 1;
                }
            }
            String newTime = CircleUiUtils.formatHourMinute(newHour, newMin);
            Logger.logDebug(TAG,
                    String.format("2) refreshDataAppend lastDay: %s hour %s minute %s lastTime: %s",
                            lastDay, newHour, newMin, lastTime)
            );
            return newTime;
        }
        return "";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The type and the entry are looked up at the same position in layouts built by the same
        // walk. So a header row pairs with a "group" placeholder, and a child row pairs with a
        // real slot.
        final int thisItemViewType = getItemViewType(position);
        TimeSlot entry = buildFlatItems().get(position);
        // The category cache is keyed by the slot type as a string; a null result only hides the
        // child's category label.
        CategoryInfo categoryInfo = CacheMediator.getInstance().getCachedCategory(
                String.valueOf(entry.getType()));


        if (categoryInfo != null) Logger.logDebug(TAG, "onBindViewHolder holder:" +
                holder.hashCode() + " position: " + position + " cat id: " + categoryInfo.getId() +
                " "
                + categoryInfo.getName());
        else Logger.logDebug(TAG, "onBindViewHolder holder:" + holder.hashCode() +
                " position: " + position + " null cat");

        switch (thisItemViewType) {

            case 0:

                HeaderViewHolder groupHolder = (HeaderViewHolder) holder;
                String day = CircleUiUtils.getDayHeaderFromTimeMs(entry.getCalendar().getTimeInMillis());
                groupHolder.headerText.setText(day);

                Logger.logDebug(TAG, "position="+ position + "mExpandedPosition=" + mExpandedPosition);
                // The bottom divider is hidden only on the final row of the whole list.
                if (position == getItemCount() - 1) {
                    groupHolder.bottomDivider.setAlpha(0);
                }
                else {
                    groupHolder.bottomDivider.setAlpha(1);
                }

                // Compares this header's day with the expanded key to pick the collapse or expand
                // arrow.
                long key = buildFlatKeys().get(position);
                if (mExpandedKey == key) {
                    groupHolder.expandToggle.setImageResource(R.drawable.expand_less);
                }
                else {
                    groupHolder.expandToggle.setImageResource(R.drawable.expand_more);
                }
                groupHolder.itemView.invalidate();
                break;

            case 1:

                ItemViewHolder childHolder = (ItemViewHolder) holder;
                childHolder.domainText.setText(entry.getName());
                String time = CircleUiUtils.formatTimeStamp(entry.getCalendar(), activity);
                childHolder.timeText.setText(time);

                if (categoryInfo != null) {
                    childHolder.categoryText.setVisibility(View.VISIBLE);
                    childHolder.categoryText.setText(categoryInfo.getName());
                }
                else
                {
                    childHolder.categoryText.setVisibility(View.INVISIBLE);
                }
                //TODO would be more appropriate to use setTag here
                childHolder.childIndex = position-buildFlatKeys().indexOf(mExpandedKey)-1;
                // childIndex must be set first, because this reads the slot at that index and the
                // one before it.
                childHolder.updateIconView();

                childHolder.itemView.invalidate();

                break;
            default:
                throw new IllegalStateException("Unknown viewtype=" + thisItemViewType);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Logger.logDebug(TAG, "onCreateViewHolder parent: " + parent.hashCode() + " " +
                "viewType : " + viewType);

        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        BaseViewHolder holder = null;

        switch (viewType) {
            case 1:
                // Type 1 inflates the child row and type 0 the day header, matching
                // getItemViewType.
                v = vi.inflate(R.layout.item_history_list, parent, false);
                holder = new ItemViewHolder(v);
                v.setTag(holder);

                break;
            case 0:
                v = vi.inflate(R.layout.item_historylist_header, parent, false);
                holder = new HeaderViewHolder(v);
                v.setTag(holder);
                break;
            default:
                throw new IllegalStateException("Unrecognized viewtype=" + viewType);
        }
        return holder;

    }

    public long getExpandedKey() {
        return mExpandedKey;
    }

    public int getExpandedPosition() {
        return mExpandedPosition;
    }

    public HistoryHashMap<Long, ArrayList<TimeSlot>> getHistoryByDay() {
        return mHistoryByDay;
    }

    /**
     * Holds a day header row. Clicking its container collapses that day if it is open; otherwise
     * it closes the open day and expands this one.
     */
    public class HeaderViewHolder extends HistoryRVAdapter.BaseViewHolder {
        public TextView headerText;
        public ViewGroup headerContainer;
        public ImageView expandToggle;
        public View bottomDivider;

        public HeaderViewHolder(View v) {
            super(v);

            headerContainer = (ViewGroup) v.findViewById(R.id.listheadercontainer);
            headerText = (TextView)v.findViewById(R.id.txtListHeader);
            expandToggle = (ImageView)v.findViewById(R.id.imgExpandToggle);
            bottomDivider = (View)v.findViewById(R.id.imgDividerBottom);

            headerContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                            int position = getAdapterPosition();
                            Logger.logDebug(TAG, "txtGroup onClick position=" + position);
                            ArrayList<Long> keyset = buildFlatKeys();
                            // Ignores a click that arrives when no days are loaded.
                            if (keyset.isEmpty()) return;
                            long key = keyset.get(position);

                            ArrayList<TimeSlot> childrenArray = mHistoryByDay.get(key);
                            // Records each child's domain and type on every click, whether the day
                            // opens or closes. A domain that repeats keeps the type of its last
                            // slot.
                            for (TimeSlot child : childrenArray) {
                                domainCategories.put(child.getName(), child.getType());
                            }

                            // Clicking the open day collapses it; its children are the rows just
                            // after this header.
                            if (key == mExpandedKey) {
                                notifyItemRangeRemoved(position + 1, childrenArray.size());

                                mExpandedKey = -1;
                                expandToggle.setImageResource(R.drawable.expand_more);
                                bottomDivider.setAlpha(1);
                            } else {

                                //1. collapse already expanded - view will have been expanded on a
                                // previous firing of this click handler
                                ArrayList<TimeSlot> previousChildrenArray = mHistoryByDay.get
                                        (mExpandedKey);
                                // Rows are removed only if a day was opened before and that key
                                // still has slots in the map.
                                if (mExpandedPosition >= 0 && previousChildrenArray != null) {
                                    notifyItemRangeRemoved(mExpandedPosition + 1,
                                            previousChildrenArray.size());
                                    // The previous header may be off screen, in which case no
                                    // holder is found and its arrow is picked again when it is
                                    // next bound.
                                    HeaderViewHolder previousHolder =
                                            (HeaderViewHolder) mRecyclerView
                                        .findViewHolderForAdapterPosition(mExpandedPosition);
                                    if (previousHolder != null){
                                        previousHolder.expandToggle.setImageResource(R
                                                .drawable.expand_more);
                                        previousHolder.bottomDivider.setAlpha(1);
                                    }
                                }

                                //2. expand current
                                mExpandedKey = key;

                                // Read again after the removal notice, since the adapter position
                                // counts pending removals. Example: with the day at position 0
                                // open on three children, clicking the header at 4 gives 1 here,
                                // and the new children go in from 2.
                                mExpandedPosition = getAdapterPosition();
                                notifyItemRangeInserted(mExpandedPosition + 1, childrenArray.size());
                                expandToggle.setImageResource(R.drawable.expand_less);
                                bottomDivider.setAlpha(0);
                            }


                }

            });
        }
    }

    public class ItemViewHolder extends HistoryRVAdapter.BaseViewHolder {
        public TextView domainText;
        public TextView timeText;
        public TextView categoryText;
            View rootView;
            View topSeparator;
            View bottomSeparator;
            ImageView separatorCircle;
            /**
             * Index of this row in the expanded day's slot list, set in onBindViewHolder; a
             * negative value makes updateIconView return early.
             */
            int childIndex;

        public ItemViewHolder(View v) {
            super(v);
            rootView = v.findViewById(R.id.historyitemroot);
            // Row clicks go to the activity's shared domain click listener.
            rootView.setOnClickListener(activity.domainClickListener);

            domainText = (TextView) v.findViewById(R.id.txtSiteDomain);
            domainText.setPaintFlags(domainText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            timeText = (TextView) v.findViewById(R.id.txtSiteTime);
            categoryText = (TextView) v.findViewById(R.id.txtSiteCategory);

            topSeparator = v.findViewById(R.id.historyseparatortop);
            bottomSeparator = v.findViewById(R.id.historyseparatorbottom);
            separatorCircle = (ImageView) v.findViewById(R.id.imgHistorySeparatorCircle);

        }

        void updateIconView() {
            if (childIndex < 0) {
                Logger.logWarn(TAG, "updateIconView invalid child VH index " + childIndex);
                return;
            }
            int colorVal = activity.getResources().getColor(R.color.list_secondary);
            separatorCircle.setColorFilter(colorVal, PorterDuff.Mode.SRC_IN);
            topSeparator.setBackgroundColor(colorVal);
            bottomSeparator.setBackgroundColor(colorVal);
            // The first child of a day has no child row above it, so its top separator is hidden.
            if (childIndex == 0) {
                separatorCircle.setAlpha(1.f);
                topSeparator.setAlpha(0.f);
                bottomSeparator.setAlpha(1.f);
                timeText.setAlpha(1);

            }
            else {
                Calendar thisTime =
                    mHistoryByDay.get(mExpandedKey).get(childIndex).getCalendar();
        Calendar lastTime = mHistoryByDay.get(mExpandedKey).get(childIndex - 1).getCalendar();
                String timeThisStr = CircleUiUtils.formatTimeStamp(thisTime, activity);
                String timeLastStr = CircleUiUtils.formatTimeStamp(lastTime, activity);
                // When two consecutive slots format to the same time, the second row hides its
                // circle and time. A run of equal times is then labelled only on its first row.
                boolean isSameTime = timeThisStr.equalsIgnoreCase(timeLastStr);
                separatorCircle.setAlpha(1.f);
                topSeparator.setAlpha(1.f);
                bottomSeparator.setAlpha(1.f);
                timeText.setAlpha(1.f);
                if (isSameTime) {
                    separatorCircle.setAlpha(0.f);
                    timeText.setAlpha(0);
                }
            }
        }

    }

    /**
     * Returns the key farthest back by days. A single key is returned as is. When every key
     * is today or later in the year, the result is -1 unless exactly one key exists.
     */
    public long findOldestDayKey() {
        Set<Long> keys = mHistoryByDay.keySet();
        int numkeys = keys.size();
        long oldestday = -1;
        // A lone key is taken up front, because the loop below replaces oldestday only when a
        // distance is greater than 0.
        if (numkeys == 1) {
            for (long day : keys) oldestday = day;
        }
        int maxOffs = 0;
        //check each key's day distance from today
        for (Long key : keys) {
            int dayoffs = dayDistance(key);
            // The strict comparison keeps the first key met at the largest distance.
            if (dayoffs > maxOffs) {
                maxOffs = dayoffs;
                oldestday = key;
            }
        }
        return oldestday;
    }

    public void replaceHistory(HashMap<Long, ArrayList<TimeSlot>> loadedTimesByDay) {

        // Null is treated as an empty history, which empties the list.
        if (loadedTimesByDay == null) loadedTimesByDay = new HashMap<>();
        // Clearing first means the merging putAll only adds, with nothing to append to.
        mHistoryByDay.clear();
        mHistoryByDay.putAll(loadedTimesByDay);
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // On the UI thread, clicks the first row's view if one is laid out, then redraws
                // the whole list.
                RecyclerView.ViewHolder viewHolder =
                        mRecyclerView
                                .findViewHolderForAdapterPosition(0);

                if (viewHolder == null) {
                    Logger.logDebug(TAG, "viewholder NULL");
                } else {
                    Logger.logDebug(TAG, "viewholder NOT null");
                    viewHolder.itemView.performClick();
                }

                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(run);
    }
    /**
     * Sets the expanded day without sending any change notification.
     */
    public void setExpandedKey(long key) {mExpandedKey = key;}

    /**
     * Counts days from fromMs to now by day of year, adding the length of each year crossed.
     * Example: day 360 of a 365-day year to day 5 of the next gives 5 - 360 + 365 = 10. A time
     * later in the current year gives a negative result.
     */
    private static int dayDistance(long fromMs) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(fromMs);
        Calendar now = Calendar.getInstance();
        int offs = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        while (then.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
            offs += then.getActualMaximum(Calendar.DAY_OF_YEAR);
            then.add(Calendar.YEAR, 1);
        }
        return offs;
    }
}
