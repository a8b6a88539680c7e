/*
 * Shows a selectable list of today's enabled off times that have no reward yet, so the user can
 * pick which ones to disable as a reward. initFromCache must run before the list is shown. It
 * builds the backing list with a header placeholder at position 0 and a title placeholder at
 * position 1, followed by the qualifying off times, and stores the context and send button that
 * the other methods use. onBindViewHolder fills each row by its view type and attaches an
 * OffTimeClickListener to off-time rows. Each click toggles the row's look, records or removes a
 * reward entry in the activity's offTimeRewardsMap and sent items, and enables the send button
 * while at least one row is selected.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.model.OffTimeRewardInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardDisableOffTimeAdapter extends RecyclerView.Adapter<RewardDisableOffTimeAdapter.OffTimeViewHolder>{

    private static final String TAG = RewardExtendTimeLimitAdapter.class.getCanonicalName();
    private Context context;
    private View parentView;
    private RewardDisableOffTimeActivity activity;
    private int selectedBackgroundColor;
    private int unselectedBackgroundColor;
    private int selectedTextColor;
    private int unselectedTextColor;
    private ArrayList<OffTimeInfo> offTimeItems = null;
    /**
     * Maps an adapter position to the holder last bound there; each bind stores its holder under
     * its position, replacing the previous holder for that position.
     */
    private HashMap<Integer, OffTimeViewHolder> viewHolders;
    private Button sendButton;
    /**
     * Counts the rows selected by clicks since initFromCache; it decides whether the send button
     * is enabled.
     */
    private int selectedCount;
    /**
     * Each header holder sets this when it is created, so it refers to the image of the most
     * recently created header.
     */
    private ImageView headerImage;

    public RewardDisableOffTimeAdapter(RewardDisableOffTimeActivity activity) {
        super();
        this.activity = activity;

        loadColors();
    }

    /**
     * Resolves the four colours once from the activity's resources, so binding and clicks only
     * swap stored ints.
     */
    private void loadColors() {
        this.selectedTextColor = activity.getResources().getColor(R.color.white);
        this.selectedBackgroundColor = activity.getResources().getColor(R.color.rewardscreatetypeselected);
        this.unselectedTextColor = activity.getResources().getColor(R.color.black);
        this.unselectedBackgroundColor = activity.getResources().getColor(R.color.white);
    }

    @Override
    public int getItemCount() {
        // Zero until initFromCache has built the list, so RecyclerView shows nothing before then.
        return (offTimeItems==null)? 0 : offTimeItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 maps to header type 0, position 1 to title type 1, and every later position
        // to off-time row type 2; the list is rebuilt on each call.
        ArrayList<Integer> allItems = new ArrayList<Integer>();
        allItems.add(0);
        allItems.add(1);

        for (OffTimeInfo item : offTimeItems) {
            allItems.add(2);
        }
        return allItems.get(position);
    }

    /**
     * Must be called before the adapter is displayed, since binding and clicks read the context,
     * sendButton, viewHolders and offTimeItems that are set here.
     */
    public void initFromCache(Context context, View parentView, Button sendButton) {
        Logger.logDebug(TAG, "initFromCachedAdapterOffTimeList btnSend=" + sendButton);
        this.context = context;
        this.sendButton = sendButton;

        CircleProfile circleProfileForRewards = CircleProfile.getEditableInstance(context);
        ArrayList<OffTimeInfo> offTimes = circleProfileForRewards.getOffTimeList();
        this.offTimeItems = new ArrayList<OffTimeInfo>();
        // add header item and title item as first two items
        OffTimeInfo headerItem = new OffTimeInfo(this.context, "");
        // The placeholders keep list indexes aligned with adapter positions, so adapter position n
        // is offTimeItems.get(n) for every row type.
        this.offTimeItems.add(headerItem);
        OffTimeInfo titleItem = new OffTimeInfo(this.context, "");
        this.offTimeItems.add(titleItem);
        for (OffTimeInfo off : offTimes) {
            // Only off times that occur today, are enabled, and have a today's reward of zero or
            // less are offered; for example, an enabled off time with a reward of 30 today is left
            // out.
            if (off.occursToday() && off.isEnabled()) {
                int todayReward = circleProfileForRewards.getOffTimeRewardToday(off.getId());
                Logger.logDebug(TAG,"offtime id: " + off.getId() + "reward today: " + todayReward);
                if (todayReward <= 0) {
                    this.offTimeItems.add(off);
                }
            }
        }
        // Selection restarts from zero because the list is rebuilt; the send button state is only
        // updated on the next click.
        this.selectedCount = 0;
        this.viewHolders = new HashMap<Integer, OffTimeViewHolder>();

        this.parentView = parentView;
    }

    @Override
    public void onBindViewHolder(final OffTimeViewHolder offTimeViewHolder, int position) {
        if (this.offTimeItems == null) {
            Logger.logWarn(TAG, "onBindViewHolder null backing list");
            return;
        }

        // The click listener reads boundPosition later to find its item, so the position must be
        // refreshed on every bind.
        offTimeViewHolder.boundPosition = position;
        this.viewHolders.put(position, offTimeViewHolder);

        OffTimeInfo offTimeItem = this.offTimeItems.get(position);
        // RecyclerView sets the holder's view type from getItemViewType at creation, which follows
        // the position layout built in initFromCache.
        int offTimeItemType = offTimeViewHolder.getItemViewType();
        if (offTimeItemType == 0) {
            String headerText = context.getResources().getString(R.string.rewardcreatetypeofftime);
            String replaceText = context.getResources().getString(R.string.rewardcreateselecttypereplace);

            CircleProfile circle = CircleProfile.getEditableInstance(context);
            String userName = circle.getName();
            if (userName == null) {
                Logger.logWarn(TAG, "Name expected, got null");
                userName = "";
            }
            // Replaces the placeholder string resource inside the header text with the profile
            // name; a missing name becomes empty text.
            headerText = headerText.replace(replaceText, userName);
            offTimeViewHolder.headerText.setText(headerText);

        } else if (offTimeItemType == 1) {
            String titleText = context.getResources().getString(R.string.today);
            offTimeViewHolder.rewardLabel.setText(titleText);

        } else if (offTimeItemType == 2) {
            String offTimeName = offTimeItem.getName();
            if (offTimeName == null) {
                offTimeName = "";
            }
            String offTimeSpan = CircleUiUtils.getOffTimeRangeText(offTimeItem, context);

            offTimeViewHolder.nameText.setText(offTimeName);
            offTimeViewHolder.spanText.setText(offTimeSpan);

            // A recycled holder takes its selected state and look from the item it now shows.
            boolean isSelected = CircleProfile.getEditableInstance(context).getOffTimeRewardToday(offTimeItem.getId()) > 0;
            offTimeViewHolder.selected = isSelected;
            // A width animation still running from a previous row would overwrite the width set
            // below, so it is stopped first.
            if (offTimeViewHolder.widthAnimator != null && offTimeViewHolder.widthAnimator.isStarted()) {
                offTimeViewHolder.widthAnimator.cancel();
            }
            ViewGroup.LayoutParams iconParams = offTimeViewHolder.selectedIcon.getLayoutParams();
            // Selected rows show the check icon at 48 dp wide, and unselected rows collapse it to
            // zero width instead of hiding it, which matches the widths animateWidth targets on
            // click.
            iconParams.width = isSelected ? (int) CircleUiUtils.dpToPx(context, 48) : 0;
            offTimeViewHolder.selectedIcon.setLayoutParams(iconParams);
            offTimeViewHolder.nameText.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
            offTimeViewHolder.spanText.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
            offTimeViewHolder.rowView.setBackgroundColor(isSelected ? selectedBackgroundColor : unselectedBackgroundColor);
            if (isSelected) {
                offTimeViewHolder.selectedIcon.setImageResource(R.drawable.rewarddisableofftimechecked);
            }

            // Each bind creates a fresh listener tied to this holder; because the listener reads
            // boundPosition at click time, a recycled holder still acts on its current item.
            OffTimeClickListener ofl = new OffTimeClickListener(offTimeViewHolder);
            offTimeViewHolder.clickListener = ofl;
            offTimeViewHolder.rowView.setOnClickListener(ofl);
        }
    }


    @Override
    public OffTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rowView = null;
        OffTimeViewHolder offTimeViewHolder = null;

        if (viewType == 0){
            // Inflating with a null parent drops the layout attributes of the XML root, so every
            // branch sets explicit RecyclerView layout params.
            rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rewarddisableofftimeheader,null);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            rowView.setLayoutParams(rlp);

        } else if (viewType == 1){
            rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rewardsummary_group,null);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            rowView.setLayoutParams(rlp);

        } else if (viewType == 2){
            rowView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rewardofftimecreate,null);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            rowView.setLayoutParams(rlp);
        }

        if (rowView != null){
            offTimeViewHolder = new OffTimeViewHolder(rowView, viewType);
        }
        else {
            Logger.logWarn(TAG, "onCreateViewHolder view is null viewType=" + viewType);
        }
        // An unknown view type leaves rowView null, so null is returned after the warning is
        // logged.
        return offTimeViewHolder;
    }


    /**
     * Holds the views for one of three row types; only the fields for its own type are looked up,
     * so the others stay null.
     */
    public class OffTimeViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        View rowView;
        TextView spanText;
        ImageView selectedIcon;
        View.OnClickListener clickListener;
        int boundPosition;
        int viewType = 1;
        boolean selected = false;
        ValueAnimator widthAnimator = null;

        TextView headerText;
        TextView rewardLabel;

        public OffTimeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.rowView = itemView;
            this.clickListener = null;
            // -1 marks a holder that has not been bound yet.
            this.boundPosition = -1;
            this.viewType = 1;
            this.selected = false;
            this.widthAnimator = null;

            if (viewType == 0) {
                headerImage = (ImageView)itemView.findViewById(R.id.imgDisableOffTime);
                headerText = (TextView)itemView.findViewById(R.id.txtDisableOffTimeDescription);
            } else if (viewType == 1) {
                rewardLabel = (TextView)itemView.findViewById(R.id.txtRewardLabel);
            } else if (viewType == 2) {
                this.selectedIcon = (ImageView)itemView.findViewById(R.id.imgRewardOffTimeSelected);
                this.nameText = (TextView)itemView.findViewById(R.id.txtRewardOffTimeName);
                this.spanText = (TextView)itemView.findViewById(R.id.txtRewardOffTimeSpan);
            }
        }

        /**
         * Animates the view's width from its current measured width to targetWidthDp, converted
         * with dpToPx, over 300 ms, writing the new width into the view's layout params on each
         * frame.
         */
        private void animateWidth(final View view, int targetWidthDp) {
            final int targetWidth = (int) CircleUiUtils.dpToPx(context, targetWidthDp);
            int originalWidth= view.getLayoutParams().width;
            Logger.logDebug(TAG, "updateWidth: from " + originalWidth +"-> to -> " + targetWidth );
            // Cancelling a running animation first keeps two animators from writing the same width
            // in turn.
            if (this.widthAnimator!=null && this.widthAnimator.isStarted()){
                this.widthAnimator.cancel();
            }
            //Create an animator object with original width and target width, we'll make changes on each update frame of this animator, and change the width of view accordingly
            this.widthAnimator = ValueAnimator.ofInt(view.getMeasuredWidth(), targetWidth);
            this.widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = val;
                    view.setLayoutParams(layoutParams);
                }
            });

            //Set the duration of the animator. The widths math changes over the milliseconds and view is animated accordingly.
            this.widthAnimator.setDuration(300);
            this.widthAnimator.start();

        }

    }

    /**
     * Toggles an off-time row on click and mirrors the selection into the activity's reward map,
     * its sent items and the send button.
     */
    private class OffTimeClickListener implements View.OnClickListener{

        OffTimeViewHolder viewHolder;

        public OffTimeClickListener(OffTimeViewHolder viewHolder) {
            this.viewHolder=viewHolder;
        }

        @Override
        public void onClick(View v) {

            // The position is read from the holder at click time, not captured at bind, so it
            // follows recycling.
            int thisPositionInList = viewHolder.boundPosition;

            Logger.logDebug(TAG, "itemView onClick " + thisPositionInList);

            viewHolder.selected = !viewHolder.selected;

            Logger.logDebug(TAG, "itemView onClick isViewSelected: " + viewHolder.selected );

            OffTimeInfo thisOfftime = offTimeItems.get(thisPositionInList);

            //Assign text and views colors, viz background and select icon image. Animate the select icon width.

            if (viewHolder.selected) {
                viewHolder.nameText.setTextColor(selectedTextColor);
                viewHolder.spanText.setTextColor(selectedTextColor);
                viewHolder.rowView.setBackgroundColor(selectedBackgroundColor);

                viewHolder.animateWidth(viewHolder.selectedIcon,48);
                viewHolder.selectedIcon.setImageResource(R.drawable.rewarddisableofftimechecked);

                int duration = thisOfftime.getDurationMinutes();
                // A selected off time is recorded as a single reward entry covering its full
                // duration in minutes, keyed by off-time id; selecting it again replaces the entry
                // under the same key.
                OffTimeRewardInfo toInfo = new OffTimeRewardInfo(thisOfftime.getId(),duration,0,"0");
                ArrayList<OffTimeRewardInfo> reward = new ArrayList<OffTimeRewardInfo>();
                reward.add(toInfo);

                activity.offTimeRewardsMap.put(thisOfftime.getId(), reward);
                Logger.logDebug(TAG, thisOfftime.toString());

                // Each select adds one and each deselect subtracts one, so the count tracks the
                // rows toggled on in this session.
                selectedCount++;
                // The row's displayed name, not its id, goes into the sent items, and the same
                // text is used to remove it on deselect.
                activity.getSentItems().add(viewHolder.nameText.getText().toString());
            } else {
                viewHolder.nameText.setTextColor(unselectedTextColor);
                viewHolder.spanText.setTextColor(unselectedTextColor);
                viewHolder.rowView.setBackgroundColor(unselectedBackgroundColor);
                viewHolder.animateWidth(viewHolder.selectedIcon,0);
                // The id is boxed so that the map removes the entry by key.
                activity.offTimeRewardsMap.remove(Integer.valueOf(thisOfftime.getId()));
                selectedCount--;
                activity.getSentItems().remove(viewHolder.nameText.getText().toString());
            }

            // Enable the send button only while items are selected.
            if (selectedCount > 0){
                sendButton.setEnabled(true);
                sendButton.setBackgroundResource(R.drawable.ripple_whiteonreward);
            } else {
                sendButton.setEnabled(false);
                sendButton.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
            }

            // Redraw the row
            viewHolder.rowView.invalidate();
        }

    }
}
