/*
 * Backs a RecyclerView of off-time rows with one list that the CacheMediator singleton holds, and
 * re-reads that list on every count, type and bind call. initFromCache fills the list with the
 * profile's own off times, then a header row, other users' off times and a footer row; if both
 * sources are empty it holds a single empty-state row instead. getItemViewType maps each item to
 * one of six row kinds, by reserved negative ids first and then by the enabled flag, and
 * onCreateViewHolder and onBindViewHolder inflate and fill the matching layout. Row listeners
 * toggle an item's enabled flag, open the details screen or delete the item, and they mark the
 * editable profile dirty. saveOffTimes writes the real rows back to the profile, and undoChanges
 * restores them from the mediator's cached off-time list.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeInfo;

import java.util.ArrayList;
import java.util.HashMap;

import app.support.Logger;
import androidx.core.content.ContextCompat;

public class OffTimeAdapter extends RecyclerView.Adapter<OffTimeAdapter.OffTimeViewHolder> {

    /**
     * Log tag passed to every Logger call in this adapter and its inner classes.
     */
    private static final String TAG = "com.telleria.circlehome.ui.r";
    /**
     * Used to start the details screen, to anchor the popup menus built in the holder constructors
     * and to post invalidateAllOnUiThread work to the UI thread.
     */
    private OffTimeSummaryActivity activity;
    /**
     * invalidateAllOnUiThread uses this to look up the holders that are on screen for each adapter
     * position.
     */
    private RecyclerView recyclerView;
    /**
     * Source of the off times that initFromCache copies, the target that saveOffTimes writes to,
     * and the age category given to the header and footer placeholder items.
     */
    private CircleProfile profile;
    private Context context;
    /**
     * Items removed through the popup's delete action, in the order they were deleted.
     * initFromCache clears the list, so it only covers deletions since the last rebuild.
     */
    private ArrayList<OffTimeInfo> deletedOffTimes;
    /**
     * Resolved once in the constructor and used as the text colour of active day labels in the
     * clone and disabled rows, and passed to the toggle styling of enabled rows.
     */
    private int grayColor;
    /**
     * Other users' off times keyed by an integer, assigned by initFromCache. It stays null until
     * that method runs, and deleteOffTime reads it with no null check, so initFromCache must run
     * before any delete. The header row is shown only when this map is non-empty.
     */
    private HashMap<Integer, OffTimeInfo> otherUsersOffTimes;

    /**
     * Row kinds returned by getItemViewType. onCreateViewHolder, onBindViewHolder and
     * invalidateAllOnUiThread switch on these values, so a new kind needs a case in each of them.
     */
    private static final int VIEWTYPE_OFFTIMECLONE = 0;
    private static final int VIEWTYPE_OFFTIMECLONEHEADER = 1;
    private static final int VIEWTYPE_OFFTIMECLONEFOOTER = 2;
    private static final int VIEWTYPE_OFFTIMEENABLED = 3;
    private static final int VIEWTYPE_OFFTIMEDISABLED = 4;
    private static final int VIEWTYPE_OFFTIMEEMPTYSTATE = 5;

    /**
     * Base holder for every row kind. The listeners read info when they fire rather than when they
     * are built, so after RecyclerView recycles a holder they act on whichever item was bound
     * last.
     */
    public class OffTimeViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        /**
         * Kept so that invalidateAllOnUiThread can pick the right downcast without asking the
         * adapter for the current type at that position.
         */
        int viewType;
        /**
         * Set by onBindViewHolder, which also sets it to null when the list holds a null item at
         * that position.
         */
        OffTimeInfo info;
        MoreClickListener moreListener;
        SwitchClickListener switchListener;
        EnabledCheckedListener checkedListener;
        ItemActionHandler actionHandler;
        /**
         * Set only by the enabled and disabled holders, and it stays null in the other kinds.
         */
        PopupMenu popupMenu;

        OffTimeViewHolder(View v, int vType)
        {
            super(v);
            itemView = v;
            viewType = vType;
            info = null;
        }

        /**
         * Does nothing here. The enabled and disabled holders override it to show their popup, and
         * MoreClickListener calls it.
         */
        void showPopupMenu(){}
    }

    /**
     * Loads no data. initFromCache must be called to fill the shared list before rows appear,
     * because getItemCount returns 0 while the mediator's list is null.
     */
    OffTimeAdapter(OffTimeSummaryActivity activity, RecyclerView rv, CircleProfile profile, Context context)
    {
        this.activity = activity;
        recyclerView = rv;
        this.profile = profile;
        this.context = context;
        deletedOffTimes = new ArrayList<>();
        grayColor = ContextCompat.getColor(context, R.color.offtimegray);
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows, and this also protects getItemViewType, which
        // RecyclerView only calls for positions below this count.
        ArrayList<OffTimeInfo> cachedAdapterOffTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
        int number = cachedAdapterOffTimeList == null ? 0 : cachedAdapterOffTimeList.size();
        return number;
    }

    @Override
    public int getItemViewType(int position) {
        // The list is read without a null check. This holds because a null list gives a count of
        // zero, so no position is ever asked for.
        ArrayList<OffTimeInfo> cachedAdapterOffTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
        OffTimeInfo info = (OffTimeInfo)cachedAdapterOffTimeList.get(position);
        // onBindViewHolder also returns early for a null item, so a row of this fallback type
        // keeps whatever its recycled holder showed before.
        if (info == null)
        {
            // A missing item falls back to the enabled view type
            Logger.logWarn(TAG, "getItemViewType null item at " + position);
            return VIEWTYPE_OFFTIMEENABLED;
        }

        int viewType;
        // Reserved ids are tested before the enabled flag, so placeholder items built with
        // setEnabled(false) still get their own kind. For example, the footer with id -345 yields
        // VIEWTYPE_OFFTIMECLONEFOOTER (2), not VIEWTYPE_OFFTIMEDISABLED (4).
        if (info.getId() == -123)
        {
            viewType = VIEWTYPE_OFFTIMECLONE;
            Logger.logWarn(TAG, "getItemViewType clone item at "+position);
        }
        else if (info.getId() == -345)
        {
            viewType = VIEWTYPE_OFFTIMECLONEFOOTER;
            Logger.logWarn(TAG, "getItemViewType clone footer item at "+position);
        }
        else if (info.getId() == -234)
        {
            viewType = VIEWTYPE_OFFTIMECLONEHEADER;
            Logger.logWarn(TAG, "getItemViewType clone header item at "+position);
        }
        else if (info.getId() == -678) {
            // initFromCache and deleteOffTime add an item with this id when there are no rows to
            // show, and no log line is written for it.
            viewType = VIEWTYPE_OFFTIMEEMPTYSTATE;
        }
        else
        {
            // For real items the kind follows the enabled flag. After toggleOffTime flips that
            // flag, the next bind asks for the other kind and RecyclerView supplies a holder with
            // the other layout.
            if (info.isEnabled())
            {
                viewType = VIEWTYPE_OFFTIMEENABLED;
                Logger.logWarn(TAG, "getItemViewType item enabled at "+position);
            }
            else
            {
                viewType = VIEWTYPE_OFFTIMEDISABLED;
                Logger.logWarn(TAG, "getItemViewType item disabled at "+position);
            }
        }
        return viewType;
    }

    /**
     * VIEW HOLDER DEFS
     */

    private class CloneViewHolder extends OffTimeViewHolder {

        ImageView profilePhoto1 = null;
        ImageView profilePhoto2 = null;
        ImageView profilePhoto3 = null;
        TextView profileInitial1 = null;
        TextView profileInitial2 = null;
        TextView profileInitial3 = null;
        /**
         * The three initial views in slot order, so the bind loop can index them with the same i
         * it uses for affectedProfiles.
         */
        ArrayList<TextView> profileInitials;
        TextView titleText = null;
        TextView createButton = null;
        TextView timeText = null;
        TextView monText = null;
        TextView tueText = null;
        TextView wedText = null;
        TextView thuText = null;
        TextView friText = null;
        TextView satText = null;
        TextView sunText = null;
        /**
         * Tied to the create button. A tap starts the details screen with values copied from this
         * row's item.
         */
        CloneClickListener cloneClickListener;

        CloneViewHolder(View v, int viewType)
        {
            super(v, viewType);
            timeText = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneTime);
            monText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneMon);
            tueText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneTue);
            wedText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneWed);
            thuText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneThu);
            friText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneFri);
            satText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneSat);
            sunText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneSun);
            titleText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneTitle);
            createButton  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneCreate);

            profilePhoto1 = (ImageView)itemView.findViewById(R.id.imgOffTimeItemCloneProfilePhoto1);
            profilePhoto2 = (ImageView)itemView.findViewById(R.id.imgOffTimeItemCloneProfilePhoto2);
            profilePhoto3 = (ImageView)itemView.findViewById(R.id.imgOffTimeItemCloneProfilePhoto3);
            profileInitial1  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneProfileInitial1);
            profileInitial2  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneProfileInitial2);
            profileInitial3  = (TextView) itemView.findViewById(R.id.txtOffTimeItemCloneProfileInitial3);

            profileInitials = new ArrayList<>();
            profileInitials.add(profileInitial1);
            profileInitials.add(profileInitial2);
            profileInitials.add(profileInitial3);

            cloneClickListener = new CloneClickListener(this);
            createButton.setOnClickListener(cloneClickListener);
        }
    }

    /**
     * Holder for a disabled off time. Its switch, background, more button and popup are wired the
     * same way as EnabledViewHolder's but use the disabled layout's ids.
     */
    public class DisabledViewHolder extends OffTimeViewHolder {

        ImageView disabledBackground = null;
        ImageView moreButton = null;
        SwitchCompat enabledSwitch = null;
        TextView titleText = null;
        TextView timeText = null;
        TextView monText = null;
        TextView tueText = null;
        TextView wedText = null;
        TextView thuText = null;
        TextView friText = null;
        TextView satText = null;
        TextView sunText = null;

        DisabledViewHolder(View v, int viewType)
        {
            super(v, viewType);
            timeText = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledTime);
            monText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledMon);
            tueText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledTue);
            wedText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledWed);
            thuText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledThu);
            friText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledFri);
            satText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledSat);
            sunText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledSun);
            titleText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemDisabledTitle);
            enabledSwitch  = (SwitchCompat) itemView.findViewById(R.id.switchOffTimeItemDisabled);
            moreButton  = (ImageView) itemView.findViewById(R.id.imgOffTimeItemDisabledMore);
            disabledBackground = (ImageView) itemView.findViewById(R.id.imgOffTimeItemDisabledBg);

            moreListener = new MoreClickListener(this);
            moreButton.setOnClickListener(moreListener);

            switchListener = new SwitchClickListener(this);
            // Built with false, so a checked-change event that reports false is ignored. Only
            // turning the switch on triggers a toggle from this row.
            checkedListener = new EnabledCheckedListener(this, false);
            enabledSwitch.setOnCheckedChangeListener(checkedListener);
            // A tap on the row background toggles the item the same way the switch does.
            disabledBackground.setOnClickListener(switchListener);

            actionHandler = new ItemActionHandler(this);

            // Returns true for every menu id, including ids not handled below, so any menu click
            // counts as consumed.
            PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId())
                    {
                        case R.id.action_edit:
                            Logger.logDebug(TAG, "onMenuItemClick action_edit");
                            actionHandler.editOffTime();
                            break;
                        case R.id.action_delete:
                            Logger.logDebug(TAG, "onMenuItemClick action_delete");
                            actionHandler.deleteOffTime();
                            break;
                    }
                    return true;
                }
            };
            // The popup is built once per holder and anchored to the more button. It is reused
            // across binds, which works because the handler reads holder.info only when a menu
            // item is picked.
            popupMenu = CircleUiUtils.createPopupMenuWithIcons(activity, moreButton, R.menu.offtime_popup_menu, menuListener);
        }

        @Override
        void showPopupMenu() {
            popupMenu.show();
        }
    }

    /**
     * Holder for an enabled off time, with separate start and stop times and a background view
     * behind each day letter.
     */
    public class EnabledViewHolder extends OffTimeViewHolder {

        ImageView enabledBackground = null;
        ImageView moreButton = null;
        SwitchCompat enabledSwitch = null;
        TextView titleText = null;
        TextView startTimeText = null;
        TextView stopTimeText = null;
        TextView monText = null;
        TextView tueText = null;
        TextView wedText = null;
        TextView thuText = null;
        TextView friText = null;
        TextView satText = null;
        TextView sunText = null;
        /**
         * Paired by index with the day letters, so that the bind can style both through one
         * applyThemeColorToToggles call.
         */
        TextView monBackground = null;
        TextView tueBackground = null;
        TextView wedBackground = null;
        TextView thuBackground = null;
        TextView friBackground = null;
        TextView satBackground = null;
        TextView sunBackground = null;

        EnabledViewHolder(View v, int viewType)
        {
            super(v, viewType);
            startTimeText = (TextView) itemView.findViewById(R.id.txtOffTimeItemEnabledStartTime);
            stopTimeText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemEnabledStopTime);
            monText  = (TextView) itemView.findViewById(R.id.txtMon);
            monBackground = (TextView) itemView.findViewById(R.id.txtMonBg);
            tueText  = (TextView) itemView.findViewById(R.id.txtTue);
            tueBackground  = (TextView) itemView.findViewById(R.id.txtTueBg);
            wedText  = (TextView) itemView.findViewById(R.id.txtWed);
            wedBackground = (TextView) itemView.findViewById(R.id.txtWedBg);
            thuText  = (TextView) itemView.findViewById(R.id.txtThu);
            thuBackground = (TextView) itemView.findViewById(R.id.txtThuBg);
            friText  = (TextView) itemView.findViewById(R.id.txtFri);
            friBackground = (TextView) itemView.findViewById(R.id.txtFriBg);
            satText  = (TextView) itemView.findViewById(R.id.txtSat);
            satBackground  = (TextView) itemView.findViewById(R.id.txtSatBg);
            sunText  = (TextView) itemView.findViewById(R.id.txtSun);
            sunBackground = (TextView) itemView.findViewById(R.id.txtSunBg);
            titleText  = (TextView) itemView.findViewById(R.id.txtOffTimeItemEnabledTitle);
            enabledSwitch  = (SwitchCompat) itemView.findViewById(R.id.switchOffTimeItemEnabled);
            moreButton  = (ImageView) itemView.findViewById(R.id.imgOffTimeItemEnabledMore);
            enabledBackground = (ImageView) itemView.findViewById(R.id.imgOffTimeItemEnabledBg);

            moreListener = new MoreClickListener(this);
            moreButton.setOnClickListener(moreListener);

            switchListener = new SwitchClickListener(this);
            // Built with true, so only turning the switch off triggers a toggle from this row.
            checkedListener = new EnabledCheckedListener(this, true);
            enabledSwitch.setOnCheckedChangeListener(checkedListener);
            enabledBackground.setOnClickListener(switchListener);

            actionHandler = new ItemActionHandler(this);

            PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId())
                    {
                        case R.id.action_edit:
                            Logger.logDebug(TAG, "onMenuItemClick action_edit");
                            actionHandler.editOffTime();
                            break;
                        case R.id.action_delete:
                            Logger.logDebug(TAG, "onMenuItemClick action_delete");
                            actionHandler.deleteOffTime();
                            break;
                    }
                    return true;
                }
            };
            popupMenu = CircleUiUtils.createPopupMenuWithIcons(activity, moreButton, R.menu.offtime_popup_menu, menuListener);
        }

        @Override
        void showPopupMenu() {
            popupMenu.show();
        }
    }

    /**
     * Has no child views of its own. onCreateViewHolder uses it for both the footer row and the
     * empty-state row, and the bind does nothing for either.
     */
    private class EmptyViewHolder extends OffTimeViewHolder {
        EmptyViewHolder(View v, int viewType)
        {
            super(v, viewType);
        }
    }

    /**
     * Has no child views of its own. onBindViewHolder only changes the visibility of its item
     * view.
     */
    private class HeaderViewHolder extends OffTimeViewHolder {
        HeaderViewHolder(View v, int viewType)
        {
            super(v, viewType);
        }
    }

    /**
     * FACTORY METHODS
     */

    @Override
    public OffTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with a null root, so the layout params declared on the XML root
        // are not applied. The footer and empty-state rows therefore set RecyclerView.LayoutParams
        // by hand.
        OffTimeViewHolder ovh = null;
        switch (viewType)
        {
            case VIEWTYPE_OFFTIMECLONE:
                View vClone = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_clone, null);
                ovh = new CloneViewHolder(vClone, viewType);
                break;
            case VIEWTYPE_OFFTIMECLONEFOOTER:
                View vFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_clonefooter, null);
                // The footer gets a fixed height of 100 dp, converted to pixels for this context,
                // and the full width.
                int height = (int)CircleUiUtils.dpToPx(context, 100);
                RecyclerView.LayoutParams lp =
                        new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
                vFooter.setLayoutParams(lp);
                ovh = new EmptyViewHolder(vFooter, viewType);
                break;
            case VIEWTYPE_OFFTIMECLONEHEADER:
                View vHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_cloneheader, null);
                ovh = new HeaderViewHolder(vHeader, viewType);
                break;
            case VIEWTYPE_OFFTIMEDISABLED:
                View vDisabled = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_disabled, null);
                ovh = new DisabledViewHolder(vDisabled, viewType);
                break;
            case VIEWTYPE_OFFTIMEENABLED:
                View vEnabled = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_enabled, null);
                ovh = new EnabledViewHolder(vEnabled, viewType);
                break;
            case VIEWTYPE_OFFTIMEEMPTYSTATE:
                View vEmpty = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offtime_empty, null);
                // The empty-state row matches the parent in both directions, so it fills the list
                // area.
                RecyclerView.LayoutParams layoutParams =
                        new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                                RecyclerView.LayoutParams.MATCH_PARENT);
                vEmpty.setLayoutParams(layoutParams);
                ovh = new EmptyViewHolder(vEmpty, viewType);
                break;

            // Reached only for a type outside 0–5, and then null is returned. getItemViewType
            // produces only 0–5, and each of those has a case above.
            default:
                Logger.logDebug(TAG, "onCreateViewHolder unknown view type "+viewType);
        }
        return ovh;
    }

    /**
     * BIND
     */

    @Override
    public void onBindViewHolder(OffTimeViewHolder holder, int position) {
        // The list is fetched again from the mediator here, not kept in a field, so a rebuild done
        // elsewhere shows up on the next bind.
        ArrayList<OffTimeInfo> cachedAdapterOffTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
        if (cachedAdapterOffTimeList == null)
        {
            Logger.logWarn(TAG, "onBindViewHolder null backing list");
            return;
        }
        final OffTimeInfo info = cachedAdapterOffTimeList.get(position);
        // Assigned before the null check, so a holder rebound to a null item drops its previous
        // item instead of keeping a stale one.
        holder.info = info;
        if(info == null)
        {
            Logger.logWarn(TAG, "onBindViewHolder null info item at position "+position);
            return;
        }
        Logger.logDebug(TAG, "onBindViewHolder " + position + "=" + info.toString());
        // getApplicableDays fills one flag per weekday. Each day-view array below starts with
        // Sunday, so index 0 is styled as Sunday and index 1 as Monday.
        boolean[] days = new boolean[7];
        info.getApplicableDays(days);
        // Worked out from the position again, not read from holder.viewType. The two agree because
        // RecyclerView hands this method a holder created for this position's type.
        final int viewType = getItemViewType(position);
        int color = grayColor;
        Logger.logDebug(TAG, "onBindViewHolder viewType:" + viewType);
        switch(viewType)
        {
            case VIEWTYPE_OFFTIMECLONE:
                CloneViewHolder cHolder = (CloneViewHolder)holder;
                String begin1 = CircleUiUtils.formatTimeStamp(info.getBedTimeCalendarObject(), context);
                String end1   = CircleUiUtils.formatTimeStamp(info.getAwakeTimeCalendarObject(), context);
                String timeStr1 = begin1+" - "+end1;
                cHolder.timeText.setText(timeStr1);
                // Ordered to match the days index. For example, days[1] being true makes monText
                // bold and grayColor.
                TextView[] dayViews1 = new TextView[]{
                        cHolder.sunText,
                        cHolder.monText,
                        cHolder.tueText,
                        cHolder.wedText,
                        cHolder.thuText,
                        cHolder.friText,
                        cHolder.satText
                };
                // Active days are drawn bold in grayColor and the others in plain Color.GRAY. Both
                // branches set both properties, so no style is left over from a recycled row.
                for (int i = 0; i < days.length; i++) {
                    TextView tv = dayViews1[i];
                    if (days[i]) {
                        tv.setTextColor(color);
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        tv.setTextColor(Color.GRAY);
                        tv.setTypeface(Typeface.DEFAULT);
                    }
                }
                cHolder.titleText.setText(info.getName());

                CacheMediator mediator = CacheMediator.getInstance();
                int min = 0;
                // The loop covers the smaller of the slot count and the number of affected
                // profiles. For example, with 3 slots and 5 profiles it fills the initials of the
                // first 3, and the 4+ branch below then overwrites slot three's text.
                int max = cHolder.profileInitials == null? 0 : cHolder.profileInitials.size();
                ArrayList<CircleProfile> affectedProfiles = info.getAffectedProfiles();
                int affectedSize = affectedProfiles == null? 0 : affectedProfiles.size();
                int range = CircleUiUtils.min(max, affectedSize);
                for (int i = min; i < range; i++)
                {
                    Bitmap photo = mediator.getCachedPhotoBitmap(affectedProfiles.get(i).getPid());
                    // A profile with a cached photo gets an empty initial so that its photo is not
                    // covered. Without a cached photo, its initial letter is shown.
                    if (photo == null)
                    {
                        cHolder.profileInitials.get(i).setText(affectedProfiles.get(i).getInitial());
                    }
                    else
                    {
                        cHolder.profileInitials.get(i).setText("");
                    }
                }

                // All six badge views are hidden first because holders are recycled, and the
                // branches below then reveal only the slots this item needs.
                cHolder.profilePhoto1.setVisibility(View.GONE);
                cHolder.profilePhoto2.setVisibility(View.GONE);
                cHolder.profilePhoto3.setVisibility(View.GONE);
                cHolder.profileInitial1.setVisibility(View.GONE);
                cHolder.profileInitial2.setVisibility(View.GONE);
                cHolder.profileInitial3.setVisibility(View.GONE);
                if (affectedSize < 1)
                {
                    Logger.logWarn(TAG, "Empty list of affected profiles for other off time info");
                }
                else if (affectedSize == 1)
                {
                    Logger.logWarn(TAG, "1 affected profile");
                    bindProfilePhoto(affectedProfiles.get(0), cHolder.profilePhoto1);
                    cHolder.profilePhoto1.setVisibility(View.VISIBLE);
                    cHolder.profileInitial1.setVisibility(View.VISIBLE);
                }
                else if (affectedSize == 2)
                {
                    Logger.logWarn(TAG, "2 affected profiles");
                    bindProfilePhoto(affectedProfiles.get(0), cHolder.profilePhoto1);
                    cHolder.profilePhoto1.setVisibility(View.VISIBLE);
                    cHolder.profileInitial1.setVisibility(View.VISIBLE);
                    bindProfilePhoto(affectedProfiles.get(1), cHolder.profilePhoto2);
                    cHolder.profilePhoto2.setVisibility(View.VISIBLE);
                    cHolder.profileInitial2.setVisibility(View.VISIBLE);
                }
                else if (affectedSize == 3)
                {
                    Logger.logWarn(TAG, "3 affected profiles");
                    bindProfilePhoto(affectedProfiles.get(0), cHolder.profilePhoto1);
                    cHolder.profilePhoto1.setVisibility(View.VISIBLE);
                    cHolder.profileInitial1.setVisibility(View.VISIBLE);

                    bindProfilePhoto(affectedProfiles.get(1), cHolder.profilePhoto2);
                    cHolder.profilePhoto2.setVisibility(View.VISIBLE);
                    cHolder.profileInitial2.setVisibility(View.VISIBLE);

                    bindProfilePhoto(affectedProfiles.get(2), cHolder.profilePhoto3);
                    cHolder.profilePhoto3.setVisibility(View.VISIBLE);
                    cHolder.profileInitial3.setVisibility(View.VISIBLE);
                }
                else if (affectedSize > 3)
                {
                    Logger.logWarn(TAG, "4+ affected profiles");

                    bindProfilePhoto(affectedProfiles.get(0), cHolder.profilePhoto1);
                    cHolder.profilePhoto1.setVisibility(View.VISIBLE);
                    cHolder.profileInitial1.setVisibility(View.VISIBLE);

                    bindProfilePhoto(affectedProfiles.get(1), cHolder.profilePhoto2);
                    cHolder.profilePhoto2.setVisibility(View.VISIBLE);
                    cHolder.profileInitial2.setVisibility(View.VISIBLE);

                    // The third photo is bound from the adapter's own profile field, and its
                    // initial view gets the overflow text instead of a letter.
                    bindProfilePhoto(profile, cHolder.profilePhoto3);
                    cHolder.profilePhoto3.setVisibility(View.VISIBLE);
                    cHolder.profileInitial3.setVisibility(View.VISIBLE);
                    String overflowCount = context.getString(R.string.offtimeoverflowcount);
                    String replace = context.getString(R.string.offtimestoday_replace);
                    // The token given by the offtimestoday_replace resource is replaced in the
                    // offtimeoverflowcount text with the remaining count.
                    String profileInitial = overflowCount.replace(replace, String.valueOf(affectedSize - 2));
                    cHolder.profileInitial3.setText(profileInitial);
                }
                break;
            case VIEWTYPE_OFFTIMECLONEFOOTER:
                // no need to update
                Logger.logDebug(TAG, "No need to update view type VIEWTYPE_OFFTIMECLONEFOOTER");
                break;
            case VIEWTYPE_OFFTIMECLONEHEADER:
                HeaderViewHolder hHolder = (HeaderViewHolder)holder;
                // The header is shown only when other users' off times exist. initFromCache still
                // adds it when the profile alone has items, and in that case it is bound as GONE.
                if (otherUsersOffTimes != null && otherUsersOffTimes.size() > 0) {
                    hHolder.itemView.setVisibility(View.VISIBLE);
                } else {
                    hHolder.itemView.setVisibility(View.GONE);
                }
                break;
            case VIEWTYPE_OFFTIMEDISABLED:
                DisabledViewHolder dHolder = (DisabledViewHolder)holder;
                String begin2 = CircleUiUtils.formatTimeStamp(info.getBedTimeCalendarObject(), context);
                String end2   = CircleUiUtils.formatTimeStamp(info.getAwakeTimeCalendarObject(), context);
                String timeStr2 = begin2+" - "+end2;
                dHolder.timeText.setText(timeStr2);
                TextView[] dayViews2 = new TextView[]{
                        dHolder.sunText,
                        dHolder.monText,
                        dHolder.tueText,
                        dHolder.wedText,
                        dHolder.thuText,
                        dHolder.friText,
                        dHolder.satText
                };
                for (int i = 0; i < days.length; i++) {
                    TextView tv = dayViews2[i];
                    if (days[i]) {
                        // Active days use grayColor and the others white. Unlike the clone row,
                        // the typeface is left unchanged.
                        tv.setTextColor(color);
                    } else {
                        tv.setTextColor(Color.WHITE);
                    }
                }
                dHolder.titleText.setText(info.getName());
                break;
            case VIEWTYPE_OFFTIMEENABLED:
                EnabledViewHolder eHolder = (EnabledViewHolder)holder;
                // The start and end times go into separate views here, while the clone and
                // disabled rows join them with " - " in one view.
                String start = CircleUiUtils.formatTimeStamp(info.getBedTimeCalendarObject(), context);
                eHolder.startTimeText.setText(start);
                String stop   = CircleUiUtils.formatTimeStamp(info.getAwakeTimeCalendarObject(), context);
                eHolder.stopTimeText.setText(stop);
                TextView[] dayViews = new TextView[]{
                        eHolder.sunText,
                        eHolder.monText,
                        eHolder.tueText,
                        eHolder.wedText,
                        eHolder.thuText,
                        eHolder.friText,
                        eHolder.satText
                };
                TextView[] dayBgViews = new TextView[]{
                        eHolder.sunBackground,
                        eHolder.monBackground,
                        eHolder.tueBackground,
                        eHolder.wedBackground,
                        eHolder.thuBackground,
                        eHolder.friBackground,
                        eHolder.satBackground
                };
                // The day letters, their backgrounds, the day flags and grayColor go to the shared
                // toggle styling helper, in the same Sunday-first order as days.
                CircleUiUtils.applyThemeColorToToggles(context, dayViews, dayBgViews, days, true, grayColor);
                eHolder.titleText.setText(info.getName());
                break;
            case VIEWTYPE_OFFTIMEEMPTYSTATE:
                Logger.logDebug(TAG, "onBindViewHolder VIEWTYPE_OFFTIMEEMPTYSTATE");
                break;
            default:
                Logger.logDebug(TAG, "inflateOffTimeView unknown view type "+viewType);
        }

        // Redraws this row at once. The call below then schedules a pass over every visible row.
        if (holder.itemView != null)
        {
            holder.itemView.invalidate();
        }
        // Runs on every bind, so binding N visible rows queues N passes, each of which walks the
        // whole adapter list.
        invalidateAllOnUiThread();
    }

    /**
     * The background is set from the profile's age category. A round image is built only when the
     * profile has its own bitmap, and otherwise the image is set to null, which clears any photo
     * left on a recycled view.
     */
    private void bindProfilePhoto(CircleProfile profile, ImageView view) {
        int resId = profile.getPhotoBgResIdForAgeCategory(context.getResources());
        view.setBackgroundResource(resId);
        Drawable drawable = null;
        if(profile.getPhotoBitmap()!=null) {
            // The drawable is made from the mediator's cached bitmap for this profile's pid, not
            // from the bitmap object checked above.
            Bitmap bitmap = CacheMediator.getInstance().getCachedPhotoBitmap(profile.getPid());
            drawable = CircleUiUtils.makeRoundDrawable(context, bitmap);
        }
        view.setImageDrawable(drawable);
    }

    /**
     * CACHE AND SAVE AND CHANGE DATA
     */

    public ArrayList<OffTimeInfo> getDeletedOffTimes()
    {
        // Re-creates the list if it is null. The constructor already creates one, so callers get a
        // non-null list.
        if (deletedOffTimes == null)
        {
            deletedOffTimes = new ArrayList<OffTimeInfo>();
        }
        return deletedOffTimes;
    }

    /**
     * Rebuilds the shared list in place, in this order: copies of the profile's off times, then
     * the header, then other users' off times, then the footer. For example, 2 own items and 1
     * from another user give [a, b, header, x, footer], five rows in all.
     */
    public void initFromCache()
    {
        Logger.logDebug(TAG, "initFromCachedAdapterOffTimeList START");
        // Deletions recorded before this rebuild are dropped along with the rows they came from.
        deletedOffTimes.clear();
        ArrayList<OffTimeInfo> off = profile.getOffTimeList();
        CacheMediator mediator = CacheMediator.getInstance();
        ArrayList<OffTimeInfo> cachedAdapterOffTimeList = mediator.getCachedAdapterOffTimeList();
        // A null list from the mediator is replaced by a new local list. A non-null list is
        // cleared in place, so every later read through the mediator sees the same instance.
        if (cachedAdapterOffTimeList == null) {
            Logger.logDebug(TAG, "initFromCachedAdapterOffTimeList constructing new off time list");
            cachedAdapterOffTimeList = new ArrayList<OffTimeInfo>();
        }
        else
        {
            Logger.logDebug(TAG, "initFromCachedAdapterOffTimeList clearing off time list");
            cachedAdapterOffTimeList.clear();
        }

        Logger.logDebug(TAG, "initFromCachedAdapterOffTimeList adding profile off times size="+off.size());
        for (OffTimeInfo o:off)
        {
            // Each row is a new OffTimeInfo built from the profile's item, so the adapter list
            // holds objects distinct from the profile's list.
            cachedAdapterOffTimeList.add(new OffTimeInfo(o));
        }

        mediator.getListViewCache().clear();
        // The values are added below in HashMap iteration order, which is not defined, so other
        // users' rows carry no guaranteed order.
        otherUsersOffTimes = mediator.getOffTimesForOtherUsers(context);

        // Need to add a clone summary item or empty view to empty list
        if (cachedAdapterOffTimeList.isEmpty() && otherUsersOffTimes.isEmpty())
        {
            // In this branch the list ends up holding only the empty-state row, and the method
            // returns without adding a header.
            OffTimeInfo emptyItem = new OffTimeInfo(null, null);
            emptyItem.setId(-678);  // Empty view
            cachedAdapterOffTimeList.add(emptyItem);
            OffTimeInfo footerItem = new OffTimeInfo(null, profile.getAgeCategory());
            footerItem.setEnabled(false);
            footerItem.setId(-345);
            return;
        }

        // Marked disabled and given the profile's age category. Its reserved id, not the flag,
        // decides its row kind.
        OffTimeInfo headerItem = new OffTimeInfo(null, profile.getAgeCategory());
        headerItem.setEnabled(false);
        headerItem.setId(-234);
        cachedAdapterOffTimeList.add(headerItem);

        cachedAdapterOffTimeList.addAll(otherUsersOffTimes.values());

        OffTimeInfo footerItem = new OffTimeInfo(null, profile.getAgeCategory());
        footerItem.setEnabled(false);
        footerItem.setId(-345);
        cachedAdapterOffTimeList.add(footerItem);
        // Needed because the list instance changed in place and RecyclerView has no other way to
        // learn about it.
        notifyDataSetChanged();
    }

    /**
     * Calls save with this adapter's profile on each row and then logs a SET_OFFTIME event. Every
     * row without a reserved id is saved, including the rows taken from otherUsersOffTimes.
     */
    public void saveOffTimes()
    {
        CacheMediator mediator = CacheMediator.getInstance();
        // Read without a null check, so the mediator must already hold an adapter list, which
        // initFromCache with a non-null list provides.
        ArrayList<OffTimeInfo> cachedList = mediator.getCachedAdapterOffTimeList();
        for (OffTimeInfo o:cachedList)
        {
            int id = o.getId();
            // Skip header, clone, footer and empty state placeholders
            if (id == -234 ||
                    id == -123 ||
                    id == -345 ||
                    id == -678)
            {
                continue;
            }
            o.save(profile);
        }
        AppEventProxy.logEvent(AppEventProxy.EventType.SET_OFFTIME);
    }

    /**
     * Restores the mediator's cached off-time list into the adapter list and into the editable
     * profile, then calls initFromCache, which clears the adapter list and rebuilds it from the
     * profile field.
     */
    public void undoChanges()
    {
        CacheMediator mediator = CacheMediator.getInstance();
        ArrayList<OffTimeInfo> cachedOffTimesList = mediator.getCachedOffTimeList();
        // Reads the size with no null check, so the mediator's cached off-time list must be set
        // before undo is used.
        Logger.logDebug(TAG, "undoChanges cachedOffTimesList.size(): "+cachedOffTimesList.size());
        ArrayList<OffTimeInfo> cachedAdapterOffTimeList =
                mediator.getCachedAdapterOffTimeList();
        cachedAdapterOffTimeList.clear();
        CircleProfile editableProfile = CircleProfile.getEditableInstance(context);
        for (OffTimeInfo o:cachedOffTimesList)
        {
            cachedAdapterOffTimeList.add(new OffTimeInfo(o));
            // Each restored item is passed to addOrUpdateOffTime as a new object, separate from
            // the one added to the adapter list.
            editableProfile.addOrUpdateOffTime(new OffTimeInfo(o));
        }
        initFromCache();
        invalidateAllOnUiThread();
        notifyDataSetChanged();
    }

    /**
     * LISTENERS
     */

    private class CloneClickListener implements View.OnClickListener
    {
        OffTimeViewHolder holder;

        CloneClickListener(OffTimeViewHolder holder)
        {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "CloneClickListener onClick ");
            OffTimeInfo offTime = holder.info;
            Intent i = new Intent();
            i.setClass(activity, OffTimeDetailsActivity.class);
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEID", -123);
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMESTART", offTime.getBedTime().getTime());
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEEND", offTime.getAwakeTime().getTime());
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEDAYS", offTime.getDaysString());
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMENAME", offTime.getName());
            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEENABLED", offTime.isEnabled());
            activity.startActivity(i);
        }
    }

    /**
     * Handles a tap on the row background, toggling whatever item the holder currently shows.
     */
    private class SwitchClickListener implements View.OnClickListener
    {
        OffTimeViewHolder holder;

        SwitchClickListener(OffTimeViewHolder holder)
        {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "SwitchClickListener onClick ");
            OffTimeInfo offTime = holder.info;
            toggleOffTime(offTime);
        }
    }

    /**
     * Shows the holder's popup and then queues an invalidation pass over the visible rows.
     */
    private class MoreClickListener implements View.OnClickListener
    {
        OffTimeViewHolder holder;

        MoreClickListener(OffTimeViewHolder holder)
        {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "MoreClickListener onClick");
            holder.showPopupMenu();
            invalidateAllOnUiThread();
        }
    }

    /**
     * The switch is never set from the item during a bind, so its checked state stays at the value
     * of its row kind and this listener keeps it there.
     */
    private class EnabledCheckedListener implements CompoundButton.OnCheckedChangeListener
    {
        /**
         * The switch value this holder's row kind stands for. For example, in a disabled row
         * (false) the user turns the switch on: true differs from false, so the item toggles, and
         * setChecked(false) then fires again with false, which returns at once.
         */
        boolean enabled;
        OffTimeViewHolder holder;

        EnabledCheckedListener(OffTimeViewHolder holder, boolean enabled)
        {
            this.enabled = enabled;
            this.holder = holder;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Logger.logDebug(TAG, "OffTimeEnabledViewHolder onCheckedChanged isChecked="+checked);
            // The toggle flips the item's flag and rebinds the rows. Resetting the switch
            // afterwards triggers this listener again, and that call is ignored.
            if (checked == enabled)
            {
                return;
            }
            toggleOffTime(holder.info);
            // The switch keeps the state of its view type; the toggle rebinds the item
            button.setChecked(enabled);
        }
    }

    /**
     * ACTIONS
     */

    private void toggleOffTime(OffTimeInfo e)
    {
        Boolean valueToRestore = e.getValueToRestore();
        if (valueToRestore == null)
        {
            e.setValueToRestore(e.isEnabled());
        }
        e.setEnabled(!e.isEnabled());
        // The flipped flag changes this item's row kind, so the full refresh makes RecyclerView
        // rebind it with the other layout.
        notifyDataSetChanged();
        invalidateAllOnUiThread();
        CircleProfile pu = CircleProfile.getEditableInstance(context);
        // Only the off-time dirty flag is set here, while deleteOffTime also sets the general
        // dirty flag.
        pu.setOffTimeDirtyFlag(true);
    }

    /**
     * Carries out the popup menu's edit and delete actions for the item its holder currently
     * shows.
     */
    private class ItemActionHandler
    {
        OffTimeViewHolder holder;

        ItemActionHandler(OffTimeViewHolder holder)
        {
            this.holder = holder;
        }

        /**
         * Removes the item from the editable profile and, through the mediator, from the adapter
         * list, then records it in deletedOffTimes and sets both dirty flags.
         */
        private void deleteOffTime()
        {
            OffTimeInfo item = holder.info;
            Logger.logDebug(TAG, "handleDeleteClick onClick " + item.getName());
            CircleProfile editableProfile = CircleProfile.getEditableInstance(context);
            editableProfile.removeOffTime(item);

            CacheMediator cm = CacheMediator.getInstance();
            cm.removeOffTimeFromAdapterList(item);
            deletedOffTimes.add(item);
            editableProfile.setOffTimeDirtyFlag(true);
            editableProfile.setDirtyFlag(true);
            // With no off times left, show the empty state view
            ArrayList<OffTimeInfo> cachedAdapterOffTimeList = cm.getCachedAdapterOffTimeList();
            // The empty-state row is added only when the adapter list and the other-users map are
            // both empty, the same test initFromCache uses.
            if (cachedAdapterOffTimeList.isEmpty() && otherUsersOffTimes.isEmpty())
            {
                OffTimeInfo emptyItem = new OffTimeInfo(null, null);
                emptyItem.setId(-678);  // Empty view
                cachedAdapterOffTimeList.add(emptyItem);
                OffTimeInfo footerItem = new OffTimeInfo(null, profile.getAgeCategory());
                footerItem.setEnabled(false);
                footerItem.setId(-345);
                return;
            }
            // update view
            notifyDataSetChanged();
            invalidateAllOnUiThread();
        }

        /**
         * Only the item's id is passed, so the details screen has to find the existing off time
         * from it, unlike the clone flow, which sends every field.
         */
        private void editOffTime()
        {
            Logger.logDebug(TAG, "handleEditClick onClick pos: "+ holder.getAdapterPosition());
            Intent i = new Intent();
            i.setClass(activity, OffTimeDetailsActivity.class);

            i.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEID", holder.info.getId());

            activity.startActivity(i);
        }
    }



    /**
     * INVALIDATE METHODS
     */
    public void invalidateAllOnUiThread() {
        // Activity.runOnUiThread runs the work at once on the UI thread and posts it from any
        // other thread. The adapter list is read when the work runs, not when it is queued.
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            recyclerView.invalidate();
                        }
                        ArrayList<OffTimeInfo> adapterOffTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
                        for (int i = 0; i < adapterOffTimeList.size(); i++) {
                            // Returns null for positions that are not laid out on screen, and
                            // those positions are skipped.
                            OffTimeViewHolder holder = (OffTimeViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                            Logger.logDebug(TAG, "invalidateAllOnUIThread findViewHolderForAdapterPos: " + i);
                            if (holder == null) {
                                Logger.logDebug(TAG, "invalidateAllOnUIThread holder NULL for index: " + i);
                                continue;
                            }
                            // Only enabled and disabled rows get redrawn. The empty-state kind has
                            // no case, so it reaches default and is only logged.
                            switch (holder.viewType) {
                                case VIEWTYPE_OFFTIMECLONE:
                                case VIEWTYPE_OFFTIMECLONEFOOTER:
                                case VIEWTYPE_OFFTIMECLONEHEADER:
                                    // nothing to do
                                    break;
                                case VIEWTYPE_OFFTIMEDISABLED:
                                    DisabledViewHolder dHolder = (DisabledViewHolder) holder;
                                    dHolder.itemView.invalidate();
                                    dHolder.timeText.invalidate();
                                    dHolder.monText.invalidate();
                                    dHolder.tueText.invalidate();
                                    dHolder.wedText.invalidate();
                                    dHolder.thuText.invalidate();
                                    dHolder.friText.invalidate();
                                    dHolder.satText.invalidate();
                                    dHolder.sunText.invalidate();
                                    dHolder.titleText.invalidate();
                                    dHolder.enabledSwitch.invalidate();
                                    dHolder.moreButton.invalidate();
                                    dHolder.disabledBackground.invalidate();

                                    // Each child view is marked for redraw and for a new layout
                                    // pass, so a change in text length or visibility is measured
                                    // again.
                                    dHolder.itemView.requestLayout();
                                    dHolder.timeText.requestLayout();
                                    dHolder.monText.requestLayout();
                                    dHolder.tueText.requestLayout();
                                    dHolder.wedText.requestLayout();
                                    dHolder.thuText.requestLayout();
                                    dHolder.friText.requestLayout();
                                    dHolder.satText.requestLayout();
                                    dHolder.sunText.requestLayout();
                                    dHolder.titleText.requestLayout();
                                    dHolder.enabledSwitch.requestLayout();
                                    dHolder.moreButton.requestLayout();
                                    dHolder.disabledBackground.requestLayout();
                                    break;
                                case VIEWTYPE_OFFTIMEENABLED:
                                    EnabledViewHolder eHolder = (EnabledViewHolder) holder;
                                    eHolder.itemView.invalidate();
                                    eHolder.startTimeText.invalidate();
                                    eHolder.stopTimeText.invalidate();
                                    eHolder.monText.invalidate();
                                    eHolder.monBackground.invalidate();
                                    eHolder.tueText.invalidate();
                                    eHolder.tueBackground.invalidate();
                                    eHolder.wedText.invalidate();
                                    eHolder.wedBackground.invalidate();
                                    eHolder.thuText.invalidate();
                                    eHolder.thuBackground.invalidate();
                                    eHolder.friText.invalidate();
                                    eHolder.friBackground.invalidate();
                                    eHolder.satText.invalidate();
                                    eHolder.satBackground.invalidate();
                                    eHolder.sunText.invalidate();
                                    eHolder.sunBackground.invalidate();
                                    eHolder.titleText.invalidate();
                                    eHolder.enabledSwitch.invalidate();
                                    eHolder.moreButton.invalidate();
                                    eHolder.enabledBackground.invalidate();

                                    eHolder.itemView.requestLayout();
                                    eHolder.startTimeText.requestLayout();
                                    eHolder.stopTimeText.requestLayout();
                                    eHolder.monText.requestLayout();
                                    eHolder.monBackground.requestLayout();
                                    eHolder.tueText.requestLayout();
                                    eHolder.tueBackground.requestLayout();
                                    eHolder.wedText.requestLayout();
                                    eHolder.wedBackground.requestLayout();
                                    eHolder.thuText.requestLayout();
                                    eHolder.thuBackground.requestLayout();
                                    eHolder.friText.requestLayout();
                                    eHolder.friBackground.requestLayout();
                                    eHolder.satText.requestLayout();
                                    eHolder.satBackground.requestLayout();
                                    eHolder.sunText.requestLayout();
                                    eHolder.sunBackground.requestLayout();
                                    eHolder.titleText.requestLayout();
                                    eHolder.enabledSwitch.requestLayout();
                                    eHolder.moreButton.requestLayout();
                                    eHolder.enabledBackground.requestLayout();
                                    break;
                                default:
                                    Logger.logDebug(TAG, "Invalid viewtype");
                            }
                        }
                        // Also redraws the activity's root content view, found through the
                        // platform's content id, when it is present.
                        View parentContent = activity.findViewById(android.R.id.content);
                        if (parentContent != null) {
                            parentContent.invalidate();
                        }
                    }
                }
        );
    }

}
