/*
 * Offers three reward types for the profile being edited (extend a time limit, disable an off
 * time, late bed time) and opens the matching screen when an enabled one is tapped. onCreate reads
 * the editable CircleProfile and puts each type in one of three states: dimmed to half alpha with
 * no click listener and a "none set" label when nothing applies, visible and clickable when
 * something is still unrewarded today, or hidden when it is already rewarded. The edit link to the
 * reward summary ends up shown only when the profile holds any off-time or time-limit reward.
 * onResume fills the header with the profile's name and sets the status bar colour.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitInfo;

import java.util.ArrayList;

public class RewardCreateActivity extends FadeTransitionActivity {
    private static final String TAG = RewardCreateActivity.class.getName();

    private RelativeLayout extendTimeLimitContainer;
    private RelativeLayout disableOffTimeContainer;
    private RelativeLayout lateBedTimeContainer;
    private TextView selectRewardText;
    private ImageView backIcon;
    private TextView extendTimeLimitTypeText;
    private TextView disableOffTimeTypeText;
    private TextView lateBedTimeTypeText;
    private int rewardsDarkColor;
    private ImageView extendTimeLimitIcon;
    private ImageView disableOffTimeIcon;
    private ImageView lateBedTimeIcon;
    private TextView editRewardText;
    private boolean bedTimeRewardedToday;
    private int timeLimitRewardCount;
    private int timeLimitCount;
    /**
     * Set in onCreate and used only to choose the disable-off-time state.
     */
    private int enabledOffTimeCountToday;
    private int rewardedOffTimeCountToday;
    private int whiteColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.logDebug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        Resources res = getResources();
        whiteColor = res.getColor(R.color.white);
        rewardsDarkColor = res.getColor(R.color.rewardsdark);

        setContentView(R.layout.activity_rewardcreate);

        backIcon = findViewById(R.id.imgBack);
        // SRC_IN tints the back arrow white; tapping it finishes without setting a result.
        backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectRewardText = findViewById(R.id.txtSelectReward);

        extendTimeLimitIcon = findViewById(R.id.imgRewardCreateExtendTimeLimit);
        disableOffTimeIcon = findViewById(R.id.imgRewardCreateDisableOfftime);
        lateBedTimeIcon = findViewById(R.id.imgRewardCreateLateBedTime);

        extendTimeLimitTypeText = findViewById(R.id.txtRewardCreateTypeExtendTimeLimit);
        disableOffTimeTypeText = findViewById(R.id.txtRewardCreateTypeDisableOfftime);
        lateBedTimeTypeText = findViewById(R.id.txtRewardCreateTypeLateBedtime);

        editRewardText = findViewById(R.id.txtEditReward);
        editRewardText.setOnClickListener(editRewardListener);

        extendTimeLimitContainer = findViewById(R.id.rewardtypeextendtimelimitcontainer);
        disableOffTimeContainer = findViewById(R.id.rewardtypedisableofftimecontainer);
        lateBedTimeContainer = findViewById(R.id.rewardtypelatebedtimecontainer);

        // The type states are computed only here; onResume redraws icons and refreshes the header
        // but does not re-evaluate them.
        CircleProfile profile = CircleProfile.getEditableInstance(this);

        enabledOffTimeCountToday = profile.getEnabledOffTimeTodayCount();
        rewardedOffTimeCountToday = profile.getOffTimeOnlyRewardCount();

        Logger.logDebug(TAG, "enabledOffTimesTodayCount: " +
                enabledOffTimeCountToday + ", rewardedOffTimesTodayCount:" +
                rewardedOffTimeCountToday);

        // Example: 0 enabled off times dims the type; 2 enabled with 1 rewarded makes it
        // clickable; 2 with 2 rewarded, or more rewarded than enabled, hides it.
        if (enabledOffTimeCountToday == 0) {                            // if no off times today
            disableOffTimeContainer.setVisibility(View.VISIBLE);
            disableOffTimeContainer.setOnClickListener(null);
            disableOffTimeContainer.setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
            disableOffTimeIcon.setAlpha(0.5f);
            disableOffTimeContainer.setAlpha(0.5f);
            disableOffTimeTypeText.setText(R.string.rewardcreatetypenoofftime);
        } else if (rewardedOffTimeCountToday < enabledOffTimeCountToday) { // if an off time today has no reward yet
            disableOffTimeContainer.setVisibility(View.VISIBLE);
            disableOffTimeContainer.setOnClickListener(disableOffTimeListener);
            disableOffTimeContainer.setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
            disableOffTimeTypeText.setText(R.string.rewardcreatetypedisableofftime);
        } else { // every off time today already rewarded
            disableOffTimeContainer.setVisibility(View.GONE);
        }
        // Selecting the label lets a marquee-ellipsized TextView scroll; it is set whichever
        // branch ran, as are the two matching calls below.
        disableOffTimeTypeText.setSelected(true);

        // Counts positive limits and those with reward minutes today, e.g. limits of 60, 0 and 90
        // with a reward only on 90 give 2 and 1; the counts feed only the log line below.
        timeLimitRewardCount = 0;
        timeLimitCount = 0;
        if (profile.hasTimeLimitSet()) {
            ArrayList<TimeLimitInfo> timeLimitsList =
                    profile.getTimeLimitsList();
            for (TimeLimitInfo currentLimit : timeLimitsList) {
                int limit = currentLimit.getTimeLimitMinutesInt();
                if (limit > 0) {
                    timeLimitCount++;
                    String timeLimitRewardId = currentLimit.getTimeLimitId();
                    int minsReward = profile
                            .getTimeLimitRewardToday(timeLimitRewardId);
                    if(minsReward > 0) {
                        timeLimitRewardCount++;
                    }
                }
            }
        }

        Logger.logDebug(TAG, "tl count " + timeLimitCount
                + ", tl extension count: " + timeLimitRewardCount);

        // Both checks must hold or the type is dimmed as "no time limit"; when they hold,
        // hasTimeLimitWithoutReward re-reads the profile to choose between clickable and hidden.
        if (profile.hasTimeLimitSet() && (profile.timeLimitExists())) {
            if (hasTimeLimitWithoutReward()) {
                // If there is at least one time limit
                // this day-of-week that doesn't have a reward applied
                extendTimeLimitContainer.setVisibility(View.VISIBLE);
                extendTimeLimitContainer.setOnClickListener(extendTimeLimitListener);
                extendTimeLimitContainer.
                        setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
                extendTimeLimitTypeText.setText(R.string.rewardcreatetypeextendtimelimit);
            } else {
                // all time limits extended today
                extendTimeLimitContainer.setVisibility(View.GONE);
            }

        } else { // if no time limit set
            extendTimeLimitContainer.setVisibility(View.VISIBLE);
            extendTimeLimitContainer.setOnClickListener(null);
            extendTimeLimitContainer.setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
            extendTimeLimitIcon.setAlpha(0.5f);
            extendTimeLimitContainer.setAlpha(0.5f);
            extendTimeLimitTypeText.setText(R.string.rewardcreatetypenotimelimit);
        }
        extendTimeLimitTypeText.setSelected(true);

        // Tonight's bed time must exist and be enabled; its id looks up today's reward minutes,
        // and any positive value counts as rewarded, e.g. 0 leaves the type clickable and 30 hides
        // it.
        BedTimeInfo bedTimeInfo = profile.getBedTimeInfoTonight();
        if (bedTimeInfo != null && bedTimeInfo.isEnabled()) {
            int bedTimeRewardId = bedTimeInfo.getId();
            int bedTimeRewardToday =
                    profile.getOffTimeRewardToday(bedTimeRewardId);
            Logger.logDebug(TAG,
                    "getOffTimeRewardToday: " + bedTimeRewardId
                            + ", reward: " + bedTimeRewardToday);
            bedTimeRewardedToday = bedTimeRewardToday > 0;
            if (!bedTimeRewardedToday) {
                lateBedTimeContainer.setVisibility(View.VISIBLE);
                lateBedTimeContainer.setOnClickListener(lateBedTimeListener);
                lateBedTimeContainer
                        .setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
                lateBedTimeTypeText
                        .setText(R.string.rewardcreatetypelatebedtime);                
            } else {
                lateBedTimeContainer.setVisibility(View.GONE);
                Logger.logDebug(TAG, "setVisible 1");
                // This visibility is overwritten by the reward-count check at the end of onCreate.
                editRewardText.setVisibility(View.VISIBLE);
            }           
        } else { // if bed time not enabled tonight
            lateBedTimeContainer.setVisibility(View.VISIBLE);
            lateBedTimeContainer.setOnClickListener(null);
            lateBedTimeContainer.setBackgroundResource(R.drawable.rewardcreatetypebgenabled);
            lateBedTimeIcon.setAlpha(0.5f);
            lateBedTimeContainer.setAlpha(0.5f);
            lateBedTimeTypeText.setText(R.string.rewardcreatetypenobedtime);
        }
        lateBedTimeTypeText.setSelected(true);

        Logger.logDebug(TAG,
                "profile.hasEnabledBedTimeToday:"
                        + profile.hasEnabledBedTimeToday()
                        + ", bedtimerewards count"
                        + profile.getBedTimeOnlyRewardCount());

        // Example: 0 off-time rewards plus 1 time-limit reward gives 1 and shows the edit link; a
        // sum of 0 hides it.
        if ((profile.getAllOffTimeRewardCount()
                + profile.getTimeLimitRewardCount()) > 0) {
            editRewardText.setVisibility(View.VISIBLE);
        } else {
            editRewardText.setVisibility(View.GONE);
        }
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so these listeners
     * are set by the time onCreate attaches them. Each of the three type listeners passes the
     * slide-in-from-bottom animation id under EXTRA_INANIM.
     */
    View.OnClickListener extendTimeLimitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "mExtendTimeLimitContainer onClick");
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    RewardExtendTimeLimitActivity.class);
            intent.putExtra("com.telleria.circlehome.EXTRA_INANIM",
                    R.anim.slideinfrombottom);
            startActivity(intent);
        }
    };

    View.OnClickListener disableOffTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "mDisableOfftimeClickListener onClick");
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    RewardDisableOffTimeActivity.class);
            intent.putExtra("com.telleria.circlehome.EXTRA_INANIM",
                    R.anim.slideinfrombottom);
            startActivity(intent);
        }
    };

    View.OnClickListener lateBedTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "mLateBedTimeClickListener onClick");
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    RewardLateBedTimeActivity.class);
            intent.putExtra("com.telleria.circlehome.EXTRA_INANIM",
                    R.anim.slideinfrombottom);
            startActivity(intent);
        }
    };

    /**
     * Unlike the type listeners, this one passes no animation extra.
     */
    View.OnClickListener editRewardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "mEditExistingRewardClickListener onClick");
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),
                    RewardSummaryActivity.class);            
            startActivity(intent);
        }
    };

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.logDebug(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Logger.logDebug(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();

        refreshViews();

        String selectRewardTypeText = getResources().getString(
                R.string.rewardcreateselecttype);
        String replaceTag = getResources().getString(
                R.string.rewardcreateselecttypereplace);
        // The name is re-read from the editable profile on every resume; a null name becomes empty
        // so the placeholder is still removed from the header.
        String name = CircleProfile.getEditableInstance(getApplicationContext()).getName();
        if(name == null) {
            Logger.logWarn(TAG, "Name expected, got null");
            name = "";
        }
        String formatted = selectRewardTypeText.replace(replaceTag, name);
        selectRewardText.setText(formatted);
        // The status bar colour is reapplied on each resume.
        CircleUiUtils.setStatusBarColor(this,
                getResources().getColor(R.color.lightgray));
    }

    @Override
    protected void onStart() {
        Logger.logDebug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.logDebug(TAG, "onStop");
        super.onStop();
    }

    /**
     * Only forces a redraw of these views; no profile data is re-read.
     */
    private void refreshViews() {
        extendTimeLimitIcon.invalidate();
        lateBedTimeIcon.invalidate();
        disableOffTimeIcon.invalidate();
        selectRewardText.invalidate();
    }

    /**
     * Returns true at the first time limit that is positive, below
     * Constants.defaultTimeLimitMinutes, has zero reward minutes today and is active today per
     * CircleUiUtils.isTimeLimitActiveToday. A limit at or above the default, or with any reward
     * today, is skipped. A null list, or either profile flag false, gives false.
     */
    private boolean hasTimeLimitWithoutReward() {
        CircleProfile circleProfile = CircleProfile.getEditableInstance(getApplicationContext());
        boolean timeLimitSet = circleProfile.hasTimeLimitSet();
        boolean timeLimitExists = circleProfile.timeLimitExists();
        int timeLimitRewardCount = circleProfile.getTimeLimitRewardCount();
        boolean retVal = false;
        ArrayList<TimeLimitInfo> timeLimits = circleProfile.getTimeLimitsList();
        // The null check comes before the flag checks, so a missing list returns false without
        // logging.
        if (timeLimits == null) {
            return retVal;
        }
        if (timeLimitSet && timeLimitExists) {
            for(TimeLimitInfo timeLimitInfo : timeLimits) {
                String timeLimitStr = timeLimitInfo.getTimeLimitStr();
                int timeLimitMinutesInt = timeLimitInfo.getTimeLimitMinutesInt();
                String timeLimitRewardId = timeLimitInfo.getTimeLimitId();
                int timeLimitRewardToday = circleProfile.getTimeLimitRewardToday(timeLimitRewardId);
                if ((timeLimitMinutesInt > 0) &&
                        (timeLimitMinutesInt < Constants.defaultTimeLimitMinutes) &&
                        (timeLimitRewardToday == 0) &&
                        CircleUiUtils.isTimeLimitActiveToday(timeLimitInfo, circleProfile)) {
                    Logger.logDebug(TAG, "timeLimitWithNoRewardExists true for:" +
                            timeLimitStr);
                    retVal = true;
                    break;
                }
            }
            Logger.logDebug(TAG,
                    "timeLimitWithNoRewardExists\ntimeLimitSet: " + timeLimitSet +
                    "\ntimeLimitExists: " + timeLimitExists +
                    "\ntimeLimitRewardCount:" + timeLimitRewardCount +
                    "\nretval:" + retVal);
        }
        return retVal;
    }
}
