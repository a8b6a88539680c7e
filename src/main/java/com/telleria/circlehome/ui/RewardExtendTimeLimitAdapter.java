/*
 * Feeds a RecyclerView with the reward screen's time limits: a header, then a label row plus a
 * hidden picker row for each limit that may still be extended today, then a footer. Tapping a
 * label grows the picker row just below it and collapses any other open one. Turning a picker
 * records minutes in the activity's extensionMinutesMap and recolors the label and the send
 * button. Each label must sit directly above its picker, because click and picker code reach each
 * other by position plus or minus one through the viewHolders map filled while binding.
 * initFromCurrentEditableProfile must run before any binding.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RewardExtendTimeLimitAdapter extends RecyclerView.Adapter<RewardExtendTimeLimitAdapter.TimeLimitViewHolder> {

    private static final String TAG = "com.telleria.circlehome.ui.l";

    /**
     * Set by initFromCurrentEditableProfile; used for resources, formatting and icons while
     * binding.
     */
    private Context context = null;

    // data backing list
    private ArrayList<TimeLimitInfo> items = null;

    /**
     * Supplies the width and height bounds used to measure a picker row before its first expand
     * animation.
     */
    private View containerView = null;
    /**
     * Enabled while any limit holds a positive extension; toggled from the picker listener.
     */
    private Button sendButton;

    /**
     * Filled by the header row's view holder constructor, not by binding; instructionsText
     * receives the personalised instructions when the header is bound.
     */
    private ImageView instructionImage;
    private TextView instructionsText;

    // list of all active view holders
    private HashMap<Integer, TimeLimitViewHolder> viewHolders;
    /**
     * Owner of extensionMinutesMap, the map from limit id to extension minutes that binding, the
     * picker listener and the screen all share.
     */
    private RewardExtendTimeLimitActivity activity;

    /**
     * Only stores the activity; the list stays empty (count 0) until
     * initFromCurrentEditableProfile runs.
     */
    public RewardExtendTimeLimitAdapter(RewardExtendTimeLimitActivity rewardExtendTimeLimitActivity) {
        activity = rewardExtendTimeLimitActivity;
    }

    /**
     * Closes every expanded row other than thisHolder by replaying its own click, so its
     * ExpandClickListener runs the collapse animation and resets the background.
     */
    private void collapseOthers(TimeLimitViewHolder thisHolder) {
        for(Integer i : viewHolders.keySet()){
            TimeLimitViewHolder holder = viewHolders.get(i);
            //animate expanded holders
            if(holder.expanded) {
                if(holder.position != thisHolder.position) {
                    holder.itemView.performClick();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Returns the view type stored on the item at position.
     *
     * @param position position to query
     * @return the item's view type, or 2 if the backing list or the item is null
     */
    @Override
    public int getItemViewType(int position) {
        if(items == null) {
            Logger.logWarn(TAG, "getItemViewType null backing list");
            return 2;
        }
        // Types are 0 category, 1 combination category, 2 picker, 3 total, 4 footer and 5 header,
        // as set by initFromCurrentEditableProfile.
        TimeLimitInfo item = (TimeLimitInfo)items.get(position);
        if(item == null) {
            Logger.logWarn(TAG, "getItemViewType null backing list");
            return 2;
        }
        return item.getViewType();
    }

    /**
     * Rebuilds the backing list from the editable profile and resets the holder map; the view
     * types chosen here drive onCreateViewHolder and onBindViewHolder. Example: two qualifying
     * limits give header, label, picker, label, picker, footer, six items in all.
     */
    public void initFromCurrentEditableProfile(Context context,
                                               View containerView,
                                               Button btnSend) {
        Logger.logDebug(TAG, "initFromCurrentEditableProfile btnSend=" + btnSend);
        TimeLimitInfo tli;
        this.context = context;
        CircleProfile profile =
                CircleProfile.getEditableInstance(
                        context);
        ArrayList<TimeLimitInfo> profileTimeLimitsList = profile.getTimeLimitsList();
        this.items = new ArrayList<TimeLimitInfo>();
        sendButton = btnSend;

        // add header
        tli = new TimeLimitInfo(-1, "header", -1);
        // The header takes index 0, so the first label lands at 1 and its picker at 2.
        tli.setViewType(5);
        this.items.add(tli);

        // Only limits whose day set matches today (weekend or weekdays) are offered.
        String timeLimitDay = profile.isWeekendToday() ? "weekend" : "weekdays";
        if(profileTimeLimitsList != null) {
            for (TimeLimitInfo tlInfo : profileTimeLimitsList) {
                int extensionToday = profile.getTimeLimitRewardToday(tlInfo.getTimeLimitId());
                Logger.logDebug(TAG, "tli: " + tlInfo.getTimeLimitId() + " timeLimitRewardToday: " + extensionToday);
                // A limit is listed only if it has minutes, differs from the default limit, and
                // has not already received a positive reward today.
                if((tlInfo.getTimeLimitMinutesInt() != 0)
                        && (tlInfo.getTimeLimitMinutesInt() != Constants.defaultTimeLimitMinutes)
                        && (extensionToday <= 0)
                        && (tlInfo.getTimeLimitDaysStr().equalsIgnoreCase(timeLimitDay))) {
                    CategoryInfo categoryInfo =
                            CacheMediator.getInstance().getCachedCategory(tlInfo.getTimeLimitId());
                    int parentId = -1;
                    if (categoryInfo != null) {
                        parentId = categoryInfo.getParentCatId();
                    }
                    // The total limit uses id "T" and gets type 3; other limits are type 0 when
                    // their cached category has a non-negative parent id, otherwise 1, which also
                    // covers categories missing from the cache.
                    if(tlInfo.getTimeLimitId().equalsIgnoreCase("T")) {
                        tlInfo.setViewType(3);
                    } else {
                        tlInfo.setViewType(parentId < 0 ? 1 : 0);
                    }
                    this.items.add(tlInfo);
                    String limitId = tlInfo.getTimeLimitId();
                    // Seeds the map with today's recorded reward, which the condition above keeps
                    // at zero or below, so the row binds as unextended.
                    activity.extensionMinutesMap.put(limitId, profile.getTimeLimitRewardToday(limitId));

                    // create associated picker
                    tli = new TimeLimitInfo(tlInfo);
                    // The picker row is built from the label's info, so binding finds the same
                    // limit id and minutes; it must directly follow its label.
                    tli.setViewType(2);
                    this.items.add(tli);
                }
            }
        }

        // add footer
        tli = new TimeLimitInfo();
        // The footer row is inflated fully transparent by onCreateViewHolder.
        tli.setViewType(4);
        this.items.add(tli);

        // Holders from any earlier list are dropped; the map refills as rows bind.
        viewHolders = new HashMap<>();
        this.containerView = containerView;
    }

    /**
     * Registers the holder under its position before filling it, since click and picker listeners
     * look up neighbours in viewHolders by position.
     */
    @Override
    public void onBindViewHolder(TimeLimitViewHolder holder, int position) {
        if(items == null) {
            Logger.logWarn(TAG, "onBindViewHolder null backing list");
            return;
        }
        holder.position = position;
        viewHolders.put(position, holder);
        TimeLimitInfo tli = items.get(position);
        Logger.logDebug(TAG,"onBindViewHolder " + position + " " + tli);

        CategoryInfo categoryInfo;

        // The total limit "T" gets a CategoryInfo built here with id -1; other ids come from the
        // category cache and may be null.
        if("T".equalsIgnoreCase(tli.getTimeLimitId())) {
            categoryInfo = new CategoryInfo(-1, "T");
        } else {
            categoryInfo =
                    CacheMediator
                            .getInstance()
                            .getCachedCategory(String.valueOf(tli.getTimeLimitId()));
        }
        // Formatted from the limit minutes plus any positive extension recorded for this limit.
        Integer recordedExtension = activity.extensionMinutesMap.get(tli.getTimeLimitId());
        // Picker rows share the label's limit id, so both resolve the same extension. Example: a
        // 60-minute limit with 30 recorded formats 90 minutes; a recorded 0 or -5 formats 60.
        int shownExtension = (recordedExtension != null && recordedExtension > 0) ? recordedExtension : 0;
        String formattedTime = CircleUiUtils.formatItemTimeString(tli.getTimeLimitMinutesInt() + shownExtension, context);
        int viewType = getItemViewType(position);
        if (viewType ==  1) {
            holder.categoryNameText.setText(categoryInfo != null ? categoryInfo.getName() : tli.getTimeLimitId());
            holder.categoryTimeText.setText(formattedTime);
            holder.clickListener = new ExpandClickListener(holder);
            holder.itemView.setOnClickListener(holder.clickListener);
        } else if (viewType == 0) {
            // Type 0 was assigned only when the cache held a category for this id.
            holder.categoryNameText.setText(categoryInfo.getName());
            holder.categoryTimeText.setText(formattedTime);
            Drawable drawable = PlatformIconMap.getPlatformIcon(context.getApplicationContext(), categoryInfo.getId());
            holder.platformIcon.setImageDrawable(drawable);
            holder.platformIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.clickListener = new ExpandClickListener(holder);
            holder.itemView.setOnClickListener(holder.clickListener);
        } else if (viewType == 3) {
            CircleProfile profile = CircleProfile.getEditableInstance(context);
            holder.categoryNameText.setText(context.getString(R.string.total));
            holder.categoryTimeText.setText(formattedTime);
            // The total row's icon is tinted with the profile's age category color.
            int color = CircleProfile.getEditableInstance(context).getColorForAgeCategory(context);
            holder.platformIcon.setImageResource(R.drawable.ic_timelimits);
            holder.platformIcon.setColorFilter(color);
            holder.clickListener = new ExpandClickListener(holder);
            holder.itemView.setOnClickListener(holder.clickListener);
        } else if (viewType == 2) {

            // highest picker index allowed for this limit
            final int maxValue = CircleUiUtils.getMaxPossibleExtensionIndex(items.get(position).getTimeLimitMinutesInt());
            Logger.logDebug(TAG, items.get(position).toString() + ", maxValue: + " + maxValue + ", minutes: " + items.get(position).getTimeLimitMinutesInt());
            holder.picker.setMinValue(0);
            // Displayed values are cleared before the range changes, so the label array left from
            // an earlier range is not read against the new maximum; labels are set again below.
            holder.picker.setDisplayedValues(null);
            holder.picker.setMaxValue(maxValue);
            // A rebound picker row starts collapsed at the value recorded for its limit.
            holder.itemView.getLayoutParams().height = 1;
            // Finds the picker index whose minutes equal the shown extension, keeping the last
            // match and falling back to 0 when none match, so a row with no extension opens at
            // index 0.
            int recordedIndex = 0;
            for (int i = 0; i <= maxValue; i++) {
                if (Constants.timeLimitMinutes[i] == shownExtension) {
                    recordedIndex = i;
                }
            }
            holder.picker.setValue(recordedIndex);

            // use only the max value indicated...
            final ArrayList<String> itemsArrayList = new ArrayList<>(
                    Arrays.asList(
                            Arrays.copyOfRange(
                                    Constants.rewardLabelsShort,
                                    0,
                                    maxValue + 1
                            )
                    )
            );
            // This local array shadows the items field for the rest of the block.
            final String[] items = new String[itemsArrayList.size()];
            itemsArrayList.toArray(items);
            holder.picker.setDisplayedValues(items);

            holder.picker.setWrapSelectorWheel(true);
        } else 	if (viewType == 5) { // header
            // Replaces the user placeholder in the instructions with the profile name, or with
            // nothing when the name is null.
            String msgText = context.getResources().getString(R.string.rewardcreatetypetimelimitinstructions);
            String textReplace = context.getResources().getString(R.string.textreplace_user);
            CircleProfile profile = CircleProfile.getEditableInstance(context);

            String replaceVal;
            replaceVal = profile.getName();
            if (replaceVal == null) {
                Logger.logWarn(TAG, "Name expected, got null");
                replaceVal = "";
            }
            String msgText2 = msgText.replace(textReplace, replaceVal);
            // instructionsText belongs to the header holder that onCreateViewHolder built.
            instructionsText.setText(msgText2);
        }

        // Label rows are reset on every rebind, because a recycled holder may still be expanded or
        // animating from its previous position.
        if (viewType == 3 || viewType == 1 || viewType == 0) {
            Logger.logDebug(TAG, "hide final position:" + position + "lastIdx: " + (this.items.size() - 1));
            // A rebound label row starts collapsed, colored by its recorded extension.
            holder.expanded = false;
            if (holder.expandAnimator != null) {
                holder.expandAnimator.cancel();
                holder.expandAnimator = null;
            }
            holder.itemView.setBackgroundResource(R.drawable.ripple_grayonwhite);
            holder.categoryTimeText.setTextColor(context.getResources().getColor(shownExtension > 0 ? R.color.rewardsgreen : R.color.black));
        }

    }

    /**
     * Inflates by view type: labels, total and footer share one layout, and the picker starts one
     * pixel high so it stays hidden until expanded. An unknown type yields a null holder after a
     * warning.
     */
    @Override
    public TimeLimitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;
        if(viewType == 1 || viewType == 0) { // combination category limit - simple label
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rewardtimelimit, null);
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                    );
            itemView.setLayoutParams(lp);
        } else if(viewType == 3) { // total limit - simple label
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rewardtimelimit, null);
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                    );
            itemView.setLayoutParams(lp);
        } else if(viewType == 4) { // footer
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rewardtimelimit, null);
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                    );
            itemView.setLayoutParams(lp);
            // The footer keeps its layout height but is invisible.
            itemView.setAlpha(0);
        } else if(viewType == 2) { // expandable number picker
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_timelimitpicker, null);
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            1
                    );
            itemView.setLayoutParams(lp);
        }
        else if(viewType == 5) { // header
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_rewardextendtimelimitheader, null);
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                    );
            itemView.setLayoutParams(lp);
        }

        TimeLimitViewHolder holder = null;

        if(itemView != null) {
            holder = new TimeLimitViewHolder(itemView, viewType);
            itemView.setBackgroundResource(R.drawable.ripple_grayonwhite);
        } else {
            Logger
                    .logWarn(
                            TAG,
                            "onCreateViewHolder view is null viewType=" + viewType);
        }

        return holder;
    }


    /**
     * Holds the views for any row type; only the fields for its own type are looked up, and the
     * rest stay null. expanded, animStartHeight and expandAnimator live on label rows, while the
     * picker row is the one whose height they animate.
     */
    public class TimeLimitViewHolder extends RecyclerView.ViewHolder {

        // common
        View itemView;

        TextView categoryNameText;
        TextView categoryTimeText;
        ImageView platformIcon;
        ImageView bottomDivider;

        View.OnClickListener clickListener;

        // position of view holder in list
        int position;

        // picker row
        NumberPicker picker;

        /**
         * Measured height of the picker row below; 1 means not measured yet, and any value up to 2
         * triggers a measure on click.
         */
        int animStartHeight;
        boolean expanded;
        ValueAnimator expandAnimator;

        public TimeLimitViewHolder(View view, int viewType) {
            super(view);
            itemView = view;
            clickListener = null;
            position = -1;

            animStartHeight = 1;
            expanded = false;
            expandAnimator = null;

            // The header holder writes the adapter's instruction view fields rather than its own.
            if(viewType == 5) { // header
                instructionImage = (ImageView)itemView.findViewById(R.id.imgExtendTimeLimit);
                instructionsText = (TextView)itemView.findViewById(R.id.txtExtendTimeLimitInstructions);


            } else if(viewType == 1) { // combination category time limit
                picker = null;
                categoryNameText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryName);
                categoryTimeText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryTime);
                platformIcon = (ImageView)itemView.findViewById(R.id.imgRewardTimeLimitsPlatform);
                // Combination rows hide the icon but keep its space.
                platformIcon.setVisibility(View.INVISIBLE);
                bottomDivider = (ImageView)itemView.findViewById(R.id.imgRewardBottomDivider);
            } else if(viewType == 0) { // category time limit
                picker = null;
                categoryNameText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryName);
                categoryTimeText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryTime);
                platformIcon = (ImageView)itemView.findViewById(R.id.imgRewardTimeLimitsPlatform);
                bottomDivider = (ImageView)itemView.findViewById(R.id.imgRewardBottomDivider);
            } else if(viewType == 3) { // total limit
                picker = null;
                categoryNameText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryName);
                categoryTimeText = (TextView)itemView.findViewById(R.id.txtRewardTimeLimitCategoryTime);
                platformIcon = (ImageView)itemView.findViewById(R.id.imgRewardTimeLimitsPlatform);
                platformIcon.setVisibility(View.VISIBLE);
                bottomDivider = (ImageView)itemView.findViewById(R.id.imgRewardBottomDivider);
            } else if(viewType == 2) { // expandable timelimit picker
                categoryNameText = null;
                categoryTimeText = null;
                platformIcon = null;
                picker = (NumberPicker)itemView.findViewById(R.id.npTimeLimit);
                picker.setMinValue(0);
                // Initial range and labels; onBindViewHolder replaces them with the limit's own
                // range and short labels.
                picker.setMaxValue(48);
                picker.setDisplayedValues(Constants.timeLimitLabels);
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // position here is this picker holder's bound position, so the label it
                        // edits is the row just above.
                        int pickerIndex = position - 1;
                        TimeLimitViewHolder holder = viewHolders.get(pickerIndex);
                        // Changes are dropped unless the label above is expanded, so the map only
                        // moves while the user has the picker open.
                        if(!holder.expanded) {
                            Logger.logWarn(TAG, "onValueChange called while collapsed, ignoring");
                            return;
                        }

                        // The picker index picks a minute count from the shared table; a 60-minute
                        // limit given a 15-minute entry shows the formatted time for 75.
                        int extension = Constants.timeLimitMinutes[newVal];
                        Logger.logDebug(TAG, "onValueChange extension=" + extension);
                        // change category time label
                        TimeLimitInfo tli = items.get(pickerIndex);

                        Logger.logDebug(TAG, "Number picker extension: " + extension);
                        // Stored under the limit id, which onBindViewHolder uses to restore the
                        // label and picker after recycling.
                        activity.extensionMinutesMap.put(tli.getTimeLimitId(), extension);

                        String formattedLabel = CircleUiUtils.formatItemTimeString(tli.getTimeLimitMinutesInt() + extension, context);

                        // The send button is enabled while any limit in the map holds a positive
                        // extension; the label is green while its own extension is positive.
                        boolean anyExtension = false;
                        // Scans every limit, not just this one, so clearing one picker leaves the
                        // button enabled while another still holds minutes.
                        for (Integer minutes : activity.extensionMinutesMap.values()) {
                            if (minutes != null && minutes > 0) {
                                anyExtension = true;
                            }
                        }
                        holder.categoryTimeText.setTextColor(context.getResources().getColor(extension > 0 ? R.color.rewardsgreen : R.color.black));
                        if (anyExtension) {
                            sendButton.setEnabled(true);
                            sendButton.setBackgroundResource(R.drawable.ripple_whiteonreward);
                        } else {
                            sendButton.setEnabled(false);
                            sendButton.setBackgroundColor(context.getResources().getColor(R.color.lightgray));
                        }
                        holder.categoryTimeText.setText(formattedLabel);
                    }
                });

                // keep focus off the picker's children
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }
    } // end view holder


    /**
     * Toggles the picker row after the tapped label: it grows from 1 pixel to its measured height
     * or shrinks back, fading along the way.
     */
    private class ExpandClickListener implements View.OnClickListener {

        TimeLimitViewHolder holder = null;

        public ExpandClickListener(TimeLimitViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

            int position = holder.position;
            Logger.logDebug(TAG, "itemView onClick " + position);

            Logger.logDebug(TAG, "itemView onClick collapsing all expanded views");
            // Other expanded labels are collapsed first by replaying their clicks, which leaves
            // this row's own expanded flag untouched.
            RewardExtendTimeLimitAdapter.this.collapseOthers(holder);

            // The picker must be at the next position and currently bound; the next index exists
            // for every label because a picker and then the footer follow it.
            final TimeLimitViewHolder nextHolder = RewardExtendTimeLimitAdapter.this.viewHolders.get(position + 1);
            TimeLimitInfo nextItem = RewardExtendTimeLimitAdapter.this.items.get(position + 1);
            Logger.logDebug(TAG, "itemView onClick holder" + nextHolder + " tli " + nextItem);
            if (nextItem != null &&
                    nextItem.getViewType() == 2 &&
                    nextHolder != null) {

                // measure start height of target view
                if(holder.animStartHeight <= 2) {
                    // Measured once, with the container's size as upper bounds, and the result is
                    // cached on this label's holder for later toggles.
                    int ww = View.MeasureSpec.makeMeasureSpec(containerView.getWidth(), View.MeasureSpec.AT_MOST);
                    int hh = View.MeasureSpec.makeMeasureSpec(containerView.getHeight(), View.MeasureSpec.AT_MOST);
                    nextHolder.itemView.measure(ww, hh);
                    holder.animStartHeight = nextHolder.itemView.getMeasuredHeight();
                }
                Logger.logDebug(TAG, "itemView onClick holder.animStartHeight=" + holder.animStartHeight);

                // A running animation is cancelled so two animators never drive the same row; the
                // new one starts from the fixed end points, not from the current height.
                if(holder.expandAnimator != null) {
                    Logger.logDebug(TAG, "itemView onClick canceling previous animation");
                    holder.expandAnimator.cancel();
                }
                // Expanding animates from the collapsed 1 pixel to the measured height; collapsing
                // reverses that.
                if (!holder.expanded) {
                    Logger.logDebug(TAG, "itemView onClick expanding");
                    holder.expanded = true;
                    holder.itemView.setBackgroundResource(R.drawable.ripple_whiteonlightgray);
                    holder.expandAnimator = ValueAnimator.ofInt(1, holder.animStartHeight);
                } else {
                    Logger.logDebug(TAG, "itemView onClick collapsing");
                    holder.expanded = false;
                    holder.itemView.setBackgroundResource(R.drawable.ripple_grayonwhite);
                    holder.expandAnimator = ValueAnimator.ofInt(holder.animStartHeight, 1);
                }
                holder.expandAnimator.setDuration(240);
                holder.expandAnimator.setInterpolator(new LinearInterpolator());
                holder.expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final Integer animatedValue = (Integer) animation.getAnimatedValue();
                        Logger.logDebug(TAG,"onAnimationUpdate " + animatedValue);
                        nextHolder.itemView.getLayoutParams().height = animatedValue;
                        // Alpha is the progress toward the visible state raised to the fourth
                        // power: halfway through an expand gives 0.5^4 = 0.0625, so the picker
                        // fades in late and, with the fraction flipped when collapsing, fades out
                        // early.
                        float animatedFraction = animation.getAnimatedFraction();
                        if(!holder.expanded) {
                            animatedFraction = 1 - animatedFraction;
                        }
                        float alpha = animatedFraction;
                        alpha *= alpha;
                        alpha *= alpha;
                        nextHolder.itemView.setAlpha(alpha);
                        nextHolder.itemView.requestLayout();
                    }
                });
                holder.expandAnimator.start();
            }
        }
    }

}
