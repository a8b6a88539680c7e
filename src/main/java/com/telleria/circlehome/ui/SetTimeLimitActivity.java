/*
 * Android screen that lets the user choose one platform's time limit in the editable profile and
 * save it with a background task. onCreate reads the platform extras, copies the profile's
 * time-limit list for restore on back, then finds or creates this platform's limit objects:
 * weekday and weekend ones when the profile has a weekend string, otherwise a single one. The tabs
 * and number picker then edit those objects in place inside the profile's own list. The save
 * button starts SaveTimeLimitTask, first asking for confirmation when limits are disabled. A
 * finished task either closes the screen with RESULT_OK or shows a toast and keeps the edits,
 * while back press restores the copied list and dirty flag.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.SetTimeLimitsTask;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.utils.Validation;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class SetTimeLimitActivity extends ToolbarBaseActivity {

    private static final String TAG = SetTimeLimitActivity.class.getName();

    private TabLayout tabLayout;
    private ImageView platformIcon;
    private TextView instructionsText;
    private NumberPicker timeLimitPicker;
    private Button saveButton;

    private String platformName;
    private String platformId;
    private int platformIdNum;
    private boolean hasWeekend;
    private int selectedTabIndex;

    /**
     * Limits matched or created for this platform; currentLimit always points at one of them (or
     * at the single limit when there is no weekend), and the picker writes into it.
     */
    private TimeLimitInfo weekdayLimit;
    private TimeLimitInfo weekendLimit;
    private TimeLimitInfo currentLimit;

    //  Copy of original profile time limit info with no changes made by user
    private ArrayList<TimeLimitInfo> timeLimitsCopy;
    //  Profile time limit list that holds the limit objects edited on this screen
    private ArrayList<TimeLimitInfo> timeLimitsEdited;
    //  Original profile dirty flag: do not modify this value
    private boolean wasDirty;

    private ConfirmClickListener clickListener;

    private FragmentAsyncTask task;
    private SyncLoadingFragment taskFragment;

    /**
     * The previous fragment is passed along so the helper can swap it for the one tied to the new
     * task; controls stay disabled until SaveTimeLimitTask.onPostExecute re-enables them.
     */
    private void startSaveTask() {
        Context appContext = getApplicationContext();
        CircleProfile profile = CircleProfile.getEditableInstance(appContext);

        SyncLoadingFragment oldFragment = taskFragment;
        task = new SaveTimeLimitTask(appContext, profile);
        taskFragment = CircleUiUtils.addFragmentWithAnimation(
                getSupportFragmentManager(), oldFragment,
                task);

        setControlsEnabled(false);
    }

    /**
     * Only the save button's enabled state is touched here; its click listener and alpha are
     * managed separately by the picker callback.
     */
    private void setControlsEnabled(boolean enabled) {
        tabLayout.setEnabled(enabled);
        timeLimitPicker.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    @Override
    protected int getContentLayoutId() {return R.layout.activity_settimelimit;}

    @Override
    protected void initContent() {
        setStyleWithText(R.color.timelimitsred,
                R.drawable.ripple_timelimitsredonwhite,
                R.string.timelimits);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Logger.logDebug(TAG, "onBackPressed");
        //  Ignore double backs when task is running
        if (task != null &&
                task.getStatus() == AsyncTask.Status.RUNNING &&
                taskFragment != null) {
            taskFragment.animateBackPress();
        } else {
            Context appContext = getApplicationContext();
            CircleProfile profile = CircleProfile.getEditableInstance(appContext);
            // Putting back timeLimitsCopy drops both picker edits and any limits appended in
            // onCreate, and wasDirty undoes the dirty flag the edits may have set.
            profile.setTimeLimitsList(timeLimitsCopy);
            profile.setDirtyFlag(wasDirty);
            Logger.logDebug(TAG, "onBackPressed profile restoreDirtyFlag="+wasDirty);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabLayout = findViewById(R.id.tabTimeLimitDaysSwitch);
        platformIcon = findViewById(R.id.imgTimeLimitPlatform);
        instructionsText = findViewById(R.id.txtSetTimeLimitInstructions);
        timeLimitPicker = findViewById(R.id.npTimeLimit);
        saveButton = findViewById(R.id.btnSetTimeLimit);

        Intent intent = getIntent();
        //  Set platform vars from extras sent by parent activity
        platformName = intent.getStringExtra("com.telleria.circlehome.EXTRA_PLATFORM");
        platformId = intent.getStringExtra("com.telleria.circlehome.EXTRA_PLATFORMID");
        if (platformName == null) {
            platformName = "";
        }
        // -1 stands for no platform id; an empty id string leaves it there, otherwise the string
        // is parsed as a decimal integer.
        platformIdNum = -1;
        if (!platformId.equalsIgnoreCase("")) {
            platformIdNum = Integer.valueOf(platformId);
        }

        Context context = getApplicationContext();

        CircleProfile profile = CircleProfile.getEditableInstance(context);

        //  Save original profile dirty flag for restore on back
        wasDirty = profile.isDirty();

        int selectedColor = ContextCompat.getColor(context, R.color.timelimitsred);

        platformIcon.setImageDrawable(PlatformIconMap.getPlatformIcon(context, platformIdNum));

        platformIcon.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        // This local shadows the field: it holds the instruction template with a platform
        // placeholder, while this.platformName keeps the display name substituted into it at the
        // end of onCreate.
        String platformName = getString(R.string.settimelimitforplatform);

        //  Create a copy of profile time limits info - only for restore when user presses back button
        ArrayList<TimeLimitInfo> tinfoList = profile.getTimeLimitsList();
        timeLimitsCopy = new ArrayList<>();
        // timeLimitsEdited refers to the profile's own list, not a copy, so limits appended below
        // and picker edits change the profile directly.
        timeLimitsEdited = tinfoList;
        TimeLimitInfo allDaysLimit = null;
        if(tinfoList != null) {
            for (TimeLimitInfo tinfo : tinfoList) {
                // Every entry, including other platforms' limits, gets a new TimeLimitInfo built
                // from it, so the restore list is independent of the objects edited here.
                timeLimitsCopy.add(new TimeLimitInfo(tinfo));
                // Ids are compared ignoring case; non-matching entries are only copied.
                if (!tinfo.getTimeLimitId().equalsIgnoreCase(platformId)) {
                    continue;
                }
                String daysStr = tinfo.getTimeLimitDaysStr();
                // A null or empty days string marks a limit for all days; if several entries share
                // a days value, the last one in the list wins.
                if (daysStr == null || daysStr.isEmpty()) {
                    allDaysLimit = tinfo;
                }
                if ("weekdays".equalsIgnoreCase(daysStr)) {
                    weekdayLimit = tinfo;
                }
                if ("weekend".equalsIgnoreCase(daysStr)) {
                    weekendLimit = tinfo;
                }
            }
        }

        hasWeekend = Validation.isPresentAndNotNull(profile.getWeekendString());

        // With a weekend configured, any all-days limit is ignored and both a weekday and a
        // weekend limit are guaranteed, each starting at picker index 0 when newly created.
        if (hasWeekend){
            if (weekdayLimit == null) {
                weekdayLimit = new TimeLimitInfo(platformIdNum, platformId, 0);
                weekdayLimit.setTimeLimitDaysStr("weekdays");
                weekdayLimit.setTimeLimitId(platformId);
                tinfoList.add(weekdayLimit);
            }
            if (weekendLimit == null) {
                weekendLimit = new TimeLimitInfo(platformIdNum, platformId, 0);
                weekendLimit.setTimeLimitId(platformId);
                weekendLimit.setTimeLimitDaysStr("weekend");
                tinfoList.add(weekendLimit);
            }
            // The tab opened first follows today's day type: weekend today selects tab 1,
            // otherwise tab 0.
            boolean isWeekendToday = profile.isWeekendToday();
            Logger.logDebug(TAG, "onCreate isWeekendToday " + isWeekendToday);
            if (isWeekendToday) {
                platformName = getString(R.string.setweekendtimelimitforplatform);
                selectedTabIndex = 1;
            } else {
                platformName = getString(R.string.setweekdaytimelimitforplatform);
                selectedTabIndex = 0;
            }
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.weekdays)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.weekend)));
            tabLayout.setBackgroundResource(R.drawable.ripple_timelimitsredonwhite);
            int lightGray = ContextCompat.getColor(context, R.color.lightgray);
            tabLayout.setTabTextColors(lightGray, selectedColor);
            tabLayout.setSelectedTabIndicatorColor(selectedColor);
            // Tab positions are fixed by the add order above: 0 is weekdays, 1 is weekend.
            tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectedTabIndex = tab.getPosition();
                    Logger.logDebug(TAG, "onTabSelected tab:" + tab.getText() +
                            ", pos: " + selectedTabIndex);
                    updateForTab(selectedTabIndex);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Logger.logDebug(TAG, "onTabReselected tab:" + tab.getText());
                    // Reselecting runs the same update so the picker is resynced even when the tab
                    // did not change.
                    updateForTab(selectedTabIndex);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Logger.logDebug(TAG, "onTabUnselected tab:" + tab.getText());
                }
            });
            // TabLayout already makes the first added tab current, so selecting tab 0 here arrives
            // through onTabReselected; both callbacks call updateForTab, which sets currentLimit
            // before the picker reads it below.
            tabLayout.getTabAt(selectedTabIndex).select();
        } else {
            tabLayout.setVisibility(View.GONE);
            // Without a weekend, a stored weekday limit is preferred over an all-days one; if
            // neither exists a new limit at index 0 is appended to the profile list.
            currentLimit = weekdayLimit != null ? weekdayLimit : allDaysLimit;
            if(currentLimit == null) {
                currentLimit = new TimeLimitInfo(platformIdNum, this.platformName, 0);
                currentLimit.setTimeLimitId(platformId);
                tinfoList.add(currentLimit);
                Logger.logDebug(TAG, "onCreate " + currentLimit.toString());
            }
        }

        platformName = platformName.replace(getString(R.string.textreplace_platform), this.platformName);
        instructionsText.setText(platformName);

        clickListener = new ConfirmClickListener();
        saveButton.setOnClickListener(clickListener);

        // The picker works in indices 0 to 48, shown through Constants.timeLimitLabels, and the
        // limit objects store that index rather than a duration.
        timeLimitPicker.setMinValue(0);
        timeLimitPicker.setMaxValue(48);
        timeLimitPicker.setValue(currentLimit.getTimeLimitNPIdx());
        timeLimitPicker.setDisplayedValues(Constants.timeLimitLabels);
        timeLimitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The picker index is written straight into the shared TimeLimitInfo, which is
                // also an element of the profile's list, so the profile changes live; back-press
                // undoes this by restoring timeLimitsCopy.
                currentLimit.setTimeLimit(newVal);
                // Without a weekend, save is offered only for a nonzero index. With a weekend it
                // is offered when either day type is nonzero, so weekday 0 with weekend 3 still
                // allows saving while the weekday tab shows 0.
                if(!hasWeekend) {
                    if(newVal != 0) {
                        saveButton.setOnClickListener(clickListener);
                        saveButton.setAlpha(1.0f);
                    } else {
                        saveButton.setOnClickListener(null);
                        saveButton.setAlpha(0.5f);
                    }
                } else {
                    if (weekdayLimit.getTimeLimitNPIdx() != 0 ||
                            weekendLimit.getTimeLimitNPIdx() != 0) {
                        saveButton.setOnClickListener(clickListener);
                        saveButton.setAlpha(1.0f);
                    } else {
                        saveButton.setOnClickListener(null);
                        saveButton.setAlpha(0.5f);
                    }
                }
            }
        });
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // opening the keyboard, so values change only by scrolling.
        timeLimitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Save starts disabled even when a stored limit is nonzero; it becomes active only after
        // the user moves the picker.
        saveButton.setOnClickListener(null);
        saveButton.setAlpha(0.5f);
        saveButton.setBackground(CircleUiUtils.createRippleDrawableFromResources(context,
                R.color.timelimitsred, R.color.white));
    }

    /**
     * Switches currentLimit to the tab's limit and rewrites the instructions with the platform
     * name. NumberPicker.setValue does not invoke the value-change listener, so the save button
     * keeps whatever state the last user change gave it.
     */
    private void updateForTab(int selectedTab) {
        Logger.logDebug(TAG, "updateUI selectedTab " + selectedTab);
        String platformLimit = "";
        if(selectedTab == 0) {
            currentLimit = weekdayLimit;
            platformLimit = getString(R.string.setweekdaytimelimitforplatform);
        } else {
            currentLimit = weekendLimit;
            platformLimit = getString(R.string.setweekendtimelimitforplatform);
        }
        platformLimit = platformLimit.replace(getString(R.string.textreplace_platform), this.platformName);
        instructionsText.setText(platformLimit);
        int curIdx = currentLimit.getTimeLimitNPIdx();
        Logger.logDebug(TAG, "updatePauseUI curIdx " + curIdx);
        timeLimitPicker.setValue(curIdx);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The status bar is recolored on every resume.
        int statusBarColor = ContextCompat.getColor(getApplicationContext(), R.color.timelimitsred);
        CircleUiUtils.setStatusBarColor(this, statusBarColor);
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
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When time limits are off for the profile, saving is confirmed first with a message naming
     * the profile; OK starts the save and Cancel only dismisses the dialog. When they are already
     * on, the save starts at once.
     */
    private class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
            if(!profile.getTimeLimitsEnabled()) {
                String confirmStr = getString(R.string.enabletimelimits_msg).
                        replace(getString(R.string.textreplace_user), profile.getName());
                showConfirmDialog(R.string.areyousure, confirmStr,
                        R.string.ok_allcaps, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startSaveTask();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                startSaveTask();
            }
        }
    } // end ConfirmClickListener

    /**
     * profile and succeeded are inherited from SetTimeLimitsTask; this subclass only adds the
     * screen's response once the task finishes.
     */
    private class SaveTimeLimitTask extends SetTimeLimitsTask {
        SaveTimeLimitTask(Context appContext, CircleProfile profile) {
            super(appContext, profile);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Controls are re-enabled in both outcomes, which matters on failure because the
            // screen stays open for a retry.
            setControlsEnabled(true);

            // succeeded is set when the device accepted the limits: the activity returns
            // RESULT_OK and closes.
            if (succeeded) {
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure the profile keeps the edited list, so the picker, the limit objects
                // held here and a retry all share the user's edits.
                profile.setTimeLimitsList(timeLimitsEdited);
                Toast.makeText(getApplicationContext(),
                        getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
            }
        }
    }
} // end SetTimeLimitActivity
