/*
 * Lets the user create, clone or edit one scheduled off time: a name, a start and end time picked
 * in quarter-hour steps, and the weekdays it applies to. onCreate reads the intent and wires the
 * views and listeners. onResume then resolves the OffTimeInfo being edited, either from the cached
 * adapter list, from clone extras, or as a fresh default, and pushes its values into the views.
 * Picker and day-toggle listeners write straight into that shared offTimeInfo, so cancel and back
 * restore it from the snapshot in originalOffTimeInfo. Save validates the edit, asks the user
 * through ConflictDialogHelper when it overlaps a bedtime or another off time, then stores it in
 * the CacheMediator list and marks the profile dirty.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.support.Logger;
import androidx.core.content.ContextCompat;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeInfo;
import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class OffTimeDetailsActivity extends ToolbarBaseActivity {
    private static final String TAG = OffTimeDetailsActivity.class.getCanonicalName();

    private EditText nameEditText;
    private TextView monText, tueText, wedText, thuText, friText, satText, sunText;
    private TextView monBgText, tueBgText, wedBgText, thuBgText, friBgText, satBgText, sunBgText;
    private TimePicker startTimePicker, endTimePicker;
    private Button cancelButton, saveButton;

    /**
     * Maps a minute-picker index to the minute it stands for, parsed in onCreate from
     * Constants.quarterHourLabels; a label that does not parse leaves its index without an entry.
     */
    private HashMap<Integer, Integer> minuteValues;
    /**
     * Values for a cloned off time, read from the intent only when the id extra is -123; -1 and
     * null mean not supplied.
     */
    private String cloneDays;
    private String cloneName;
    private long cloneStartMillis, cloneEndMillis;
    private boolean cloneEnabled;
    /**
     * offTimeInfo is the live object every listener edits. originalOffTimeInfo is a copy taken the
     * first time an existing entry is shown, and stays null for a new or cloned one.
     */
    private OffTimeInfo originalOffTimeInfo, offTimeInfo;
    /**
     * Id from the intent: -1 when absent, -123 for a clone, otherwise an id looked up in the
     * cached adapter list.
     */
    private int offTimeId;
    private int gray;
    /**
     * Created on the first conflict and reused, so a later conflict can dismiss the dialog this
     * helper still holds.
     */
    private ConflictDialogHelper conflictDialog;

    /**
     * onBackPressed hands control to presenter only while saveTask is set and not cancelled; both
     * start as null in onCreate.
     */
    private SyncLoadingFragment presenter;
    private FragmentAsyncTask saveTask;

    @Override
    protected void initContent() {
        setStyleWithText(R.color.offtimegray, R.drawable.ripple_offtimegrayonwhite, R.string.setofftime);
        // The toolbar back arrow goes through onBackPressed, so it gets the same restore-or-wait
        // handling as the system back key.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OffTimeDetailsActivity.this.onBackPressed();
            }
        });
    }
   
    /**
     * Title from the intent extra, falling back to the setofftime string when the extra is missing
     * or blank.
     */
    private String title;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_offtimedetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Index i of the minute picker shows quarterHourLabels[i], so storing the parsed value
        // lets the listeners turn an index back into a real minute; a label of 45 maps its index
        // to minute 45.
        minuteValues = new HashMap<Integer, Integer>();
        for (int i=0; i < Constants.quarterHourLabels.length; i++) {
            try {
                int minute = Integer.parseInt(Constants.quarterHourLabels[i]);
                minuteValues.put(i, minute);
            } catch (NumberFormatException nfe) {
                Logger.logWarn(TAG, "NumberFormatException");
            }
        }

        // onBackPressed checks saveTask before it touches presenter, so both are cleared here
        // first.
        presenter = null;
        saveTask = null;

        Intent intent = getIntent();
        title = intent.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
        if (title == null || title.trim().length() <= 0) {
            title = getString(R.string.setofftime);
        }
        offTimeId = intent.getIntExtra("com.telleria.circlehome.EXTRA_OFFTIMEID", -1);
        Logger.logDebug(TAG, "onCreate mOffTimeId="+offTimeId);

        cloneDays = null;
        cloneName = null;
        cloneStartMillis = cloneEndMillis = -1;
        // -123 marks a new off time cloned from the values passed in the intent
        if (offTimeId == -123) {
            cloneDays = intent.getStringExtra("com.telleria.circlehome.EXTRA_OFFTIMEDAYS");
            cloneName = intent.getStringExtra("com.telleria.circlehome.EXTRA_OFFTIMENAME");
            cloneStartMillis = intent.getLongExtra("com.telleria.circlehome.EXTRA_OFFTIMESTART", -1);
            cloneEndMillis = intent.getLongExtra("com.telleria.circlehome.EXTRA_OFFTIMEEND", -1);
            cloneEnabled = intent.getBooleanExtra("com.telleria.circlehome.EXTRA_OFFTIMEENABLED", true);

            // A clone missing its start, end, days or name falls back to id -1, so onResume does
            // not build from partial clone data.
            if (cloneStartMillis == -1 || cloneEndMillis == -1
                    || cloneDays == null || cloneName == null) {
                Logger.logDebug(TAG, "Invalid clone data");
                offTimeId = -1;
            }
        }

        originalOffTimeInfo = null;

        Context context = getApplicationContext();
        gray = ContextCompat.getColor(context, R.color.offtimegray);

        monText = (TextView)findViewById(R.id.txtMon);
        monBgText = (TextView)findViewById(R.id.txtMonBg);
        tueText = (TextView)findViewById(R.id.txtTue);
        tueBgText = (TextView)findViewById(R.id.txtTueBg);
        wedText = (TextView)findViewById(R.id.txtWed);
        wedBgText = (TextView)findViewById(R.id.txtWedBg);
        thuText = (TextView)findViewById(R.id.txtThu);
        thuBgText = (TextView)findViewById(R.id.txtThuBg);
        friText = (TextView)findViewById(R.id.txtFri);
        friBgText = (TextView)findViewById(R.id.txtFriBg);
        satText = (TextView)findViewById(R.id.txtSat);
        satBgText = (TextView)findViewById(R.id.txtSatBg);
        sunText = (TextView)findViewById(R.id.txtSun);
        sunBgText = (TextView)findViewById(R.id.txtSunBg);

        // The picker's minute value is an index, not a minute; the listener converts it through
        // minuteValues before writing the start time.
        TimePicker timePicker = (TimePicker) findViewById(R.id.tpOffTimeStart);
        CircleUiUtils.setUpTimePicker(timePicker, context);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar now = Calendar.getInstance();
                int calMinute = minuteValues.get(minute);
                // isValidTimeRange reads only hour and minute. The fixed date, which Calendar
                // reads as 1 February 2000 because months count from 0, keeps the stored time
                // independent of today.
                now.set(2000, 1, 1, hourOfDay, calMinute);

                Logger.logDebug(TAG, "number picker start calMinute:" + calMinute);
                // offTimeInfo is null until onResume fills it, so picker changes made before then
                // are ignored.
                if (offTimeInfo != null) {
                    offTimeInfo.setBedTime(now.getTime());
                }
            }
        });
        startTimePicker = timePicker;

        timePicker = (TimePicker) findViewById(R.id.tpOffTimeEnd);
        CircleUiUtils.setUpTimePicker(timePicker, context);
        // Same conversion as the start picker, but the result becomes the awake (end) time.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar now = Calendar.getInstance();
                int calMinute = minuteValues.get(minute);
                Logger.logDebug(TAG, "number picker end calMinute:" + calMinute);
                now.set(2000, 1, 1, hourOfDay, calMinute);
                if (offTimeInfo != null) {
                    offTimeInfo.setAwakeTime(now.getTime());
                }
            }
        });
        endTimePicker = timePicker;

        nameEditText = (EditText)findViewById(R.id.etOffTimeName);
        cancelButton = (Button)findViewById(R.id.btnOffTimeCancel);
        saveButton = (Button)findViewById(R.id.btnOffTimeSave);

        // Done on the keyboard hides it and consumes the action; any other action returns false so
        // default handling runs.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                Logger.logDebug(TAG, "mETOffTimeName.setOnEditorActionListener actionId: "+actionId);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    nameEditText.requestLayout();
                    handled = true;
                }
                return handled;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "mBtnCancel onClick");
                // Pickers and toggles have already changed offTimeInfo in place, so the snapshot
                // is copied back over it; a new or cloned off time has no snapshot and is simply
                // left unsaved.
                if (originalOffTimeInfo != null) {
                    Logger.logDebug(TAG, "Canceled, restoring previous off time values");
                    offTimeInfo.copy(originalOffTimeInfo);
                } else {
                    Logger.logDebug(TAG, "Canceled, no previous off time to restore");
                }
                OffTimeDetailsActivity.this.finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "mBtnSave onClick mOffTimeInfo="+offTimeInfo);
                Context context = getApplicationContext();
                // Each check shows a toast and returns on failure, in this order: time range,
                // non-blank name, unique name, at least one day, then the overlap checks that open
                // a dialog instead.
                if (!isValidTimeRange()) {
                    Toast toast = Toast.makeText(context, R.string.toast_offtimeentervalidtimes, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                String newName = nameEditText.getText().toString().trim();
                if (!Validation.isPresentAndNotNull(newName)) {
                    Toast toast = Toast.makeText(context, R.string.toast_entervalidofftimename, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                CircleProfile circleProfile = CircleProfile.getEditableInstance(OffTimeDetailsActivity.this.getApplicationContext());
                CacheMediator cacheMediator = CacheMediator.getInstance();
                // The name is set before the uniqueness check because the check reads it from
                // offTimeInfo; a rejected name therefore stays on the object until cancel or back
                // restores it.
                offTimeInfo.setName(newName);
                if (!cacheMediator.checkOffTimeNameAvailableInAdapterList(offTimeInfo)) {
                    Toast toast = Toast.makeText(context, R.string.toast_offtimenametaken, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                int days = offTimeInfo.getApplicableDayCount();
                if (days <= 0) {
                    Toast toast = Toast.makeText(context, R.string.toast_offtimeselectoneday, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                //check weekday bedtime
                boolean weekdayBTWD = circleProfile.checkBedTimeWeekdayOverlap(offTimeInfo);
                if (weekdayBTWD) {
                    //show conflict like offtime but with new code for Weekday
                    showConflictDialog(OffTimeDetailsActivity.this, -456, newName);
                    return;
                }
                //check weekend bedtime
                boolean weekendBTWD = circleProfile.checkBedTimeWeekendOverlap(offTimeInfo);
                if (weekendBTWD) {
                    //show conflict like offtime but with new code for Weekend
                    showConflictDialog(OffTimeDetailsActivity.this, -567 ,newName);
                    return;
                }
                // Bedtime conflicts come first, and the list is searched for another off time only
                // when neither bedtime overlaps. The returned id is looked up again and only a
                // found entry counts as a conflict; with none found, the save goes ahead.
                int conflictId = cacheMediator.getOverlappingOffTimeIdFromAdapterList(offTimeInfo);
                OffTimeInfo conflictOffTimeInfo = cacheMediator.getOffTimeByIdFromAdapterList(conflictId);
                Logger.logDebug(TAG, "Trying to find conflicting off time with id "+conflictId+", "+conflictOffTimeInfo);
                if (conflictOffTimeInfo!=null) {
                	showConflictDialog(OffTimeDetailsActivity.this, conflictId, newName);
                    return;
                }
                saveOffTime();
            }
        });

        // Both arrays run Sunday first, so index i matches slot i of the boolean array used by
        // getApplicableDays and setApplicableDays.
        TextView[] dayTVs = { sunText, monText, tueText, wedText, thuText, friText, satText };
        final TextView[] dayBgTVs = { sunBgText, monBgText, tueBgText, wedBgText, thuBgText, friBgText, satBgText };

        for (int i = 0; i < 7; ++i) {
            // An anonymous class cannot take constructor arguments, so bind stores this loop's
            // index and background view and returns the listener itself.
            dayTVs[i].setOnClickListener(new View.OnClickListener() {
                private int mIdx = 0;
                private TextView mDayBgTV = null;

                public View.OnClickListener bind(int idx, TextView dayBgTV) {
                    mIdx = idx;
                    mDayBgTV = dayBgTV;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    Logger.logDebug(TAG, "onClick dayTVs mIdx=" + mIdx);
                    // Reads the current days, flips only this one and writes the array back, so
                    // other days keep their state; index 1 (Monday) going from false to true
                    // selects Monday alone.
                    boolean[] days = new boolean[7];
                    offTimeInfo.getApplicableDays(days);
                    if (mIdx >= 0 && mIdx < 7) {
                        days[mIdx] = !days[mIdx];
                    }
                    offTimeInfo.setApplicableDays(days);

                    // The background is recolored here rather than through updateDayViews: gray
                    // fill and 2dp gray stroke when selected, lightgray when not. The cast expects
                    // the background to be a GradientDrawable.
                    if (mDayBgTV != null) {
                        int on = gray;
                        int width = (int) CircleUiUtils.dpToPx(getApplicationContext(), 2);
                        if (days[mIdx]) {
                            GradientDrawable drawable = (GradientDrawable) mDayBgTV.getBackground();
                            drawable.setColor(on);
                            drawable.setStroke(width, on);
                        } else {
                            int stroke = getResources().getColor(R.color.lightgray);
                            GradientDrawable drawable = (GradientDrawable) mDayBgTV.getBackground();
                            drawable.setColor(stroke);
                            drawable.setStroke(width, stroke);
                        }
                    }
                }
            }.bind(i, dayBgTVs[i]));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 31 returning RESULT_OK saves the current offTimeInfo; any other code or
        // result is ignored.
        switch(requestCode) {
            case 31:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        saveOffTime();
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a save task is running, back goes to the presenter instead of leaving; otherwise
        // the snapshot is restored, as on cancel, before the default back behavior.
        if (saveTask != null && !saveTask.isCancelled()) {
            presenter.animateBackPress();
        } else {
            offTimeInfo.copy(originalOffTimeInfo);
            super.onBackPressed();
        }
    }

    /**
     * onDestroy, onPause, onRestart, onStart and onStop add nothing beyond the superclass call.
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

        CircleUiUtils.setStatusBarColor(this, gray);
        CircleProfile circleProfile = CircleProfile.getEditableInstance(this);
        // offTimeInfo survives pause and resume, so the cache lookup runs only on the first resume
        // and later resumes redisplay the object already being edited.
        if (offTimeInfo == null) {
            offTimeInfo = CacheMediator.getInstance().getOffTimeByIdFromAdapterList(offTimeId);
        }
        // A missing entry or a clone gets a new OffTimeInfo. A clone takes its id from
        // getNextOffTimeId and then overwrites the defaults with the intent values; otherwise the
        // intent id is kept.
        if (offTimeInfo == null || offTimeInfo.getId() == -123) {
            originalOffTimeInfo = null;
            offTimeInfo = new OffTimeInfo(this, circleProfile.getAgeCategory());

            // Default start is now with its minute passed through getFloorMinute, and the default
            // end is one hour later.
            Date now = new Date();
            now.setMinutes(CircleUiUtils.getFloorMinute(now.getMinutes()));

            Date oneHourFromNow = (Date)now.clone();
            oneHourFromNow.setHours(now.getHours() + 1);
            offTimeInfo.setBedTime(now);
            offTimeInfo.setAwakeTime(oneHourFromNow);

            offTimeInfo.setEnabled(true);
            offTimeInfo.setId(offTimeId == -123 ?
                    CacheMediator.getInstance().getNextOffTimeId() : offTimeId);
            if (offTimeId == -123){
                Logger.logDebug(TAG, "onResume Copying values from existing off time");
                offTimeInfo.setApplicableDays(cloneDays);
                offTimeInfo.setBedTime(new Date(cloneStartMillis));
                offTimeInfo.setAwakeTime(new Date(cloneEndMillis));
                offTimeInfo.setName(cloneName);
                offTimeInfo.setEnabled(cloneEnabled);
            }

        } else if (originalOffTimeInfo == null) {
            originalOffTimeInfo = new OffTimeInfo(offTimeInfo);
        }

        // Views are refreshed from offTimeInfo on every resume; the minute pickers get the
        // quarter-hour index, not the raw minute.
        nameEditText.setText(offTimeInfo.getName());

        Calendar calendar = offTimeInfo.getBedTimeCalendarObject();
        startTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        startTimePicker.setCurrentMinute(CircleUiUtils.getMinuteQuarterIndex(calendar.get(Calendar.MINUTE)));

        calendar = offTimeInfo.getAwakeTimeCalendarObject();
        endTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        endTimePicker.setCurrentMinute(CircleUiUtils.getMinuteQuarterIndex(calendar.get(Calendar.MINUTE)));

        updateDayViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Start must be strictly earlier than end on the same day, comparing hours first and minutes
     * only when hours tie. For example, 21:00-22:15 passes, 22:15-22:15 fails as equal, and
     * 22:00-06:00 fails because the range cannot wrap past midnight.
     */
    private boolean isValidTimeRange() {
        Calendar start = offTimeInfo.getBedTimeCalendarObject();
        Calendar end = offTimeInfo.getAwakeTimeCalendarObject();
        int startHour = start.get(Calendar.HOUR_OF_DAY);
        int startMinute = start.get(Calendar.MINUTE);
        int endHour = end.get(Calendar.HOUR_OF_DAY);
        int endMinute = end.get(Calendar.MINUTE);
        boolean validTime = (startHour <= endHour && (startHour != endHour || startMinute < endMinute));
        Logger.logDebug(TAG, String.format(
                Locale.getDefault(), "valid time "+(validTime?"TRUE" : "FALSE")+" start time %s:%s, end time %s:%s",
                startHour, startMinute, endHour, endMinute));
        return validTime;

    }

    /**
     * Called by the save button, the conflict dialog's accept button and onActivityResult. Records
     * the list size in CacheMediator before the add-or-update and again after cleanup, sets the
     * type, raises the profile's off-time dirty flag and closes the activity.
     */
    private void saveOffTime() {
        CircleProfile circleProfile = CircleProfile.getEditableInstance(getApplicationContext());
        boolean[] dayGlyphs = new boolean[7];
        offTimeInfo.getApplicableDays(dayGlyphs);
        offTimeInfo.setType("offtime");

        ArrayList<OffTimeInfo> offTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
        int OffTimeListSize = offTimeList.size();
        CacheMediator.getInstance().setCachedOffTimeListPrevSize(OffTimeListSize);

        CacheMediator.getInstance().addOrUpdateOffTimeToAdapterList(offTimeInfo);

        //clear offtime empty state
        Iterator<OffTimeInfo> offIter = offTimeList.iterator();
        // Entries with id -678 are dropped through Iterator.remove, which allows removal during
        // iteration without a ConcurrentModificationException; the new size is read after this.
        while(offIter.hasNext()){
            OffTimeInfo offtime = offIter.next();
            if(offtime.getId()==-678){
                offIter.remove();
                Logger.logDebug(TAG, "saveOffTime removed empty state");
            }
        }

        CacheMediator.getInstance().setCachedOffTimeListNewSize(offTimeList.size());

        circleProfile.setOffTimeDirtyFlag(true);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Creates the helper on first use so repeated conflicts share one instance.
     */
    private void showConflictDialog(Activity a,int id, String newName) {
        if (conflictDialog == null) {
            conflictDialog = new ConflictDialogHelper();
        }
        conflictDialog.show(a,id,newName);
    }

    /**
     * Repaints all seven day toggles from offTimeInfo in one pass, in the same Sunday-first order
     * as the click listeners.
     */
    private void updateDayViews() {
        boolean[] dayGlyphs = new boolean[7];
        offTimeInfo.getApplicableDays(dayGlyphs);
        TextView[] dayTVs = { sunText, monText, tueText, wedText, thuText, friText, satText };
        TextView[] dayBgTVs = { sunBgText, monBgText, tueBgText, wedBgText, thuBgText, friBgText, satBgText };
        Context context = getApplicationContext();
        int gray = ContextCompat.getColor(context, R.color.offtimegray);
        CircleUiUtils.applyThemeColorToToggles(context, dayTVs, dayBgTVs, dayGlyphs, true, gray);
    }

    /**
     * Builds and shows the confirm dialog for an overlap: it resolves the conflicting entry from
     * the id, fills a custom layout with its name, days and times, and calls the outer saveOffTime
     * when the user chooses Save.
     */
    private class ConflictDialogHelper {
        private int conflictOffTimeId;
        private String conflictNewName;

        private BedTimeInfo conflictBedTimeInfo;
        private int conflictColor;
        private TextView conflictMonText, conflictTueText, conflictWedText,
                conflictThuText, conflictFriText, conflictSatText, conflictSunText;
        private TextView conflictTimeText, conflictNameText, conflictMsgText;
        private AlertDialog dialog;

        private void show(Activity a, int id, String newName) {
            Context context = getApplicationContext();
            conflictColor = ContextCompat.getColor(context, R.color.offtimegray);
            conflictOffTimeId = id;
            conflictNewName = newName;

            CircleProfile circleProfile = CircleProfile.getEditableInstance(context);
            CacheMediator cacheMediator = CacheMediator.getInstance();
            // -456 and -567 stand for the weekday and weekend bedtimes
            if(conflictOffTimeId == -456){
                conflictBedTimeInfo = circleProfile.getBedTimeInfoWeekday();
                String weekStr = getString(R.string.offtimename_weekdaybedtime);
            	conflictBedTimeInfo.setName(weekStr);
            }else if(conflictOffTimeId == -567){
                conflictBedTimeInfo = circleProfile.getBedTimeInfoWeekend();
                String weekEndStr = getString(R.string.offtimename_weekendbedtime);
            	conflictBedTimeInfo.setName(weekEndStr);
            }else{
            	// Any other id is an off time id from the adapter list.
            	conflictBedTimeInfo = cacheMediator.getOffTimeByIdFromAdapterList(conflictOffTimeId);
            }
            // With nothing to show, no dialog opens; a toast reports the error and the edit stays
            // unsaved.
            if (conflictBedTimeInfo == null) {
                Logger.logWarn(TAG, "onCreate can't find off time with id "+conflictOffTimeId);
                Toast toast = Toast.makeText(context, R.string.toast_errorsavingofftime, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(a);

            builder.setTitle(R.string.areyousure);
            LayoutInflater inflater = getLayoutInflater();
            View proceedDialog = inflater.inflate(R.layout.dialog_offtimeconflict, null);
            conflictMsgText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictMsg);
            conflictMonText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictMon);
            conflictTueText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictTue);
            conflictWedText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictWed);
            conflictThuText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictThu);
            conflictFriText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictFri);
            conflictSatText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictSat);
            conflictSunText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictSun);
            conflictTimeText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictTime);
            conflictNameText = (TextView)proceedDialog.findViewById(R.id.txtOffTimeConflictName);

            // custom view with the conflict details
            builder.setView(proceedDialog);

            // Save dismisses and then runs the outer saveOffTime, which finishes the activity;
            // Cancel only dismisses, leaving the user on the edit screen.
            DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveOffTime();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(R.string.save_caps, acceptListener);
            builder.setNegativeButton(R.string.cancel_caps, cancelListener);

            String msgTemplate = getString(R.string.offtimeconflictmsg);
            String msgReplace = getString(R.string.offtimeconflictmsg_replace);
            // Each occurrence of the placeholder string in the template is replaced by the name
            // being saved.
            String msg = msgTemplate.replace(msgReplace, conflictNewName);
            conflictMsgText.setText(msg);

            TextView[] dayTVs = {conflictSunText, conflictMonText, conflictTueText,
                    conflictWedText, conflictThuText, conflictFriText, conflictSatText};
            // Days of the conflicting entry show in off-time gray and the rest in black, in
            // Sunday-first order.
            boolean[] dayGlyphs = new boolean[7];
            conflictBedTimeInfo.getApplicableDays(dayGlyphs);
            for (int i = 0; i < 7; i++) {
                TextView tv = dayTVs[i];
                if (dayGlyphs[i]) {
                    tv.setTextColor(conflictColor);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
            }
            // The time line reads start, a dash, then end, from the conflicting entry's strings.
            conflictTimeText.setText(conflictBedTimeInfo.getBedTimeString(false) + " - " + conflictBedTimeInfo.getAwakeTimeString(false));
            conflictNameText.setText(conflictBedTimeInfo.getName());

            // Dismissing any dialog still held before building a new one keeps at most one
            // conflict dialog from this helper on screen.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = builder.create();
            dialog.show();

            int colorBlue = ContextCompat.getColor(context, R.color.blue);
            // Button colors are set after show() because AlertDialog creates its buttons only when
            // shown, and getButton returns null before then.
            Button positiveB = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeB = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveB.setTextColor(colorBlue);
            negativeB.setTextColor(colorBlue);
        }
    }
}
