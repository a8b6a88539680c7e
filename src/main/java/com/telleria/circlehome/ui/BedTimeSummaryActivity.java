/*
 * Shows and edits two bedtime schedules, weekday and weekend, for the profile being edited.
 * onCreate stores copies of both BedTimeInfo objects in CacheMediator as a snapshot, binds the
 * views, installs the switch and tap listeners, and draws both sections in their disabled form.
 * onResume then reloads both schedules from CircleProfile and redraws them from their real state.
 * The switches edit the held schedule objects and toggle between enabled and disabled layouts;
 * taps open BedTimeDetailsActivity. Saving first checks whether an off-time reward earned today is
 * affected, and may ask for confirmation (request 54). Going back with unsaved edits asks whether
 * to save (request 55); otherwise the cached snapshot is written back into the profile.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import androidx.core.content.ContextCompat;

/**
 * 
 * The primary UI for listing bedtimes
 *
 */
public class BedTimeSummaryActivity extends ToolbarBaseActivity {
	/**
	 * Log tag passed to every Logger call in this activity.
	 */
	private static final String TAG = BedTimeSummaryActivity.class.getName();
	private TextView mWeekdayBedTimeLabel;
	private TextView mWeekendBedTimeLabel;
	private TextView mWeekdayAwakeTimeLabel;
	private TextView mWeekendAwakeTimeLabel;
	private TextView mWeekdayBedTimeValue;
	private TextView mWeekdayAwakeTimeValue;
	private TextView mWeekendBedTimeValue;
	private TextView mWeekendAwakeTimeValue;
	private TextView mWeekdayDisabledTimeText;
	private TextView mWeekendDisabledTimeText;
	private TextView mWeekdayEnableLabel;
	private TextView mWeekendEnableLabel;
	private TextView mWeekdayMonLabel;
	private TextView mWeekdayTueLabel;
	private TextView mWeekdayWedLabel;
	private TextView mWeekdayThuLabel;
	private TextView mWeekdayFriLabel;
	private TextView mWeekdaySatLabel;
	private TextView mWeekdaySunLabel;
	private TextView mWeekdayMonBg;
	private TextView mWeekdayTueBg;
	private TextView mWeekdayWedBg;
	private TextView mWeekdayThuBg;
	private TextView mWeekdayFriBg;
	private TextView mWeekdaySatBg;
	private TextView mWeekdaySunBg;
	private TextView mWeekdayDisabledMon;
	private TextView mWeekdayDisabledTue;
	private TextView mWeekdayDisabledWed;
	private TextView mWeekdayDisabledThu;
	private TextView mWeekdayDisabledFri;
	private TextView mWeekdayDisabledSat;
	private TextView mWeekdayDisabledSunLabel;
	private TextView mWeekendMonLabel;
	private TextView mWeekendTueLabel;
	private TextView mWeekendWedLabel;
	private TextView mWeekendThuLabel;
	private TextView mWeekendFriLabel;
	private TextView mWeekendSatLabel;
	private TextView mWeekendSunLabel;
	private TextView mWeekendMonBg;
	private TextView mWeekendTueBg;
	private TextView mWeekendWedBg;
	private TextView mWeekendThuBg;
	private TextView mWeekendFriBg;
	private TextView mWeekendSatBg;
	private TextView mWeekendSunBg;
	private TextView mWeekendDisabledMon;
	private TextView mWeekendDisabledTue;
	private TextView mWeekendDisabledWed;
	private TextView mWeekendDisabledThu;
	private TextView mWeekendDisabledFri;
	private TextView mWeekendDisabledSat;
	private TextView mWeekendDisabledSun;
	private LinearLayout mWeekdayDaysContainer;
	private LinearLayout mWeekdayTimesContainer;
	private LinearLayout mWeekdayDisabledContainer;
	private LinearLayout mWeekendDaysContainer;
	private LinearLayout mWeekendTimesContainer;
	private LinearLayout mWeekendDisabledContainer;
	private ImageView mWeekdayPanelImage;
	private ImageView mWeekdayPanelSwitchImage;
	private ImageView mWeekendPanelImage;
	private ImageView mWeekendPanelSwitchImage;
	private TextView mWeekdayLabel;
	private TextView mWeekendLabel;
	private TextView mAwakeNoticeText;
	private ImageView mSeparator1;
	private ImageView mSeparator2;
	private ImageView mSeparator3;
	
	/**
	 * The switch listeners are kept in fields so the refresh methods can detach them while setting
	 * the checked state from code, then attach them again.
	 */
	private SwitchCompat mWeekdaySwitch;
	private SwitchCompat mWeekendSwitch;
	private OnCheckedChangeListener mWeekdaySwitchListener;
	private OnCheckedChangeListener mWeekendSwitchListener;
	private OnClickListener mWeekdayDetailsClickListener;
	private OnClickListener mWeekendDetailsClickListener;
	
	/**
	 * True when the cache holds at least one profile and the add-profile extra was not set. When
	 * true, saving closes this screen; when false, saving goes on to AssignDevicesActivity and
	 * going back never asks about unsaved edits.
	 */
	private boolean mHasExistingProfile;
	
	private LinearLayout mEmptyContainer;
	private LinearLayout mWeekendSwitchContainer;
	private Button mAddWeekendButton;
	
	/**
	 * Working schedules read from the profile in onCreate and again on each onResume. The switch
	 * listeners change them, and save copies them into the profile.
	 */
	private BedTimeInfo mBedTimeInfoWeekday;
	private BedTimeInfo mBedTimeInfoWeekend;
	
	/**
	 * Bedtime accent colour, set in onCreate. It is static so the static applyDayLabelStyles can
	 * read it, and it is also passed to the confirmation screen.
	 */
	private static int accentColor;
	
	/**
	 * Id of the bedtime whose reward today would be lost by the edit, or -1 for none. Set by
	 * findAffectedRewardId and used when the rewards-affected confirmation returns OK.
	 */
	private int mAffectedRewardId;
	
	/**
	 * Uses INVISIBLE rather than GONE, so the empty view keeps its space in the layout when
	 * hidden.
	 */
	protected void setEmptyViewVisible(boolean isVisible) {
	    Logger.logDebug(TAG, "setEmptyView "+isVisible);
	    mEmptyContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Needs mBedTimeInfoWeekday to be loaded. Shows the times and styles each day circle from the
	 * schedule's applicable days.
	 */
	private void showWeekdayEnabledLayout() {
        Context ctx = this.getApplicationContext();
        mWeekdayBedTimeValue.setVisibility(View.VISIBLE);
        mWeekdayAwakeTimeValue.setVisibility(View.VISIBLE);
        mWeekdayBedTimeLabel.setVisibility(View.VISIBLE);
        mWeekdayAwakeTimeLabel.setVisibility(View.VISIBLE);
        mWeekdayTimesContainer.setVisibility(LinearLayout.VISIBLE);
        // One slot per day of the week, filled in by getApplicableDays and matched by index
        // against the label and circle arrays below.
        boolean[] daysEnabled = new boolean[7];
        mBedTimeInfoWeekday.getApplicableDays(daysEnabled);
        TextView[] txtDaysOfWeek = new TextView[] {mWeekdaySunLabel,
                mWeekdayMonLabel, mWeekdayTueLabel, mWeekdayWedLabel, mWeekdayThuLabel, mWeekdayFriLabel,
                mWeekdaySatLabel};
        TextView[] txtDaysCircles = new TextView[] {mWeekdaySunBg,
                mWeekdayMonBg, mWeekdayTueBg, mWeekdayWedBg, mWeekdayThuBg, mWeekdayFriBg,
                mWeekdaySatBg};
        applyDayLabelStyles(ctx, txtDaysOfWeek, txtDaysCircles, daysEnabled);
        // In the enabled form, tapping the days or the times opens the weekday details. The
        // disabled summary's listener is removed, so the hidden container cannot react to taps.
        mWeekdayDaysContainer.setOnClickListener(mWeekdayDetailsClickListener);
        mWeekdayTimesContainer.setOnClickListener(mWeekdayDetailsClickListener);
        mWeekdayDisabledContainer.setOnClickListener(null);
        mWeekdayPanelImage.setVisibility(View.VISIBLE);
        // hide the switch
        mWeekdayPanelSwitchImage.setVisibility(View.INVISIBLE);
        // show the separator
        mSeparator1.setVisibility(View.VISIBLE);
        
        // The status text reads "enabled" here; the disabled layout sets it back to "enable".
        mWeekdayEnableLabel.setText(R.string.enabled);
        // hide the old disabled tap for details container
        mWeekdayDisabledContainer.setVisibility(View.INVISIBLE);
	}
	
	/*
	 * Renders the enabled weekend layout without the weekend label, notices and separators.
	 */
	private void resetWeekendEnabledLayout() {
	    showWeekendEnabledLayout(false);
	}
	
	/**
	 * With doWork true, this also shows the weekend label, the awake notice, all three separators
	 * and the weekend switch container. Refresh passes true when the weekend schedule is enabled
	 * and has applicable days, and the add-weekend button passes true as well. In every case the
	 * add-weekend button is hidden and the weekday label is shown.
	 */
	private void showWeekendEnabledLayout(boolean doWork) {
        Context ctx = this.getApplicationContext();
        mWeekendBedTimeValue.setVisibility(View.VISIBLE);
        mWeekendAwakeTimeValue.setVisibility(View.VISIBLE);
        mWeekendBedTimeLabel.setVisibility(View.VISIBLE);
        mWeekendAwakeTimeLabel.setVisibility(View.VISIBLE);
        mWeekendTimesContainer.setVisibility(LinearLayout.VISIBLE);
        boolean[] daysEnabled = new boolean[7];
        // Fills the seven day slots from the weekend schedule, in the same order as the arrays
        // below.
        mBedTimeInfoWeekend.getApplicableDays(daysEnabled);
        
        TextView[] txtDaysOfWeek = new TextView[] {mWeekendSunLabel,
                mWeekendMonLabel, mWeekendTueLabel, mWeekendWedLabel, mWeekendThuLabel, mWeekendFriLabel,
                mWeekendSatLabel};
        TextView[] txtDaysCircles = new TextView[] {mWeekendSunBg,
        		mWeekendMonBg, mWeekendTueBg, mWeekendWedBg, mWeekendThuBg, mWeekendFriBg,
                mWeekendSatBg};
        applyDayLabelStyles(ctx, txtDaysOfWeek, txtDaysCircles, daysEnabled);
        
        // Tapping the weekend days or times opens the weekend details; the disabled summary
        // container stops responding to taps.
        mWeekendDaysContainer.setOnClickListener(mWeekendDetailsClickListener);
        mWeekendTimesContainer.setOnClickListener(mWeekendDetailsClickListener);
        mWeekendDisabledContainer.setOnClickListener(null);
        
        mWeekendPanelImage.setVisibility(View.VISIBLE);
        // hide the switch
        mWeekendPanelSwitchImage.setVisibility(View.INVISIBLE);
        
        if(doWork) {
            // show the "weekend" label and notices and separators
            mWeekendLabel.setVisibility(View.VISIBLE);
            mAwakeNoticeText.setVisibility(View.VISIBLE);
            mSeparator1.setVisibility(View.VISIBLE);
            mSeparator2.setVisibility(View.VISIBLE);
            mSeparator3.setVisibility(View.VISIBLE);
            // show add weekend enabled container
            mWeekendSwitchContainer.setVisibility(View.VISIBLE);
        }
        // set button visiblity to false in all cases
        mAddWeekendButton.setVisibility(View.INVISIBLE);
        
        // show the "weekday" label
        mWeekdayLabel.setVisibility(View.VISIBLE);
        mWeekendEnableLabel.setText(R.string.enabled);
        // hide the old disabled tap for details container
        mWeekendDisabledContainer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes the cached snapshots back into the profile, then caches fresh copies of them. This
	 * way later edits to the profile's objects cannot change the snapshot. It is used to undo
	 * edits when the user turns down the rewards-affected confirmation.
	 */
	private void saveWeekendDefaults() {
		CacheMediator cache = CacheMediator.getInstance();
		// save underlying prefs
		CircleProfile profile = CircleProfile.getEditableInstance(this);
		profile.setBedTimeInfoWeekday(cache.getCachedBedTimeInfoWeekday());
		profile.setBedTimeInfoWeekend(cache.getCachedBedTimeInfoWeekend());
		cache.setCachedBedTimeInfoWeekday(new BedTimeInfo(profile.getBedTimeInfoWeekday()));
		cache.setCachedBedTimeInfoWeekend(new BedTimeInfo(profile.getBedTimeInfoWeekend()));
	}
	
	/**
	 * Looks up today's off-time reward under the profile's weekday bedtime id first. Only if that
	 * reward is not above zero does it check the weekend id. A reward counts as affected when its
	 * schedule does not occur today or has been disabled. Example: weekday id 3 has a reward of 20
	 * and the weekday schedule is now disabled, so the result is 3. If the weekday reward is 0,
	 * the weekend id 4 has 15, and the weekend occurs today and is enabled, the result is -1. The
	 * result is also stored in mAffectedRewardId.
	 */
	private int findAffectedRewardId() {
        mAffectedRewardId = -1;
        CircleProfile profile = CircleProfile.getEditableInstance(this);
        BedTimeInfo mBedTimeCached = profile.getBedTimeInfoWeekday();
        int cachedBedTimeId = mBedTimeCached.getId();
        BedTimeInfo mBedTimeCachedWeekend = profile.getBedTimeInfoWeekend();
        int cachedWeekendBedTimeId = mBedTimeCachedWeekend.getId();
        long cachedBedTimeReward = profile.getOffTimeRewardToday(cachedBedTimeId);
        if(cachedBedTimeReward > 0) {
            // occursToday and isEnabled are read from the working copy, which holds the user's
            // edits, while the id and reward come from the profile.
            if(mBedTimeInfoWeekday.occursToday()) {
                if(mBedTimeInfoWeekday.isEnabled()) { // the bedtime is still enabled
                    mAffectedRewardId = -1;
                }
                else {
                    mAffectedRewardId = cachedBedTimeId;
                }
            }
            else {
                mAffectedRewardId = cachedBedTimeId;
            }
        }
        else {
            cachedBedTimeReward = profile.getOffTimeRewardToday(cachedWeekendBedTimeId);
            if(cachedBedTimeReward > 0) {
                if(mBedTimeInfoWeekend.occursToday()) {
                    if(mBedTimeInfoWeekend.isEnabled()) { // the bedtime is still enabled
                        mAffectedRewardId = -1;
                    }
                    else {
                        mAffectedRewardId = cachedWeekendBedTimeId;
                    }
                }
                else {
                    mAffectedRewardId = cachedWeekendBedTimeId;
                }
            }
        }
        Logger.logDebug(TAG, "getAffectedBedTimeRewardId retval: "+mAffectedRewardId);
        return mAffectedRewardId;
	}
	
	/**
	 * For an existing profile, the edit is saved directly when no reward is affected. Otherwise
	 * the rewards-affected confirmation opens, and onActivityResult finishes the save under
	 * request 54. A new profile goes on to device assignment instead, and nothing is copied into
	 * the profile here.
	 */
	private void onSaveClicked() {
        CircleProfile profile = CircleProfile.getEditableInstance(this);
        if(mHasExistingProfile) {
            int affectedRewardId = findAffectedRewardId();
            if(affectedRewardId == -1) { // no rewards are affected
                // finish only asks for the activity to close, so the lines after it in this call
                // still run and save the schedules.
                finish();
                // Copies are stored, so later changes to the working objects do not reach the
                // profile through shared references.
                profile.setBedTimeInfoWeekday(new BedTimeInfo(mBedTimeInfoWeekday));
                profile.setBedTimeInfoWeekend(new BedTimeInfo(mBedTimeInfoWeekend));
                Logger.logDebug(TAG, "BedtimeSummary Activity ids: "+mBedTimeInfoWeekday+" "+mBedTimeInfoWeekend);
                profile.setBedTimeDirtyFlag(true);
                AppEventProxy.logEvent(AppEventProxy.EventType.SET_BEDTIME);
            }
            else {
                Intent intent = new Intent();
                intent.setClass(this, ConfirmRewardsAffectedActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSAFFECTEDCOUNT", 1);
                intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", accentColor);
                // Request code 54 is handled in onActivityResult as the rewards-affected answer.
                // The count extra is always 1, because at most one reward id is found.
                startActivityForResult(intent, 54);
            }
        }
        else {
            Intent intent = new Intent();
            intent.setClass(this, AssignDevicesActivity.class);
            startActivity(intent);
        }
	}
	
	/**
	 * Hides the weekday times and day circles, removes their tap handlers, and shows the switch
	 * panel image. The weekday label is shown only while the weekend schedule has any applicable
	 * day.
	 */
	private void showWeekdayDisabledLayout() {
        mWeekdayBedTimeValue.setVisibility(View.INVISIBLE);
        mWeekdayAwakeTimeValue.setVisibility(View.INVISIBLE);
        mWeekdayBedTimeLabel.setVisibility(View.INVISIBLE);
        mWeekdayAwakeTimeLabel.setVisibility(View.INVISIBLE);
        mWeekdayTimesContainer.setVisibility(LinearLayout.GONE);
        mWeekdayMonBg.setVisibility(View.INVISIBLE);
        mWeekdayMonLabel.setVisibility(View.INVISIBLE);
        mWeekdayTueBg.setVisibility(View.INVISIBLE);
        mWeekdayTueLabel.setVisibility(View.INVISIBLE);
        mWeekdayWedBg.setVisibility(View.INVISIBLE);
        mWeekdayWedLabel.setVisibility(View.INVISIBLE);
        mWeekdayThuBg.setVisibility(View.INVISIBLE);
        mWeekdayThuLabel.setVisibility(View.INVISIBLE);
        mWeekdayFriBg.setVisibility(View.INVISIBLE);
        mWeekdayFriLabel.setVisibility(View.INVISIBLE);
        mWeekdaySatLabel.setVisibility(View.INVISIBLE);
        mWeekdaySatBg.setVisibility(View.INVISIBLE);
        mWeekdaySunLabel.setVisibility(View.INVISIBLE);
        mWeekdaySunBg.setVisibility(View.INVISIBLE);

        mWeekdayDaysContainer.setOnClickListener(null);
        mWeekdayTimesContainer.setOnClickListener(null);
        
        mWeekdayPanelImage.setVisibility(View.INVISIBLE);
        // show the switch
        mWeekdayPanelSwitchImage.setVisibility(View.VISIBLE);
        
        // show the "weekday" label
        if(mBedTimeInfoWeekend.getApplicableDayCount() > 0) {
            mWeekdayLabel.setVisibility(View.VISIBLE);
        }
        else {
            mWeekdayLabel.setVisibility(View.INVISIBLE);
        }
        // hide the add weekend button if it is showing
        if(mAddWeekendButton.getVisibility() == View.VISIBLE) {
        	mAddWeekendButton.setVisibility(View.INVISIBLE);
        }
        
        // Turns the status text back to "enable", the counterpart of "enabled" in the enabled
        // layout.
        mWeekdayEnableLabel.setText(R.string.enable);
        
        // show disabled tap for details only if both schedules have applicable days
        if(mBedTimeInfoWeekday.getApplicableDayCount() > 0 && mBedTimeInfoWeekend.getApplicableDayCount() > 0) {
            mWeekdayDisabledContainer.setVisibility(View.VISIBLE);
            TextView[] txtDaysOfWeek = new TextView[] {mWeekdayDisabledSunLabel,
                    mWeekdayDisabledMon, mWeekdayDisabledTue, mWeekdayDisabledWed, mWeekdayDisabledThu, mWeekdayDisabledFri,
                    mWeekdayDisabledSat};
            boolean[] daysEnabled = new boolean[7];
            mBedTimeInfoWeekday.getApplicableDays(daysEnabled);
            // Colours the disabled weekday day labels by applicability, using the accent colour.
            CircleUiUtils.applyTextColorsByState(getApplicationContext(), txtDaysOfWeek, daysEnabled, false, accentColor);
    
            // remove/hide the new summary view
            setEmptyViewVisible(false);
            // While the disabled summary is visible, tapping it still opens the weekday details.
            mWeekdayDisabledContainer.setOnClickListener(mWeekdayDetailsClickListener);
        }
        else {
            // hide the old disabled tap for details container
            mWeekdayDisabledContainer.setVisibility(View.INVISIBLE);
            // show the new summary view
            setEmptyViewVisible(true);
        }
	}
	
	/**
	 * The non-collapsed variant: the weekend section stays in place and shows its disabled day
	 * summary.
	 */
	private void showWeekendDisabledLayout() {
	    setWeekendDisabledLayout(false);
	}
	/*
	 * With doWork set, the weekend section is collapsed and the add weekend button is offered
	 * instead; otherwise the disabled weekend days are shown.
	 */
	private void setWeekendDisabledLayout(boolean doWork) {
        mWeekendBedTimeValue.setVisibility(View.INVISIBLE);
        mWeekendAwakeTimeValue.setVisibility(View.INVISIBLE);
        mWeekendBedTimeLabel.setVisibility(View.INVISIBLE);
        mWeekendAwakeTimeLabel.setVisibility(View.INVISIBLE);
        mWeekendTimesContainer.setVisibility(LinearLayout.GONE);
        mWeekendMonLabel.setVisibility(View.INVISIBLE);
        mWeekendMonBg.setVisibility(View.INVISIBLE);
        mWeekendTueLabel.setVisibility(View.INVISIBLE);
        mWeekendTueBg.setVisibility(View.INVISIBLE);
        mWeekendWedLabel.setVisibility(View.INVISIBLE);
        mWeekendWedBg.setVisibility(View.INVISIBLE);
        mWeekendThuLabel.setVisibility(View.INVISIBLE);
        mWeekendThuBg.setVisibility(View.INVISIBLE);
        mWeekendFriLabel.setVisibility(View.INVISIBLE);
        mWeekendFriBg.setVisibility(View.INVISIBLE);
        mWeekendSatLabel.setVisibility(View.INVISIBLE);
        mWeekendSatBg.setVisibility(View.INVISIBLE);
        mWeekendSunLabel.setVisibility(View.INVISIBLE);
        mWeekendSunBg.setVisibility(View.INVISIBLE);
        
        mWeekendDaysContainer.setOnClickListener(null);
        mWeekendTimesContainer.setOnClickListener(null);
        
        mWeekendPanelImage.setVisibility(View.INVISIBLE);
        // The switch image is shown here first; the doWork branch below hides it again.
        mWeekendPanelSwitchImage.setVisibility(View.VISIBLE);
        if(doWork) {
            // don't show the switch
            mWeekendPanelSwitchImage.setVisibility(View.INVISIBLE);
    
            // don't show the "weekend" label and notices and separators
            mWeekendLabel.setVisibility(View.INVISIBLE);
            mAwakeNoticeText.setVisibility(View.INVISIBLE);
            mSeparator2.setVisibility(View.INVISIBLE);
            mSeparator3.setVisibility(View.INVISIBLE);
            // hide add weekend enabled container
            mWeekendSwitchContainer.setVisibility(View.INVISIBLE);
            // show add weekend button only while the weekday bedtime is enabled
            boolean isVisible = mBedTimeInfoWeekday.isEnabled();
            mAddWeekendButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            // show empty layout otherwise
            setEmptyViewVisible(!isVisible);

            // hide old container:
            mWeekendDisabledContainer.setVisibility(View.INVISIBLE);

            // Replaces the add-weekend listener set in onCreate. If the weekend schedule is not
            // yet enabled, the simulated switch click runs mWeekendSwitchListener, which enables
            // the weekend and gives it default days. The simulated days-container click, whose
            // listener showWeekendEnabledLayout has just attached, then opens the weekend details.
            mAddWeekendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWeekendEnabledLayout(true);
                    if (!mBedTimeInfoWeekend.isEnabled()) {
                        mWeekendSwitch.performClick();
                        mWeekendDaysContainer.performClick();
                    }
                }
            });
        }
        else {
            // hide add weekend button:
            mAddWeekendButton.setVisibility(View.INVISIBLE);
            // The listener is removed so the hidden button cannot run the add-weekend flow.
            mAddWeekendButton.setOnClickListener(null);

            // show the disabled weekend days
            mWeekendDisabledContainer.setVisibility(View.VISIBLE);
            // Tapping the disabled weekend summary opens the weekend details.
            mWeekendDisabledContainer.setOnClickListener(mWeekendDetailsClickListener);
            TextView[] txtDaysOfWeek = new TextView[] {mWeekendDisabledSun,
                    mWeekendDisabledMon, mWeekendDisabledTue, mWeekendDisabledWed, mWeekendDisabledThu, mWeekendDisabledFri,
                    mWeekendDisabledSat};
            boolean[] daysEnabled = new boolean[7];
            mBedTimeInfoWeekend.getApplicableDays(daysEnabled);
            CircleUiUtils.applyTextColorsByState(getApplicationContext(), txtDaysOfWeek, daysEnabled, false, accentColor);
        }
        // hide the "weekday" label while the add weekend button is shown
        if(mAddWeekendButton.getVisibility() == View.VISIBLE) {
            mWeekdayLabel.setVisibility(View.INVISIBLE);
        }

        mWeekendEnableLabel.setText(R.string.enable);
	}
	
	/**
	 * Reloads the weekday schedule and redraws its section. This runs before refreshWeekendUi, so
	 * the mBedTimeInfoWeekend checked here is the one from the previous load, in onCreate or the
	 * last onResume.
	 */
	private void refreshWeekdayUi() {
        Context ctx = this.getApplicationContext();
        CircleProfile profile = CircleProfile.getEditableInstance(ctx);

        mBedTimeInfoWeekday = profile.getBedTimeInfoWeekday();
        Logger.logDebug(TAG, "setWeekdayVisibility mBedTimeInfoWeekday.isEnabled="+mBedTimeInfoWeekday.isEnabled());
        CacheMediator cache = CacheMediator.getInstance();
        // Stores a snapshot only if none is cached yet, so an existing snapshot survives trips to
        // the details screen.
        if(cache.getCachedBedTimeInfoWeekday() == null) {
        	cache.setCachedBedTimeInfoWeekday(new BedTimeInfo(mBedTimeInfoWeekday));
        }
        // Applies the age-based default times only in the untouched state. Example: weekday
        // disabled with all 7 days and weekend disabled with 0 days leads to defaults; weekday
        // disabled with 5 days does not.
        if(!mBedTimeInfoWeekday.isEnabled() && mBedTimeInfoWeekday.getApplicableDayCount() >= 7
        		&& !mBedTimeInfoWeekend.isEnabled() && mBedTimeInfoWeekend.getApplicableDayCount() <= 0) {
        	mBedTimeInfoWeekday.setDefaultTimeForAgeLevel(ctx, profile.getAgeCategory());
        	profile.setDirtyFlag(profile.isDirty());
        }
        
        String bedTime = CircleUiUtils.formatTimeStamp(mBedTimeInfoWeekday.getBedTimeCalendarObject(), ctx);
        mWeekdayBedTimeValue.setText(bedTime);
        String awakeTime = CircleUiUtils.formatTimeStamp(mBedTimeInfoWeekday.getAwakeTimeCalendarObject(), ctx);
        mWeekdayAwakeTimeValue.setText(awakeTime);
        // The disabled summary shows the range as "bedTime - awakeTime" from the same formatted
        // strings.
        mWeekdayDisabledTimeText.setText(bedTime+" - "+awakeTime);
        
        boolean weekdayEnabled = mBedTimeInfoWeekday.isEnabled();
        // setChecked would call the listener, which marks the profile dirty and may open the
        // details screen. The listener is detached while syncing from the stored state, then
        // attached again.
        mWeekdaySwitch.setOnCheckedChangeListener(null);
        mWeekdaySwitch.setChecked(weekdayEnabled);
        mWeekdaySwitch.setOnCheckedChangeListener(mWeekdaySwitchListener);
        // set the visibility:
        if(weekdayEnabled) {
            showWeekdayEnabledLayout();
        }
        else { // in the disabled state
            showWeekdayDisabledLayout();
        }
	}
	
	/**
	 * Reloads the weekend schedule and redraws it. Enabled with days gives the full layout;
	 * enabled with no days gives it without the label and separators. Disabled with no days
	 * collapses the section and offers the add-weekend button; disabled with days shows the
	 * disabled summary.
	 */
	private void refreshWeekendUi() {
		CircleProfile profile = CircleProfile.getEditableInstance(this.getApplicationContext());
		CacheMediator cache = CacheMediator.getInstance();
		mBedTimeInfoWeekend = profile.getBedTimeInfoWeekend();
        if(CacheMediator.getInstance().getCachedBedTimeInfoWeekend() == null) {
            cache.setCachedBedTimeInfoWeekend(new BedTimeInfo(mBedTimeInfoWeekend));
        }
        // An unused weekend schedule (disabled, no days) gets age-based default times, so it has
        // sensible values if it is added later.
        if(!mBedTimeInfoWeekend.isEnabled() && mBedTimeInfoWeekend.getApplicableDayCount() <= 0) {
            profile.setDirtyFlag(profile.isDirty());
            mBedTimeInfoWeekend.setDefaultTimeForAgeLevel(getApplicationContext(), profile.getAgeCategory());
        }
        
        String bedTime = CircleUiUtils.formatTimeStamp(mBedTimeInfoWeekend.getBedTimeCalendarObject(), getApplicationContext());
        mWeekendBedTimeValue.setText(bedTime);
        String awakeTime = CircleUiUtils.formatTimeStamp(mBedTimeInfoWeekend.getAwakeTimeCalendarObject(), getApplicationContext());
        mWeekendAwakeTimeValue.setText(awakeTime);
        mWeekendDisabledTimeText.setText(bedTime+" - "+awakeTime);

        int weekendDaysApplicableCount = mBedTimeInfoWeekend.getApplicableDayCount();
        
        boolean weekendEnabled = mBedTimeInfoWeekend.isEnabled();
        // Same detach, set and reattach as for the weekday switch, so restoring the state does not
        // count as a user edit.
        mWeekendSwitch.setOnCheckedChangeListener(null);
        mWeekendSwitch.setChecked(weekendEnabled);
        mWeekendSwitch.setOnCheckedChangeListener(mWeekendSwitchListener);
        if(weekendEnabled) {
        	showWeekendEnabledLayout(weekendDaysApplicableCount > 0);
        }
        else { // in the disabled state
        	setWeekendDisabledLayout(weekendDaysApplicableCount <= 0);
        }
	}

    @Override
	protected void initContent() {
        // Styles the toolbar in bedtime purple with the save title. Back goes through
        // onBackPressed's unsaved-changes check, and the done text goes through onSaveClicked.
        this.setStyleWithTextRes(R.color.bedtimepurple, R.drawable.ripple_bedtimepurpleonwhite, R.string.bedtime, R.string.save_caps);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BedTimeSummaryActivity.this.onBackPressed();
            }
        });
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BedTimeSummaryActivity.this.onSaveClicked();
            }
        });
	}
	
	/**
	 * Handles two request codes: 55 from the save-changes dialog opened in onBackPressed, and 54
	 * from the rewards-affected confirmation. Any other code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    CircleProfile profile = CircleProfile.getEditableInstance(this);
	    CacheMediator cache = CacheMediator.getInstance();
	    switch(requestCode) {
	        case 55: { // confirm cancel changes
	            if(resultCode == RESULT_OK) {
	                Logger.logDebug(TAG, "onActivityResult CONFIRMCANCELCHANGES save: "+cache.getCachedBedTimeInfoWeekday());
	                // Accepting the save goes through the same reward check as the save button.
	                // Here, though, the working objects themselves are stored, not copies.
	                int affectedRewardId = findAffectedRewardId();
	                if(affectedRewardId == -1) {
                        profile.setBedTimeInfoWeekday(mBedTimeInfoWeekday);
                        profile.setBedTimeInfoWeekend(mBedTimeInfoWeekend);
	                    if(mHasExistingProfile) {
	                        finish();
	                    }
	                    else {
	                        Intent intent = new Intent();
	                        intent.setClass(this, AssignDevicesActivity.class);
	                        startActivity(intent);
	                    }
	                }
	                else {
	                    Logger.logDebug(TAG, "onActivityResult CONFIRMCANCELCHANGES save changes rewards are affected:"+cache.getCachedBedTimeInfoWeekday());
	                    Intent intent = new Intent();
	                    intent.setClass(this, ConfirmRewardsAffectedActivity.class);
	                    intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSAFFECTEDCOUNT", 1);
	                    intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", accentColor);
	                    startActivityForResult(intent, 54);
	                }
	            }
	            else { // don't save changes
	                Logger.logDebug(TAG, "onActivityResult CONFIRMCANCELCHANGES dont' save changes:"+cache.getCachedBedTimeInfoWeekday());
	                profile.setBedTimeDirtyFlag(false);
	                // The bedtime dirty flag is now false, so onBackPressed takes its non-dirty
	                // branch. It restores the snapshot and closes the screen instead of asking
	                // again.
	                onBackPressed();
                    }
	            break;
	        }
	        case 54: { // confirm rewards affected
	            if(resultCode == RESULT_OK) {
	                profile.setBedTimeInfoWeekday(mBedTimeInfoWeekday);
	                profile.setBedTimeInfoWeekend(mBedTimeInfoWeekend);
	                // Drops the reward found by findAffectedRewardId from the profile's off-time
	                // rewards before the edited schedules take effect.
	                profile.getOffTimeRewardsMap().remove(Integer.valueOf(mAffectedRewardId));
	                profile.setBedTimeDirtyFlag(true);
	                AppEventProxy.logEvent(AppEventProxy.EventType.SET_BEDTIME);
	                finish();
	            }
	            else {
	                // Declining undoes the edits by restoring the snapshot and clearing both dirty
	                // flags. The screen stays open, and the next onResume redraws it from the
	                // restored schedules.
	                saveWeekendDefaults();
	                profile.setDirtyFlag(false);
	                profile.setBedTimeDirtyFlag(false);
	                Logger.logDebug(TAG, "onActivityResult CONFIRMREWARDSAFFECTED cancel"+cache.getCachedBedTimeInfoWeekday());
	            }
	            break;
	        }
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		CacheMediator cache = CacheMediator.getInstance();
        CircleProfile profile = CircleProfile.getEditableInstance(this);
		// Only an existing profile with bedtime edits gets the prompt; its answer comes back to
		// onActivityResult as request 55.
		if(mHasExistingProfile && profile.isBedTimeDirty()) { // ask for save
			Logger.logDebug(TAG, "onBackPressed bedtimes dirty getCachedBedTimeInfoWeekday: "+cache.getCachedBedTimeInfoWeekday());
			showSaveChangesDialog(55);
		}
		else {
			Logger.logDebug(TAG, "onBackPressed bedtimes not dirty");
			// Puts the snapshot back into the profile, so edits that were never saved are
			// discarded.
			profile.setBedTimeInfoWeekday(cache.getCachedBedTimeInfoWeekday());
			profile.setBedTimeInfoWeekend(cache.getCachedBedTimeInfoWeekend());
			profile.setDirtyFlag(false);
			if(mHasExistingProfile) {
				finish();
			}
			else {
			    // For a new profile, the screen closes with finishAfterTransition instead of a
			    // plain finish.
			    androidx.core.app.ActivityCompat.finishAfterTransition(this);
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Context ctx = getApplicationContext();
	    // accentColor is set before anything that reads it, including the static
	    // applyDayLabelStyles and the confirmation extras.
	    accentColor = ContextCompat.getColor(ctx, R.color.bedtimepurple);
		super.onCreate(savedInstanceState);
        CacheMediator cache = CacheMediator.getInstance();
        // The add-profile extra below overrides this, so creating a new profile is treated as a
        // first-time setup even when other profiles exist.
        mHasExistingProfile = cache.getCachedProfileCount() > 0;
        boolean hasIntentExtraBool = getIntent().getBooleanExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", false);
        if(hasIntentExtraBool) {
            mHasExistingProfile = false;
        }
		
	        CircleProfile profile = CircleProfile.getEditableInstance(ctx);
	        mBedTimeInfoWeekday = profile.getBedTimeInfoWeekday();
	        Logger.logDebug(TAG, "onCreate mBedTimeInfoWeekday"+mBedTimeInfoWeekday);
	        mBedTimeInfoWeekend = profile.getBedTimeInfoWeekend();
	        // Copies become the snapshot in the cache that back navigation and rejected saves fall
	        // back to, and the bedtime dirty flag starts cleared.
	        BedTimeInfo mBedTimeCached = new BedTimeInfo(mBedTimeInfoWeekday);
	        BedTimeInfo mBedTimeCachedWeekend = new BedTimeInfo(mBedTimeInfoWeekend);
			cache.setCachedBedTimeInfoWeekday(mBedTimeCached);
			cache.setCachedBedTimeInfoWeekend(mBedTimeCachedWeekend);
	        profile.setBedTimeDirtyFlag(false);
	        
        mAffectedRewardId = -1;
        
        mWeekdayPanelImage = (ImageView)findViewById(R.id.imgPanelWeekday);
        mWeekdayPanelSwitchImage = (ImageView)findViewById(R.id.imgPanelWeekdaySwitch);
        mWeekendPanelImage = (ImageView)findViewById(R.id.imgPanelWeekend);
        mWeekendPanelSwitchImage = (ImageView)findViewById(R.id.imgPanelWeekendSwitch);
        mWeekendLabel = (TextView)findViewById(R.id.txtWeekend);
        mWeekdayLabel = (TextView)findViewById(R.id.txtWeekday);
        mAwakeNoticeText = (TextView)findViewById(R.id.txtBedTimeAwakeNotice);
        mSeparator1 = (ImageView)findViewById(R.id.imgSep1);
        mSeparator2 = (ImageView)findViewById(R.id.imgSep2);
        mSeparator3 = (ImageView)findViewById(R.id.imgSep3);
        
        mWeekendSwitchContainer = (LinearLayout)findViewById(R.id.weekendswitchcontainer);
        
        mAddWeekendButton = (Button)findViewById(R.id.btnBedTimeAddWeekend);
        // First add-weekend handler; setWeekendDisabledLayout(true) replaces it with one that also
        // enables the weekend schedule.
        mAddWeekendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    showWeekendEnabledLayout(true);
			}
        });
        
        mWeekdayDaysContainer = (LinearLayout)findViewById(R.id.daysofweekcontainer);
        mWeekdayTimesContainer = (LinearLayout)findViewById(R.id.weekdaytimescontainer);
        // The details title reads "weekday" only while a weekend schedule is enabled; otherwise it
        // uses the generic bedtime title.
        mWeekdayDetailsClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BedTimeDetailsActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", mBedTimeInfoWeekend.isEnabled() ? getString(R.string.setweekdaybedtime) : getString(R.string.setbedtime));
                startActivity(intent);
			}
		};
        
        mWeekendDaysContainer = (LinearLayout)findViewById(R.id.daysofweekcontainerweekend);
        mWeekendTimesContainer = (LinearLayout)findViewById(R.id.weekendtimescontainer);
        mWeekendDetailsClickListener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BedTimeDetailsActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", getString(R.string.setweekendbedtime));
                startActivity(intent);
            }
        };
        // Attached now; the layout methods later detach and reattach these to match each section's
        // state.
        mWeekendDaysContainer.setOnClickListener(mWeekendDetailsClickListener);
        mWeekendTimesContainer.setOnClickListener(mWeekendDetailsClickListener);
        
        mWeekdaySwitch = (SwitchCompat)findViewById(R.id.switchBedTime);
        mWeekendSwitch = (SwitchCompat)findViewById(R.id.switchBedTimeWeekend);
        
        mWeekdayDisabledContainer = (LinearLayout)findViewById(R.id.weekdaydisableddetailscontainer);
        mWeekendDisabledContainer = (LinearLayout)findViewById(R.id.weekenddisableddetailscontainer);
        mWeekdayBedTimeLabel = (TextView)findViewById(R.id.txtWeekdayBedTime);
        mWeekendBedTimeLabel = (TextView)findViewById(R.id.txtWeekendBedTime);
        mWeekdayAwakeTimeLabel = (TextView)findViewById(R.id.txtWeekdayAwakeTime);
        mWeekendAwakeTimeLabel = (TextView)findViewById(R.id.txtWeekendAwakeTime);
        mWeekdayBedTimeValue = (TextView)findViewById(R.id.txtWeekdayBedTimeValue);
        mWeekdayEnableLabel = (TextView)findViewById(R.id.txtBedTimeEnable);
        mWeekdayDisabledTimeText = (TextView)findViewById(R.id.txtWeekdayDisabledTime);
        mWeekendBedTimeValue = (TextView)findViewById(R.id.txtWeekendBedTimeValue);
        mWeekdayAwakeTimeValue = (TextView)findViewById(R.id.txtWeekdayAwakeTimeValue);
        mWeekendAwakeTimeValue = (TextView)findViewById(R.id.txtWeekendAwakeTimeValue);
        mWeekendEnableLabel = (TextView)findViewById(R.id.txtBedTimeEnableWeekend);
        mWeekendDisabledTimeText = (TextView)findViewById(R.id.txtWeekendDisabledTime);
        mWeekdayMonLabel = (TextView)findViewById(R.id.txtMon);
        mWeekdayMonBg = (TextView)findViewById(R.id.txtMonBg);
        mWeekdayTueLabel = (TextView)findViewById(R.id.txtTue);
        mWeekdayTueBg = (TextView)findViewById(R.id.txtTueBg);
        mWeekdayWedLabel = (TextView)findViewById(R.id.txtWed);
        mWeekdayWedBg = (TextView)findViewById(R.id.txtWedBg);
        mWeekdayThuLabel = (TextView)findViewById(R.id.txtThu);
        mWeekdayThuBg = (TextView)findViewById(R.id.txtThuBg);
        mWeekdayFriLabel = (TextView)findViewById(R.id.txtFri);
        mWeekdayFriBg = (TextView)findViewById(R.id.txtFriBg);
        mWeekdaySatLabel = (TextView)findViewById(R.id.txtSat);
        mWeekdaySatBg = (TextView)findViewById(R.id.txtSatBg);
        mWeekdaySunLabel = (TextView)findViewById(R.id.txtSun);
        mWeekdaySunBg = (TextView)findViewById(R.id.txtSunBg);
        mWeekdayDisabledMon = (TextView)findViewById(R.id.txtWeekdayDisabledMon);
        mWeekdayDisabledTue = (TextView)findViewById(R.id.txtWeekdayDisabledTue);
        mWeekdayDisabledWed = (TextView)findViewById(R.id.txtWeekdayDisabledWed);
        mWeekdayDisabledThu = (TextView)findViewById(R.id.txtWeekdayDisabledThu);
        mWeekdayDisabledFri = (TextView)findViewById(R.id.txtWeekdayDisabledFri);
        mWeekdayDisabledSat = (TextView)findViewById(R.id.txtWeekdayDisabledSat);
        mWeekdayDisabledSunLabel = (TextView)findViewById(R.id.txtWeekdayDisabledSun);
        mWeekendMonLabel = (TextView)findViewById(R.id.txtMonWeekend);
        mWeekendMonBg = (TextView)findViewById(R.id.txtMonBgWeekend);
        mWeekendTueLabel = (TextView)findViewById(R.id.txtTueWeekend);
        mWeekendTueBg = (TextView)findViewById(R.id.txtTueBgWeekend);
        mWeekendWedLabel = (TextView)findViewById(R.id.txtWedWeekend);
        mWeekendWedBg = (TextView)findViewById(R.id.txtWedBgWeekend);
        mWeekendThuLabel = (TextView)findViewById(R.id.txtThuWeekend);
        mWeekendThuBg = (TextView)findViewById(R.id.txtThuBgWeekend);
        mWeekendFriLabel = (TextView)findViewById(R.id.txtFriWeekend);
        mWeekendFriBg = (TextView)findViewById(R.id.txtFriBgWeekend);
        mWeekendSatLabel = (TextView)findViewById(R.id.txtSatWeekend);
        mWeekendSatBg = (TextView)findViewById(R.id.txtSatBgWeekend);
        mWeekendSunLabel = (TextView)findViewById(R.id.txtSunWeekend);
        mWeekendSunBg = (TextView)findViewById(R.id.txtSunBgWeekend);
        mWeekendDisabledMon = (TextView)findViewById(R.id.txtWeekendDisabledMon);
        mWeekendDisabledTue = (TextView)findViewById(R.id.txtWeekendDisabledTue);
        mWeekendDisabledWed = (TextView)findViewById(R.id.txtWeekendDisabledWed);
        mWeekendDisabledThu = (TextView)findViewById(R.id.txtWeekendDisabledThu);
        mWeekendDisabledFri = (TextView)findViewById(R.id.txtWeekendDisabledFri);
        mWeekendDisabledSat = (TextView)findViewById(R.id.txtWeekendDisabledSat);
        mWeekendDisabledSun = (TextView)findViewById(R.id.txtWeekendDisabledSun);
        mEmptyContainer = (LinearLayout)findViewById(R.id.bedtimeemptycontainer);
        
        // Marks the profile dirty and stores the new enabled state. On enabling, if the weekend
        // has no days and is disabled, the weekday schedule is the only one, and the details
        // screen opens to pick days. That works because showWeekdayEnabledLayout has just attached
        // the days-container listener.
        mWeekdaySwitchListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // profile is the local from onCreate, captured by this listener.
                profile.setDirtyFlag(true);
                mBedTimeInfoWeekday.setEnabled(isChecked);
                if(!isChecked) {
                    showWeekdayDisabledLayout();
                }
                else {
                	showWeekdayEnabledLayout();
                	setEmptyViewVisible(false);
                	Logger.logDebug(TAG, "onCheckedChanged btn isPressed()");
                    int countDays = mBedTimeInfoWeekend.getApplicableDayCount();
                    boolean weekendIsEnabled = mBedTimeInfoWeekend.isEnabled();
                    if( (countDays == 0) && !weekendIsEnabled) {
                        // open the details screen to pick the days
                        mWeekdayDaysContainer.performClick();
                    }
                }
			}
        };
        mWeekdaySwitch.setOnCheckedChangeListener(mWeekdaySwitchListener);
        
        // Unlike the weekday listener, this one does not set a dirty flag. When the weekend is
        // enabled with no days, it gives slots 5 and 6 to the weekend and clears them from the
        // weekday. Example: weekday with all seven days and an empty weekend ends with the weekday
        // on slots 0–4 and the weekend on 5 and 6.
        mWeekendSwitchListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                mBedTimeInfoWeekend.setEnabled(isChecked);
                if(!isChecked) {
                    showWeekendDisabledLayout();
                }
                else { // in the enabled state, default the weekend days if none are applicable
                    if(mBedTimeInfoWeekend.getApplicableDayCount() <= 0) {
                        // weekend should be saturday and sunday
                        boolean daysEnabled[] = new boolean[7];
                        mBedTimeInfoWeekend.getApplicableDays(daysEnabled);
                        daysEnabled[5] = true; // saturday
                        daysEnabled[6] = true; // sunday
                        mBedTimeInfoWeekend.setApplicableDays(daysEnabled);
                  
                        // The same array is reused and refilled from the weekday schedule before
                        // the two slots are cleared.
                        mBedTimeInfoWeekday.getApplicableDays(daysEnabled);
                        daysEnabled[5] = false; // saturday
                        daysEnabled[6] = false; // sunday
                        mBedTimeInfoWeekday.setApplicableDays(daysEnabled);
                        // Redraws the weekday day circles so they no longer show the two slots
                        // just moved.
                        if(mBedTimeInfoWeekday.isEnabled()) {
                        	showWeekdayEnabledLayout();
                        }
                    }
                	// Always draws the variant without the weekend label, notice and separators.
                	resetWeekendEnabledLayout();
                }
            }
        };
        mWeekendSwitch.setOnCheckedChangeListener(mWeekendSwitchListener);
        
        // First drawing shows both sections disabled; onResume then redraws them from the loaded
        // schedules. The empty view is hidden last because showWeekdayDisabledLayout may have just
        // shown it.
        showWeekdayDisabledLayout();
        showWeekendDisabledLayout();
        setEmptyViewVisible(false);
        AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_BEDTIME);
	}
	
	/**
	 * 
	 * @param ctx:	needed to get color values
	 * @param days: text views of each day of week
	 * @param tviews: text views of the associated circle backgrounds per day
	 * @param enabled: the boolean applicability values for the array
	 */
	static void applyDayLabelStyles(Context ctx, TextView[] days, TextView[] tviews, boolean[] enabled) {
	    // Passes true and the static accentColor, so this works only after onCreate has set the
	    // colour.
	    CircleUiUtils.applyThemeColorToToggles(ctx, days, tviews, enabled, true, accentColor);
	}
	
	/**
	 * Only calls the superclass; onPause, onRestart, onStart and onStop below do the same.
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
		// Runs on first start and again after returning from the details screen, so edits made
		// there show up. The weekday section is refreshed before the weekend one.
		super.onResume();
		Logger.logDebug(TAG, "onResume");
		CircleUiUtils.setStatusBarColor(this, accentColor);
		refreshWeekdayUi();
        refreshWeekendUi();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected int getContentLayoutId() {
		// The layout resource for this screen, whose view ids onCreate looks up.
		return R.layout.activity_bedtimesummary;
	}
}
