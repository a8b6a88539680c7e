/*
 * Shows one child profile's settings summary and pause controls, and runs the network calls that
 * change its pause state. onCreate binds most views, customizeUX binds the pause views and picks
 * the basic or standard pair, and onResume fills every row from the shared editable CircleProfile
 * before enableTouch wires the click handlers. Each remote action (profile sync, pause toggle,
 * timed pause, timer removal) builds a FragmentAsyncTask whose background thread blocks until a
 * callback sets a flag. It hands that task to a SyncLoadingFragment overlay and calls
 * disableTouch. The task's completion calls enableTouch, and updatePauseUi redraws the badge,
 * backgrounds, status bar, label and countdown from the profile's pause mode and timer.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.CrashReporter;
import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.AppEventProxy.EventType;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.SyncProfileListener;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.model.PauseInfo;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.model.TutorialList;
import com.telleria.circlehome.model.TutorialManager;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Screen which holds summary of behaviors settings for a child in Circle.
 * 
 */
public class ProfileActivity extends FadeTransitionActivity implements
		TimedPauseFragment.TimedPauseDialogListener
{

	/**
	 * Last task stored by startSyncProfile, startDisablePauseTask or setPauseMode. Whenever
	 * enableTouch runs while this is set, it calls cancel(true) on it and removes syncFragment.
	 * The timed-pause task built in onTimerSaved is kept in a local variable and not stored here.
	 */
	private FragmentAsyncTask syncTask;
	/**
	 * Command returned by queryTodayUsageTotals. It is replaced by each startInsightsLoad call,
	 * which happens on every resume outside basic mode.
	 */
	HttpCommand insightsCommand;
	
	/**
	 * Loading overlay currently added to the root container, or null. Starting a new task replaces
	 * it, and removeSyncFragment takes it out with a fade.
	 */
	private Fragment syncFragment = null;
	
	
	// PRIVATE FIELDS
	private static final String TAG =
            ProfileActivity.class.getName();
	
	// PRIVATE WIDGET VARIABLES
	private ImageView settingsPhotoImage;
    private ImageView rewardImage;
    /**
     * In basic mode customizeUX repoints pauseOnImage and pauseOffImage at the basic variants, so
     * later listeners and animations act on whichever pair is active.
     */
    private ImageView pauseOnImage,pauseOffImage,pauseTimerImage;
    private ImageView backImage, devicesIconImage, filterIconImage;
    /**
     * Its alpha is 1 while shown as paused and 0 otherwise. onCreate sets it directly, and
     * updatePauseUi animates from whatever alpha it currently has.
     */
    private ImageView pauseBadgeImage;
    private ImageView basicPauseOnImage;
    private ImageView basicPauseOffImage;
    
    private TextView initialText;
    private TextView nameText, pausedText, editText;
    private TextView pauseText,pauseTimerText;
    private TextView profileRewardText;
    private TextView devicesMsgText,devicesPausedMsgText;
    private TextView insightsMsgText,filterMsgText,timeLimitsMsgText,rewardMsgText;
    private TextView bedTimeMsgText, offTimeMsgText;
    private TextView basicPauseText;
    private Button tutorialAckButton;

    /**
     * Each of these rows, plus premiumRow, gets its click listener from enableTouch and loses it
     * in disableTouch.
     */
    private TableRow devicesRow, insightsRow, filterRow, timeLimitsRow, offTimeRow, rewardRow, historyRow;
    private TableRow premiumRow;
    private TableRow bedTimeRow, bedTimeDividerRow;
    private TableRow offTimeDividerRow;
    private TableRow insightsDividerRow, filterDividerRow, timeLimitsDividerRow,
    	rewardDividerRow, historyDividerRow, premiumDividerRow;

    private Toolbar toolbar;
    private RelativeLayout contentContainer;
    
    // PAUSE FLAG LISTENERS
    private PauseTimerClickListener pauseTimerClickListener;
    
    /**
     * Recreated on each updatePauseUi call. The old ones are cancelled there, and
     * pauseFadeAnimator is also cancelled in onDestroy, so stale animators stop writing to the
     * views.
     */
    private ValueAnimator pauseFadeAnimator, badgeFadeAnimator;
    
    /**
     * Drives the countdown label while the profile is paused with a timer. updatePauseUi cancels
     * and replaces it, and onDestroy cancels it.
     */
    private CountDownTimer pauseCountDownTimer = null;
    /**
     * Insights row text. startInsightsLoad and its callbacks write it, and updateUsageText's
     * posted runnable shows it on the UI thread.
     */
    private String todayUsageText;
    private boolean basicMode;
    /**
     * Set when isCircleFirmwareOlderThan("1.4.0") returns true. While set, the time limits, bed
     * time, off time, reward row and reward image handlers call showUpgradeRequired instead of
     * opening their screens.
     */
    private boolean featureSupported;
    /**
     * Last drawn pause state, where a profile that has a pause timer counts as paused.
     * updatePauseUi compares against it to choose between an instant or an animated change of the
     * pause buttons.
     */
    private boolean pausedState;
    /**
     * Guard that lets enableTouch bind listeners once. Only disableTouch, onResume or
     * onDataRefreshed set it back to false, and that allows a rebind.
     */
    private boolean touchEnabled;
    
    /*
     * (non-Javadoc)
     * @see com.telleria.circlehome.ui.FadeTransitionActivity#customizeUX()
     */
    @Override
    public void customizeUX()
    {
    	// The UX type is compared case-insensitively, so "Basic" or "BASIC" also selects basic
    	// mode.
    	basicMode = "basic".equalsIgnoreCase(CircleUiUtils.getUxType(getApplicationContext()));

    	/*
         * Hide/show the appropriate text pause flag buttons based on UX Type
         */
    	bindPauseViews();
        
    	// customizeUX reads the rows and the reward views bound in onCreate, so it has to run
    	// after those lookups or these calls would hit null fields.
    	if (basicMode)
    	{
    		// Turn off some settings categories in basic mode
    		
    		insightsRow.setVisibility(View.GONE);
    		insightsDividerRow.setVisibility(View.GONE);
    		bedTimeRow.setVisibility(View.GONE);
    		bedTimeDividerRow.setVisibility(View.GONE);
    		timeLimitsRow.setVisibility(View.GONE);
    		timeLimitsDividerRow.setVisibility(View.GONE);
    		offTimeRow.setVisibility(View.GONE);
    		offTimeDividerRow.setVisibility(View.GONE);
    		
    		rewardImage.setVisibility(View.GONE);
    		profileRewardText.setVisibility(View.GONE);
    		
    		// The standard pause views are hidden first, and then the shared fields are repointed
    		// to the basic ones. After that, disableTouch, enableTouch and updatePauseUi drive
    		// only the basic controls.
    		pauseOnImage.setVisibility(View.GONE);
            pauseOffImage.setVisibility(View.GONE);
            pauseText.setVisibility(View.GONE);
            
            //Override the global props based on basic vs not
            pauseOnImage = basicPauseOnImage;
            pauseOffImage = basicPauseOffImage;
            pauseText = basicPauseText; 
            
            // The tutorial acknowledge button gets a different label in each mode.
            tutorialAckButton.setText(R.string.awesome_exclamation);
    	}
    	else
    	{
    		// Standard mode keeps the standard pause views, hides the basic pause pair and its
    		// text, and also hides the premium row and its divider.
    		basicPauseOffImage.setVisibility(View.GONE);
    		basicPauseOnImage.setVisibility(View.GONE);
    		basicPauseText.setVisibility(View.GONE);
    		
    		premiumRow.setVisibility(View.GONE);
    		premiumDividerRow.setVisibility(View.GONE);
    		
    		tutorialAckButton.setText(R.string.awesome_caps);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent returnIntent) {
        // Results from started screens are not handled here; the call only passes through to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back opens the home activity through CircleUiUtils instead of using the default finish.
        // The toolbar back arrow does the same.
        Logger.logDebug(TAG, "onBackPressed");
        CircleUiUtils.openHomeActivity(this);
    }

    /**
     * Called when the activity is starting. Binds the views of the screen
     * and sets the initial state of the pause badge.
     * 
     * @param savedInstanceState If the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data
     *            it most recently supplied. Otherwise it is null.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        setContentView(R.layout.activity_profile);

        CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        // Seeds pausedState from isPaused alone. updatePauseUi later also counts hasPauseTimer, so
        // with a timer and no pause mode, its first comparison sees a change.
        pausedState = profile.isPaused();
        
        featureSupported = CircleUiUtils.isCircleFirmwareOlderThan("1.4.0");
        // Placeholder usage text, shown until startInsightsLoad replaces it on resume.
        todayUsageText = "0 minutes today";
        
        // Bind to resources and variables
        rewardImage=(ImageView) findViewById(R.id.imgProfileReward);
        pauseBadgeImage=(ImageView) findViewById(R.id.imgPauseBadge);
        
        initialText=(TextView) findViewById(R.id.txtInitial);
        editText=(TextView) findViewById(R.id.txtEdit);
        profileRewardText=(TextView) findViewById(R.id.txtProfileReward);
        devicesMsgText=(TextView) findViewById(R.id.txtDevicesMsg);
        devicesPausedMsgText=(TextView) findViewById(R.id.txtDevicesPausedMsg);
        insightsMsgText=(TextView) findViewById(R.id.txtInsightsMsg);
        filterMsgText=(TextView) findViewById(R.id.txtFilterMsg);
        timeLimitsMsgText=(TextView) findViewById(R.id.txtTimeLimitsMsg);
        bedTimeMsgText=(TextView) findViewById(R.id.txtBedTimeMsg);
        offTimeMsgText=(TextView) findViewById(R.id.txtOffTimeMsg);
        rewardMsgText=(TextView) findViewById(R.id.txtRewardMsg);
        tutorialAckButton=(Button) findViewById((R.id.btnTutAck12));

        settingsPhotoImage=(ImageView) findViewById(R.id.imgProfileSettingsPhoto);
        settingsPhotoImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        contentContainer = (RelativeLayout)findViewById(R.id.profileactivitycontentcontainer);

        devicesRow=(TableRow) findViewById(R.id.tblRowDevices);
        insightsRow=(TableRow)  findViewById(R.id.tblRowInsights);
        filterRow=(TableRow)  findViewById(R.id.tblRowFilter);
        timeLimitsRow=(TableRow)  findViewById(R.id.tblRowTimeLimits);
        bedTimeRow=(TableRow)  findViewById(R.id.tblRowBedTime);
        offTimeRow=(TableRow)  findViewById(R.id.tblRowOffTime);
        rewardRow=(TableRow)  findViewById(R.id.tblRowReward);
        historyRow=(TableRow)  findViewById(R.id.tblRowHistory);
        premiumRow=(TableRow)  findViewById(R.id.tblRowPremium);
        insightsDividerRow=(TableRow)  findViewById(R.id.tblRowInsightsDivider);
        filterDividerRow=(TableRow)  findViewById(R.id.tblRowFilterDivider);
        timeLimitsDividerRow=(TableRow)  findViewById(R.id.tblRowTimeLimitsDivider);
        bedTimeDividerRow=(TableRow)  findViewById(R.id.tblRowBedTimeDivider);
        offTimeDividerRow=(TableRow)  findViewById(R.id.tblRowOffTimeDivider);
        historyDividerRow=(TableRow)  findViewById(R.id.tblRowHistoryDivider);
        premiumDividerRow=(TableRow)  findViewById(R.id.tblRowPremiumDivider);
        rewardDividerRow=(TableRow)  findViewById(R.id.tblRowRewardDivider);
        
        // Shows the placeholder before any insights request has been made.
        insightsMsgText.setText(todayUsageText);    
        // One listener instance is shared. enableTouch and updatePauseUi attach it to the timer
        // image only when the profile is paused with a timer.
        pauseTimerClickListener = new PauseTimerClickListener();
        backImage = (ImageView) findViewById(R.id.imgBack);
    	nameText = (TextView) findViewById(R.id.txtName);
    	pausedText = (TextView) findViewById(R.id.txtPaused);
    	devicesIconImage = (ImageView) findViewById(R.id.imgIcDevices);
    	filterIconImage = (ImageView) findViewById(R.id.imgIcFilter);
    	
		// Set handler for back button
    	backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CircleUiUtils.openHomeActivity(ProfileActivity.this);
            }
        });
        
        // Sets the badge without animation at creation time. The badge fade in updatePauseUi
        // starts from this alpha.
        if (pausedState)
        {
            pauseBadgeImage.setAlpha(1.0f);
        }
        else
        {
            pauseBadgeImage.setAlpha(0.0f);
        }

    }
    
    /**
     * Looks up both the standard and basic pause views. customizeUX calls it and then picks which
     * pair the shared fields keep, so disableTouch, enableTouch and updatePauseUi depend on
     * customizeUX having run first.
     */
    private void bindPauseViews() {
    	// Paused Off Views
        pauseOffImage=(ImageView) findViewById(R.id.imgProfilePauseOff);
        basicPauseOffImage=(ImageView) findViewById(R.id.imgBasicPauseOff);
        
        // Paused On Views
        pauseOnImage=(ImageView)  findViewById(R.id.imgProfilePauseOn);
        basicPauseOnImage=(ImageView)  findViewById(R.id.imgBasicPauseOn);
        
        // Pause Timer View
        pauseTimerImage=(ImageView)  findViewById(R.id.imgProfilePauseTimer);
        pauseText=(TextView) findViewById(R.id.txtProfilePause);
        pauseTimerText=(TextView) findViewById(R.id.txtProfilePauseTimer);
        
        // Basic pause text
        basicPauseText=(TextView) findViewById(R.id.txtBasicPause);
        
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Stops the countdown timer and the looping paused-text animator. Their callbacks would
        // otherwise keep writing to this screen's views after it is destroyed.
        if (pauseCountDownTimer != null)
        {
            pauseCountDownTimer.cancel();
        }
        if (pauseFadeAnimator != null)
        {
            pauseFadeAnimator.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Populate Dynamic Data
        Context context = getApplicationContext();
            
        // Every row below reads the same editable profile instance, which the sync and pause tasks
        // also change.
        CircleProfile profile = CircleProfile.getEditableInstance(context);
        String pid = profile.getPid();
        CircleUiUtils.applyFilterColorsFromEditableProfile(this);
        CircleUiUtils.setProfilePhoto(this, settingsPhotoImage, 10, 10, 10, 15);
        
        settingsPhotoImage.invalidate();
    	if (CircleUiUtils.isPreLollipop()) {
    		CircleUiUtils.setHomeIconPadding(settingsPhotoImage, pid);
    	}
    	settingsPhotoImage.requestLayout();
    	// Resets the badge tag before updatePauseUi runs. With FALSE, a paused profile starts the
    	// background transitions and status bar color again, and an unpaused profile skips
    	// reversing them.
    	settingsPhotoImage.setTag(Boolean.FALSE);
    	
    	// Runs before the deletion check, so the pause state is drawn even for a profile that is
    	// about to finish.
    	updatePauseUi();
    	
    	int colorResId = profile.getColorForAgeCategory(this);
    	editText.setTextColor(colorResId);
    	
    	// Show the local initial loader if we don't already have a bitmap loaded
    	Bitmap bmp = CacheMediator.getInstance().getCachedPhotoBitmap(profile.getPid());
    	// The initial letter shows only when no photo bitmap is cached for this pid and the pid is
    	// not "0". Otherwise the letter view is made invisible but still keeps its space.
    	if (bmp == null && !profile.getPid().equals("0"))
		{
			initialText.setText(profile.getInitial());
			initialText.setVisibility(View.VISIBLE);
		}
		else
		{
			initialText.setVisibility(View.INVISIBLE);
		}
    	
    	int resid = profile.getPauseTimerResIdForAgeLevel(this.getResources());
    	pauseTimerImage.setImageResource(resid);

        // Checked after the photo and pause UI are set up. A deleted profile finishes the activity
        // and returns, which skips the row texts, the sync and the insights load.
        if (profile.isDeleted())
        {
            // Deleted item, bail out of activity
            finish();
            return;
        }

        String ageCategory = profile.getAgeCategory();
        String name = profile.getName();

        nameText.setText(name);
        nameText.setTextColor(colorResId);
        nameText.setSelected(true);
        int defResId = CircleUiUtils.getRippleResIdForAgeCategory(context, ageCategory);
        
        backImage.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        backImage.setBackgroundResource(defResId);
        
        editText.setBackgroundResource(defResId);
        
        int fResId = CircleUiUtils.getFilterIconResId(ageCategory);
        filterIconImage.setImageResource(fResId);
    		
    	// Update row texts

    	touchEnabled = false; // Reset so the touch listeners are rebound
    	enableTouch();
    	
    	String devicesButtonText = "";
    	String devicesText = "";
    	ArrayList<DeviceInfo> deviceList = profile.getDeviceList();
    	if (deviceList != null) {
    		// The count shown is the raw list size, including null entries, while nPaused skips
    		// nulls. For example, three entries with one paused show "3", plus the paused string
    		// with its placeholder replaced by "1".
    		int nDevices = deviceList.size();
    		int nPaused = 0;
    		for (int i = 0; i < nDevices; i++) {
    			DeviceInfo d = deviceList.get(i);
    			if (d == null) {
    				continue;
    			}
    			if (d.isPaused()) {
    				nPaused++;
    			}
    		}
    		devicesButtonText = String.valueOf(nDevices);
    		// With no paused devices the secondary label gets the empty string resource rather
    		// than a paused message.
    		if (nPaused > 0) {
    			String replace = getString(R.string.profiledevicespaused_replace);
    			String format = getString(R.string.profiledevicespaused);
    			devicesText = format.replace(replace, String.valueOf(nPaused));
    		} else {
        		devicesText = getString(R.string.empty);
    		}
    	} else { // No device list parsed
    		// A missing list is shown as zero devices with an empty secondary label.
    		devicesButtonText = String.valueOf(0);
    		devicesText = getString(R.string.empty);
    	}
    	
    	devicesMsgText.setText(devicesButtonText);
    	devicesPausedMsgText.setText(devicesText);
    	
    	String filterButtonText = profile.getTranslatedAgeCategory(getResources());
    	filterMsgText.setText(filterButtonText);

    	int rewardsTodayCount = profile.getRewardCountToday();
    	String rewardsButtonText;
    	// For example, a count of 2 replaces the rewardstoday_replace token in the rewardstoday
    	// string with "2". A count of 0 uses the nonetoday string instead.
    	if (rewardsTodayCount == 0) {
    		rewardsButtonText = getString(R.string.nonetoday); 
    	} else {
    		String rewardsTodayString = getString(R.string.rewardstoday);
    		String rewardsTodayStringReplace = getString(R.string.rewardstoday_replace);
    		rewardsButtonText = rewardsTodayString.replace(rewardsTodayStringReplace, "" + rewardsTodayCount);
    	}
    	rewardMsgText.setText(rewardsButtonText);
    	
    	String timeLimitsText;
    	ArrayList<TimeLimitInfo> timeLimitsList = profile.getTimeLimitsList();
    	// Three outcomes: the off string when time limits are disabled, the nonetoday string when
    	// none are set, and otherwise a count of today's limits.
    	if (!profile.getTimeLimitsEnabled()) {
    		timeLimitsText = getString(R.string.off);
    	} else {
    		boolean hasTimeLimitSet = profile.hasTimeLimitSet();
        	if (!hasTimeLimitSet) {
        		timeLimitsText = getString(R.string.nonetoday);
        	} else {
        		boolean hasWeekend = profile.isWeekendToday();

        		// Today's entries are matched by their day string, "weekend" or "weekdays",
        		// compared case-insensitively.
        		String dayTypeStr = hasWeekend?"weekend":"weekdays";
        		
        		int sayCount = 0;
        		
        		// Counts entries for today's day type with more than zero minutes. For example, on
        		// a weekend, entries of weekend/60, weekend/0 and weekdays/90 give a count of 1.
        		for (int i = 0,j=timeLimitsList.size(); i<j; i++) {
        			TimeLimitInfo ti = timeLimitsList.get(i);
        			int minutes = ti.getTimeLimitMinutesInt();
        			if ((ti.getTimeLimitDaysStr().equalsIgnoreCase(dayTypeStr)) && minutes>0) {
        				sayCount++;
        			}
        		}
        		
        		// The time limits count uses the same offtimestoday template and replace token as
        		// the off time row.
        		String offTimesReplace = getString(R.string.offtimestoday_replace);
        		String offTimesToday = getString(R.string.offtimestoday);
        		timeLimitsText = offTimesToday.replace(offTimesReplace, sayCount+"");
        	}
    	}
    
    	timeLimitsMsgText.setText(timeLimitsText);
    	int colorId = R.color.blue_text;
    	// Blue when the profile reports time limit rewards, gray otherwise. The blue initial value
    	// is always overwritten.
    	if (profile.getTimeLimitRewardCount()>0) {
    		colorId = R.color.blue_text;
    	} else {
    		colorId = R.color.gray;
    	}

    	timeLimitsMsgText.setTextColor(getResources().getColor(colorId));
    	
    	// bedtime
        String bedTimesText = profile.getBedTimeSecondaryTextForToday(context);
    	// The bed time text comes from the profile, and its color follows the bed-time-only reward
    	// count.
    	bedTimeMsgText.setText(bedTimesText);
    	if (profile.getBedTimeOnlyRewardCount()>0) {
    		colorId = R.color.blue_text;
    	} else {
    		colorId = R.color.gray;
    	}

    	bedTimeMsgText.setTextColor(getResources().getColor(colorId));
    	
    	// offtime
    	String offTimeText = "";
    	ArrayList<OffTimeInfo> offTimeList = profile.getOffTimeList();
    	// A null or empty off time list shows the none string. A list whose entries are all
    	// skipped below shows nonetoday instead.
    	if (offTimeList==null || offTimeList.isEmpty()) {
    		offTimeText = getString(R.string.none);
    	} else {
			String offTimesToday = getString(R.string.offtimestoday);
			String offTimesReplace = getString(R.string.offtimestoday_replace);
			
			// Today's index is read from the 7-slot array filled per entry by getApplicableDays.
			int todayDayOfWeek = BedTimeInfo.getCurrentDayOfWeekIdx();
			// One array is reused for every entry, and each entry's getApplicableDays call writes
			// into it before today's slot is read.
			boolean[] applicableDays = new boolean[7];
	
			int sayCountForToday = 0;
			Iterator<OffTimeInfo> itOft = offTimeList.iterator();
			while (itOft.hasNext()) {
				OffTimeInfo offTimeInfo = itOft.next();
				// Disabled off times are not counted.
				if (!offTimeInfo.isEnabled()) {
					continue;
				}
				
				// Off times that already have a reward today are left out of the count.
				if (profile.getOffTimeRewardToday(offTimeInfo.getId())>0) {
					continue;
				}
				
				offTimeInfo.getApplicableDays(applicableDays);
				if (applicableDays[todayDayOfWeek]) {
					sayCountForToday++;
				}
			}
			
			if (sayCountForToday==0) {
				offTimeText = getString(R.string.nonetoday);
			} else {
				offTimeText = offTimesToday.replace(offTimesReplace, sayCountForToday+"");
			}
    	}

    	offTimeMsgText.setText(offTimeText);
    	// The off time color follows the off-time-only reward count: blue when above zero, gray
    	// otherwise.
    	if (profile.getOffTimeOnlyRewardCount()>0) {
    		colorId = R.color.blue_text;
    	} else {
    		colorId = R.color.gray;
    	}
    	offTimeMsgText.setTextColor(getResources().getColor(colorId));
    	
		Logger.logDebug(TAG, "dirty flag="+profile.isDirty());
		// A dirty profile starts a sync from the Circle device. The sync disables touch and shows
		// the loading overlay until it finishes or times out.
		if (profile.isDirty()) {
			startSyncProfile();
		}
		
		// The insights row is hidden in basic mode, so usage totals are requested only in standard
		// mode.
		if (!basicMode) {
			startInsightsLoad();
		}
		
        // The content root is invalidated and laid out again so the updated rows redraw. It is
        // then handed to TutorialManager with the PROFILE tutorial type.
        View view = this.findViewById(android.R.id.content);

    	// Post an invalidate and requestLayout() of the content view
    	view.postInvalidate();
    	view.requestLayout();
    	
        // Setup the view for the tutorial passing the view object into the
        // tutorial manager and the tutorial enum for this activity.
    	TutorialManager.getInstance().setView(view, TutorialList.TutorialType.PROFILE);
    	
    	AppEventProxy.logEvent(EventType.RESUME_ACTIVITY_PROFILE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telleria.circlehome.ui.FadeTransitionActivity#onDataRefreshed()
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Resetting the flag lets enableTouch rebind the listeners against the refreshed profile.
        // It also cancels any stored sync task.
        touchEnabled = false;
        enableTouch();
    }

    // PRIVATE SUPPORT METHODS
	private void disableTouch()
    {
        // Clears every listener that enableTouch binds; the toolbar back arrow is left as it is.
        // Because touchEnabled becomes false, the next enableTouch call rebinds everything.
        Logger.logDebug(TAG, "disableTouchForActivity");
        touchEnabled = false;
        devicesRow.setOnClickListener(null);
        insightsRow.setOnClickListener(null);
        filterRow.setOnClickListener(null);
        timeLimitsRow.setOnClickListener(null);
        bedTimeRow.setOnClickListener(null);
        offTimeRow.setOnClickListener(null);
        rewardRow.setOnClickListener(null);
        historyRow.setOnClickListener(null);
        pauseOffImage.setOnClickListener(null);
        pauseOnImage.setOnClickListener(null);
        rewardImage.setOnClickListener(null);
        pauseTimerImage.setOnClickListener(null);
        editText.setOnClickListener(null);
        premiumRow.setOnClickListener(null);
    }
    
    /**
     * Rebinds all the row and pause control listeners from the current profile state. Callers
     * include onResume, onDataRefreshed and each task's completion path.
     */
    private void enableTouch()
    {
        Logger.logDebug(TAG, "enableTouchForActivity");
        // Runs before the touchEnabled guard. So each call with a stored syncTask cancels it, even
        // a task that has already finished, and removes the loading overlay.
        if (syncTask!=null) {
        	Logger.logDebug(TAG, "Tried to cancel sync profile task: isCancelled="+syncTask.isCancelled()+", cancelSuccess="+syncTask.cancel(true));
        	removeSyncFragment();
        }
        
        // A second call after a successful bind returns here, keeping the existing listeners.
        if (touchEnabled)
        {
            Logger.logDebug(TAG, "enableTouchForActivity touch already enabled, skipping");
            return;
        }

        touchEnabled = true;
        final Context context = getApplicationContext();
        CircleProfile profile = CircleProfile.getEditableInstance(context);

        devicesRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Intent intent = new Intent();
            	intent.setClass(context, ProfileDevicesActivity.class);
            	startActivity(intent);
            }
        });

        float alpha = 1f;
        String ageCategory = profile.getAgeCategory();
        // A profile whose age category matches the filternone_notranslate string counts as
        // disabled. Its insights, time limits and history rows drop to 0.5 alpha, lose their
        // ripple background, and get no click listener below.
        boolean disabled = getString(R.string.filternone_notranslate).equalsIgnoreCase(ageCategory);
        if (disabled) {
        	alpha = 0.5f;
        	insightsRow.setAlpha(alpha);
            timeLimitsRow.setAlpha(alpha);
            historyRow.setAlpha(alpha);
            // The bed time and off time rows keep full alpha in both cases and stay clickable.
            bedTimeRow.setAlpha(1f);
            offTimeRow.setAlpha(1f);
            insightsRow.setBackground(null);
            timeLimitsRow.setBackground(null);
            historyRow.setBackground(null);
        } else {
        	insightsRow.setAlpha(1f);
            timeLimitsRow.setAlpha(1f);
            bedTimeRow.setAlpha(1f);
            offTimeRow.setAlpha(1f);
            historyRow.setAlpha(1f);
            insightsRow.setBackgroundResource(R.drawable.ripple_grayonwhite);
            timeLimitsRow.setBackgroundResource(R.drawable.ripple_grayonwhite);
            historyRow.setBackgroundResource(R.drawable.ripple_grayonwhite);
        }

        if (!disabled) {
        	insightsRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Logger.logDebug(TAG, "mTblRowInsights clicked");
                    Intent intent = new Intent();
                    intent.setClass(context, InsightsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
        	insightsRow.setOnClickListener(null);
        }

        filterRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Logger.logDebug(TAG, "mTblRowFilterLevel clicked");
                Intent intent = new Intent();
                intent.setClass(context, FilterSettingsActivity.class);
                startActivity(intent);
            }
        });

        if (!disabled) {
        	timeLimitsRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Logger.logDebug(TAG, "mTblRowTimeLimits clicked");
                    // Older firmware gets the upgrade prompt instead of the time limits screen.
                    // The bed time, off time, reward row and reward image handlers below follow
                    // the same rule.
                    if (featureSupported) {
                    	showUpgradeRequired();
                    } else {
                    	Intent intent = new Intent();
                        intent.setClass(context, TimeLimitsActivity.class);
                        startActivity(intent);
                    }
                }
            });
        } else {
        	timeLimitsRow.setOnClickListener(null);
        }
        
        
        bedTimeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Logger.logDebug(TAG, "mTblRowBedTime clicked");
                if (featureSupported) {
                	showUpgradeRequired();
                } else {
                	Intent intent = new Intent();
                	intent.setClass(context, BedTimeSummaryActivity.class);
                	startActivity(intent);
                }
            }
        });

        offTimeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Logger.logDebug(TAG, "mTblRowOffTime clicked");
                if (featureSupported) {
                	showUpgradeRequired();
                } else {
                	Intent intent = new Intent();
                	intent.setClass(context, OffTimeSummaryActivity.class);
                	startActivity(intent);
                }
            }
        });

        // Show the reward row only if there are rewards today and the UX is not basic
        if (profile.getRewardCountToday()>0 && !basicMode) {
        	rewardRow.setVisibility(View.VISIBLE);
        	rewardDividerRow.setVisibility(View.VISIBLE);
            rewardRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Logger.logDebug(TAG, "mTblRowReward clicked");
                    if (featureSupported) {
                    	showUpgradeRequired();
                    } else {
	                    Intent intent = new Intent();
	                    intent.setClass(context, RewardSummaryActivity.class);
	                    startActivity(intent);
                    }
                }
            });
        } else {
            // A hidden reward row also has its listener cleared, together with its divider being
            // hidden.
            rewardRow.setOnClickListener(null);
            rewardRow.setVisibility(View.GONE);
            rewardDividerRow.setVisibility(View.GONE);
        }
        
        String pid = profile.getPid();
        CacheMediator cm = CacheMediator.getInstance();
        
        // Both pause images call togglePause, which chooses between pausing, resuming and removing
        // the timer from the profile's current mode and timer.
        pauseOffImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Logger.logDebug(TAG, "mImgPauseOff onClick");
                togglePause();
            }
        });
        
        pauseOnImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Logger.logDebug(TAG, "mImgPauseOff onClick");
                togglePause();
            }
        });
        // disableTouch cleared the timer listener; updatePauseUi sets it when paused with a timer
        if (profile.isPaused() && profile.hasPauseTimer()) {
            pauseTimerImage.setOnClickListener(pauseTimerClickListener);
        }
        
        rewardImage.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Logger.logDebug(TAG, "mImgReward onClick");
                        if (featureSupported) {
                        	showUpgradeRequired();
                        } else {
	                        Intent intent = new Intent();
	                        intent.setClass(context, RewardCreateActivity.class);
	                        startActivity(intent);
	                        AppEventProxy.logEvent(EventType.CLICK_PROFILEREWARD);
                        }
                    }
                });
        
        // The cached pause timers are only logged here; nothing in this loop changes the UI.
        ArrayList<PauseInfo> timers = CacheMediator.getInstance().getCachedPauseTimers();
        if (timers!=null) {
        	for (PauseInfo pi : timers) {
        		Logger.logDebug(TAG, "timeremaining"+pi.getTimeRemainingSecs());
        	}
        }
        
        editText.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, EditProfileActivity.class);
                        // The edit screen is opened with the add-profile extra set to false.
                        intent.putExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", false);
                        startActivity(intent);
                        AppEventProxy.logEvent(EventType.CLICK_PROFILEEDIT);
                    }
                });

        // history row
        if (!disabled) {
        	historyRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                	Intent intent = new Intent();
                    intent.setClass(context, HistoryActivity.class);
                    startActivity(intent);
                }
            });
        } else {
        	historyRow.setOnClickListener(null);
        }

        // premium row opens the feature list
        premiumRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	Intent intent = new Intent();
                intent.setClass(context, OBFeatureListActivity.class);
                startActivity(intent);
                AppEventProxy.logEvent(EventType.CLICK_PROFILEPREMIUM);
            }
        });
        
    }
    
    private void updateUsageText() {
    	// Posting onto the label makes the update run on the UI thread. That lets the insights
    	// callbacks call this method without knowing their thread.
    	insightsMsgText.post(new Runnable() {
			@Override
			public void run() {
				CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
				
				String ageCategory = profile.getAgeCategory();
				// Compares against the literal "None", ignoring case, and blanks the usage text
				// for that category.
				boolean disabled = "None".equalsIgnoreCase(ageCategory);
				if (disabled) {
					todayUsageText = "";
				}
				
				insightsMsgText.setText(todayUsageText);
				insightsMsgText.invalidate();
			}
		});
    }

    /**
     * Called to remove the progress 'sync circle' progress fragment
     */
    private void removeSyncFragment() {
    	// Does nothing when no overlay was added.
    	if (syncFragment == null)
    	{
    		return;
    	}
    	
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft;
    	try
    	{
    		// commit throws IllegalStateException once the activity state has been saved. The
    		// exception is logged and the overlay stays attached.
    		ft = fm.beginTransaction();
    		ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
    		.remove(syncFragment)
    		.commit();
    		Logger.logDebug(TAG, "Removed sync ui fragment");
    	}
    	catch (IllegalStateException e)
    	{
    		Logger.logDebugThrowable(TAG, "", e);
    	}
    }
    

    /**
     * Called to initiate the 'sync profile from circle' workflow
     */
    private void startSyncProfile()
    {
    	final Context context = getApplicationContext();
		
		// Background sync task. Its doInBackground waits for the profile sync listener and returns
		// null whether the sync succeeded, failed or timed out.
		syncTask = new FragmentAsyncTask(null)
		{
			// Volatile because the sync callbacks write it on whatever thread they run on, while
			// the background thread polls it.
			private volatile boolean syncDone = false;
			
			protected void onCancelled(Void result) {
				super.onCancelled(result);
				Logger.logDebug(TAG, "onCancelled mSyncProfileTask");
			};
			
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				Logger.logDebug(TAG, "onPostExecute mSyncProfileTask");
			}
			
			protected Void doInBackground(Void... params)
			{
				syncDone = false;
				
				CircleProfile profile = CircleProfile.getEditableInstance(context);
				profile.syncProfileWithCircle(context, new SyncProfileListener()
				{
					
					@Override
					public void onSyncComplete()
					{
						Logger.logDebug(TAG, "onSyncComplete");
						// The flag is set before posting enableTouch. On the UI thread,
						// enableTouch then cancels this task and removes the loading overlay.
						syncDone = true;
						ProfileActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								enableTouch();
							}
						});

						// Pending crash reports are sent only after a successful sync.
						CrashReporter.reportPending(getApplicationContext());
					}

					@Override
					public void onSyncFailed(String serverErrorMsg)
					{
						Logger.logDebug(TAG, "onSyncFailed " + serverErrorMsg);
						// On failure, a toast and enableTouch are posted to the UI thread, and
						// then the wait loop is released.
						ProfileActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(context, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
								enableTouch();
							}
						});
						syncDone = true;
					}
				});

				// Spins with Thread.yield until a callback sets syncDone, but gives up after 20000
				// ms. For example, a sync answering after 25 seconds lets doInBackground return at
				// about 20 seconds.
				long startcheck = System.currentTimeMillis();
				while (!syncDone)
				{
					Thread.yield();
					if (System.currentTimeMillis() - startcheck > 20000L)
					{
						break;
					}
				}
				return null;
			}
		};
		

		// Any previous overlay is removed in the same transaction that adds the new one, so only
		// one loading fragment is attached.
		Fragment lastFragment = syncFragment;
		syncFragment = new SyncLoadingFragment(syncTask);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		
		if (lastFragment!=null) {
			ft.remove(lastFragment);
		}
		
		ft
		.add(R.id.profileactivityrootcontainer, syncFragment)
		.commit();

		
		// Touch is disabled after the overlay transaction is committed. From then on, only
		// enableTouch restores the controls.
		disableTouch();
    }
    
    /**
     * Deletes the profile's pause timer while the sync fragment is shown
     */
    protected void startDisablePauseTask()
    {
        // Removes the pause timer on the Circle device while the loading overlay is shown. This is
        // reached from togglePause when the profile is paused with a timer.
        final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
        syncTask = new FragmentAsyncTask() 
		{
        	private volatile boolean done = false;
			// Not volatile. onSuccess writes it before the volatile done flag, so the waiting
			// thread sees true once it reads done.
			private boolean success = false;
			
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
                // Touch comes back whatever the result. Only success redraws the pause UI, and
                // failure shows a connection toast.
                enableTouch();
                if (this.success)
                {
                	ProfileActivity.this.updatePauseUi();
                }
                else
                {
        			Toast.makeText(getApplicationContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
                }
			}

			@Override
            protected Void doInBackground(Void... params)
            {
                CircleMediator.deleteProfilePauseTimer(getApplicationContext(), new RetryableCommand()
                {
					@Override
					public void onFailure(String data)
					{
						Logger.logDebug(TAG, "disablePauseAndDeleteTimer onFailure" + data);
						done = true;
						success = false;
					}

					@Override
					public void onSuccess(String data)
					{
						Logger.logDebug(TAG, "disablePauseAndDeleteTimer onSuccess" + data);
						success = true;
						done = true;
					}
                }, profile);
                
                // Polls every 300 ms until a callback sets done. There is no time limit, and an
                // interrupt is only logged before the loop continues.
                while (!done)
                {
                	try
                	{
                		Thread.sleep(300);
                	}
                	catch (InterruptedException e)
                	{
                		Logger.logDebug(TAG, "Interrupted-waiting for update");
                	}
                }
        		
                return null;
            }
        };
        
		// Adds the overlay without removing an earlier syncFragment first, unlike startSyncProfile
		// and onTimerSaved.
		syncFragment = new SyncLoadingFragment(syncTask);
		getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
		.add(R.id.profileactivityrootcontainer, syncFragment)
		.commit();

        disableTouch();
    
        
    }
    
    /**
     * Used to handle clicks on the 'temporary pause' flag
     */
    private class PauseTimerClickListener implements android.view.View.OnClickListener
    {
        
        /**
         * Opens the timed pause dialog. The edit argument is true when the profile already has a
         * pause timer; the result comes back through onTimerSaved or onTimerCancelled.
         */
        public void onClick(View v)
        {
        	// Present a new dialog to choose how long of a temporary pause is desired
        	TimedPauseFragment dialog = new TimedPauseFragment();
        	Bundle args = new Bundle();
        	CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
            args.putBoolean("com.telleria.circlehome.ARG_PAUSETIMER_EDIT", profile.hasPauseTimer());
            dialog.setArguments(args);
        	dialog.show(getSupportFragmentManager(), "pausetimerdialog");
        }
    }

	@Override
	public void onTimerCancelled(DialogFragment dialog) {
		// Cancelling the dialog only logs; the pause state and touch are left unchanged.
		Logger.logDebug(TAG, "onDialogCancel");
	}

	@Override
	public void onTimerSaved(DialogFragment dialog, final int duration) {
		// Asks the Circle device to pause the profile with a timer of the chosen duration. This
		// runs behind a new loading overlay, and the previous overlay is removed in the same
		// transaction.
		Logger.logDebug(TAG, "onDialogSave duration: "+duration);
		
		// Save the new profile's pause timer
		FragmentAsyncTask pauseTimerTask = new FragmentAsyncTask() 
		{
			private boolean success = false;
			private volatile boolean done = false;
			
			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				if (this.success)
                {
                	ProfileActivity.this.updatePauseUi();
                }
				enableTouch();
			}
			
			@Override
            protected Void doInBackground(Void... params)
            {
				// Both flags are reset at the start of doInBackground before the request is sent.
				success = false;
				done = false;
                final CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
                // The duration is sent as its decimal string, so 30 goes out as "30".
                CircleMediator.pauseProfileAndAddTimer(getApplicationContext(), new RetryableCommand()
                {
					@Override
					public void onFailure(String data)
					{
						success = false;
						done = true;
					}

					@Override
					public void onSuccess(String data)
					{
						success = true;
						done = true;
					}
                }, profile, String.valueOf(duration));
                
                // Polls every 300 ms with no time limit until the callback sets done.
                while (!done)
                {
                	try
                	{
                		Thread.sleep(300);
                	}
                	catch (InterruptedException e)
                	{
                		Logger.logDebug(TAG, "pauseTimerTask interrupt");
                	}
                }
                return null;
            }
		};
		
		Fragment lastFragment = syncFragment;
		syncFragment = new SyncLoadingFragment(pauseTimerTask);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft
		.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		
		if (lastFragment!=null) {
			ft.remove(lastFragment);
		}
		
		ft
		.add(R.id.profileactivityrootcontainer, syncFragment)
		.commit();
		
		// Touch stays disabled until onPostExecute calls enableTouch. Only a successful save
		// redraws the pause UI, and a failure shows no toast.
		disableTouch();
	}
	
    /**
     * Called to initiate the insights totals http command 
     */
    protected void startInsightsLoad()
    {	
    	// The waiting text is shown at once, then replaced when the usage totals callback runs.
    	todayUsageText = getString(R.string.waitingforcircle);
    	updateUsageText();
    	
    	insightsCommand = CircleMediator.queryTodayUsageTotals(getApplicationContext(), new RetryableCommand()
    	{	
			@Override
			public void onFailure(String data)
			{
				//0 minutes
				String spaceMinuteString = " "+getString(R.string.timestamp_minutes);
				String todayString = " "+getString(R.string.today);
				// A failed request shows zero usage as "0", the minutes string and the today
				// string, each joined after a space.
				String last24zeroMinString = "0"+spaceMinuteString+todayString;
				todayUsageText = last24zeroMinString;
				updateUsageText();
			}
			
			@Override
			public void onSuccess(String data)
			{
				// The response is parsed as a whole number of minutes and formatted by
				// CircleUiUtils. The today suffix is lowercased only on this path.
				int minutes = Integer.valueOf(data); //minutes
				String spaceMinuteString = CircleUiUtils.formatMinuteCountSummary(getApplicationContext(), minutes);
				String todayString = " "+getString(R.string.today).toLowerCase();

				String last24MinString = spaceMinuteString+todayString;
				
				todayUsageText = last24MinString;
				Logger.logDebug(TAG, "Insights today usage totals result: "+data+", minutes="+minutes);
				updateUsageText();
			}
    	});
    }
    
    /**
     * Used on the main profile list item to toggle the pause state of the profile
     * For directly changing pause without worrying about optional timer
     */
    protected void togglePause() {
    	CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
    	boolean ppausemode = profile.isPaused();
    	boolean hastimer;
    	hastimer = profile.hasPauseTimer();
    	// Not paused with no timer pauses, and paused with no timer resumes. Paused with a timer
    	// deletes the timer through startDisablePauseTask.
    	if (!ppausemode && !hastimer) {
	    	setPauseMode(true);
    	} else if (ppausemode && !hastimer) {
	    	setPauseMode(false);
    	} else if (ppausemode && hastimer) {
    		startDisablePauseTask();
    	} else {
    		// The remaining case, a timer without pause mode, is only logged, and the tap does
    		// nothing.
    		Logger.logDebug(TAG, "error should never occur");
    	}
    }
    
    /**
     * Updates the pause controls, badge and colors to match the profile's
     * pause state
     */
    protected void updatePauseUi()
	{
    	// Initialize animations and colors
        int statuscolor = getResources().getColor(R.color.statusbarblue);
    	// The age category color is used to restore the status bar when the pause tint is
    	// reversed.
    	CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
    	int colorid = profile.getColorForAgeCategory(this);
    	boolean paused = profile.isPaused();
    	boolean hastimer = profile.hasPauseTimer();
    	    
    	// Unchanged pause state: apply the animations instantly
    	long duration = -1;
    	// If the drawn state matches the new one, duration becomes 0 and the pause button fades
    	// apply instantly. For example, resuming with the profile still paused gives 0, while a
    	// change from unpaused to paused keeps -1 and the animation resources' own durations.
    	if (this.pausedState == (paused || hastimer))
    	{
    		duration = 0;
    	}
    	
		// Stored before any drawing, so later calls compare against this state.
		this.pausedState = (paused || hastimer);
    	
		// Cancel active animations
        if (pauseFadeAnimator != null)
        {
        	// Running animators are cancelled so two fades never write the same view at once.
        	pauseFadeAnimator.cancel();
        }
        if (badgeFadeAnimator != null)
        {
        	badgeFadeAnimator.cancel();
        }
        
        TransitionDrawable photoBg =
                (TransitionDrawable) settingsPhotoImage.getBackground();
        TransitionDrawable contentBg = (TransitionDrawable) contentContainer.getBackground();
        TransitionDrawable toolbarBg = (TransitionDrawable) toolbar.getBackground();
        // Cross-fading is turned on only when all three backgrounds are present. The same check
        // guards the transitions below.
        if (photoBg != null && contentBg != null && toolbarBg != null)
        {
            photoBg.setCrossFadeEnabled(true);
            contentBg.setCrossFadeEnabled(true);
            toolbarBg.setCrossFadeEnabled(true);
        }
        
        // The tag must hold a Boolean before this line runs. onResume sets it before its first
        // call, and this method flips it when the paused tint is applied or removed.
        boolean hasBadgeNow = (Boolean) settingsPhotoImage.getTag();
        float lastBadgeAlpha = pauseBadgeImage.getAlpha();
    	
        // Update the animations based on latest data
        if (pausedState)
        {  	
            // The four keyframes are spaced evenly over 2000 ms and reverse forever. The paused
            // text holds at 0 for about 667 ms, fades in over about 667 ms, and holds at 1 for
            // about 667 ms before playing back.
            pauseFadeAnimator = ValueAnimator.ofFloat(0.0f, 0.0f, 1f, 1f);
            pauseFadeAnimator.setDuration(2000);
            pauseFadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pauseFadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pauseFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                	float value = (Float) animation.getAnimatedValue();
                	pausedText.setAlpha(value);
                	// The name fades in the opposite direction, so the name and the paused label
                	// swap places.
                	nameText.setAlpha(1 - value);
                }
            });

            pauseFadeAnimator.start();
            
            // Fade the "paused" badge in
            float newBadgeAlpha = 1f;
            // The badge fades over 360 ms from its current alpha. An interrupted fade therefore
            // resumes from where it stopped instead of jumping.
            badgeFadeAnimator = ValueAnimator.ofFloat(lastBadgeAlpha, newBadgeAlpha);
            badgeFadeAnimator.setDuration(360);
            badgeFadeAnimator.setRepeatCount(0);
            badgeFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                	float value = (Float) animation.getAnimatedValue();
                	pauseBadgeImage.setAlpha(value);
                }
            });
            badgeFadeAnimator.start();
            
            // Backgrounds and the status bar change only when the tag says the paused tint is not
            // already applied. That stops a second call from running the transitions again.
            if (!hasBadgeNow)
            {
            	if (photoBg != null && contentBg != null && toolbarBg != null)
				{
					photoBg.startTransition(360);
					contentBg.startTransition(360);
					toolbarBg.startTransition(360);
					
				}
                CircleUiUtils.setStatusBarColor(ProfileActivity.this, statuscolor);
            	
                settingsPhotoImage.setTag(Boolean.TRUE);
            }
            
            // The active button is brought to the front so it sits above the other button and
            // receives its taps.
            pauseOnImage.bringToFront();		        
        }
        else
        {
        	// Fade the "Paused" badge out
        	float newBadgeAlpha = 0f;
        	badgeFadeAnimator = ValueAnimator.ofFloat(lastBadgeAlpha, newBadgeAlpha);
        	badgeFadeAnimator.setDuration(360);
        	badgeFadeAnimator.setRepeatCount(0);
        	badgeFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator animation)
                {
                	float value = (Float) animation.getAnimatedValue();
                	pauseBadgeImage.setAlpha(value);
                }
            });
            badgeFadeAnimator.start();
        	
        	// The name and paused label are set directly without animation when not paused.
        	nameText.setAlpha(1f);
        	pausedText.setAlpha(0f);
            // The tint is reversed only if the tag says it was applied, and the status bar returns
            // to the age category color.
            if (hasBadgeNow)
            {
            	if (photoBg != null && contentBg != null && toolbarBg != null)
				{
					photoBg.reverseTransition(360);
					contentBg.reverseTransition(360);
					toolbarBg.reverseTransition(360);
					
				}
            	CircleUiUtils.setStatusBarColor(ProfileActivity.this, colorid);
            	
            	settingsPhotoImage.setTag(Boolean.FALSE);
            }
            pauseOffImage.bringToFront();
        }
        
        
    	Animation onAnim, offAnim;
        String text = "";
        // Four combinations of pause mode and timer choose the label, which pause image fades in,
        // and whether the countdown is shown.
        if (!paused && !hastimer)
        {
        	Logger.logDebug(TAG, "updatePauseUI Not Paused and No Timer");
        	text = getString(R.string.pause_caps);
        	onAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        	offAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        	pauseTimerImage.setVisibility(View.INVISIBLE);
        	pauseTimerText.setVisibility(View.GONE);
        	// Without a timer, the countdown is hidden and its listener cleared, even if
        	// enableTouch attached one earlier.
        	pauseTimerImage.setOnClickListener(null);
        }
        else if (paused && !hastimer)
        {
        	onAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        	offAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        	Logger.logDebug(TAG, "updatePauseUI Paused but No Timer");
        	text = getString(R.string.resume_caps);
        	pauseTimerImage.setVisibility(View.INVISIBLE);
        	pauseTimerText.setVisibility(View.GONE);
        	pauseTimerImage.setOnClickListener(null);
        }
        else if (paused && hastimer)
        {
        	Logger.logDebug(TAG, "updatePauseUI Paused and Timer");
        	onAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        	offAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        	text = getString(R.string.resume_caps);
        	pauseTimerImage.setVisibility(View.VISIBLE);
        	pauseTimerText.setVisibility(View.VISIBLE);
        	// The countdown image becomes clickable, so the timer can be edited through the
        	// dialog.
        	pauseTimerImage.setOnClickListener(pauseTimerClickListener);
        	if (pauseCountDownTimer != null)
        	{
        		pauseCountDownTimer.cancel();
        	}
        	// The cached timer's remaining seconds are turned into milliseconds, ticking each
        	// second. For example, 125 seconds starts at 125000 ms, and onTick formats each
        	// remaining value.
        	PauseInfo pinfo = CacheMediator.getInstance().getCachedProfilePauseTimer(profile.getPid());
        	pauseCountDownTimer = new CountDownTimer(pinfo.getTimeRemainingSecs()*1000L, 1000L)
			{
				
				@Override
				public void onTick(long millisUntilFinished)
				{
					pauseTimerText.setText(CircleUiUtils.formatElapsedTime(millisUntilFinished));
				}
				
				@Override
				public void onFinish()
				{
					Logger.logDebug(TAG, "onFinish");
					// When the countdown ends, only the local mode is set to "Filter", with no
					// remote call, and then the UI is redrawn as not paused.
					profile.setMode("Filter");
					updatePauseUi();
				}
			};
			pauseCountDownTimer.start();        
        }
        else
        {
        	Logger.logDebug(TAG, "updatePauseUI Not Paused and Timer");
        	onAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        	offAnim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        	text = "";
        	// A timer without pause mode gets an empty label and always uses the animations' own
        	// durations.
        	duration = -1;
        }
        
        pauseText.setText(text);

        // Fill-after keeps each image at its final alpha after the fade ends; without it, both
        // buttons would go back to their layout alpha.
        onAnim.setFillAfter(true);
        offAnim.setFillAfter(true);
        if (duration!=-1) {
        	onAnim.setDuration(duration);
        	offAnim.setDuration(duration);
        }
        pauseOnImage.startAnimation(onAnim);
        pauseOffImage.startAnimation(offAnim);
	}
    
    /**
     * Sets the profile's mode to "Pause" or "Filter" locally, sends the change to the Circle
     * device behind a loading overlay, and restores the previous mode if the request fails.
     */
    protected void setPauseMode(final boolean pause)
	{
		final Context context = getApplicationContext();
		final CircleProfile profile = CircleProfile.getEditableInstance(context);
		final String prevMode = profile.getMode();
		final String newMode = pause ? "Pause" : "Filter";
		// The mode is set before the request so the UI can read it. prevMode holds the value to
		// restore.
		profile.setMode(newMode);
		syncTask = new FragmentAsyncTask()
		{
			private volatile boolean done = false;
			private boolean success = false;
			
			@Override
			protected Void doInBackground(Void... params)
			{
				// The profile is fetched again inside the background thread and sent with the
				// requested pause flag.
				CircleMediator.pauseUser(context, CircleProfile.getEditableInstance(context), pause, new RetryableCommand()
				{
					@Override
					public void onSuccess(String data)
					{
						Logger.logDebug(TAG, "updateRemotePauseEnabled result=" + data);
						success = true;
						done = true;
					}

					@Override
					public void onFailure(String data)
					{
						Logger.logDebug(TAG, "updateRemotePauseEnabled error=" + data);
						done = true;
						success = false;
					}
				});

				// Polls every 300 ms with no time limit until the callback sets done.
				while (!done)
				{
					try
					{
						Thread.sleep(300);
					}
					catch (InterruptedException e)
					{
						Logger.logDebug(TAG, "Interrupted-waiting updateRemotePauseEnabled");
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				// Touch is restored first. Success then redraws the pause UI, and failure shows a
				// toast and puts prevMode back without redrawing.
				enableTouch();
				
				if (success)
				{
					updatePauseUi();
				}
				else
				{
					Toast.makeText(context, getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
					profile.setMode(prevMode);
				}
			}

		};
		
		// Unlike the other task starters, this one disables touch before adding the overlay, and
		// it does not remove any earlier syncFragment.
		disableTouch();
		syncFragment = new SyncLoadingFragment(syncTask);
		getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
		.add(R.id.profileactivityrootcontainer, syncFragment)
		.commit();
	}

    
}
