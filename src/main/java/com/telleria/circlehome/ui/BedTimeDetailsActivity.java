/*
 * Lets the user edit one bed-time schedule, weekday or weekend, chosen by the title passed in the
 * launching Intent. onResume loads that schedule and the opposite one from the editable profile,
 * sets both time pickers from it and paints the seven day toggles. The picker and day-tap
 * listeners then write each change straight into bedTimeInfo. Done requires at least one selected
 * day, reads the pickers, may open a confirmation screen when days overlap the other schedule, and
 * stores the result in the profile with its dirty flag set, while back restores the snapshot taken
 * on first resume.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.BedTimeInfo;
import com.telleria.circlehome.model.CircleProfile;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BedTimeDetailsActivity extends ToolbarBaseActivity {
    protected static final String TAG = BedTimeDetailsActivity.class.getName();
    private String title = null;
    /**
     * Set in onCreate from the title: only a title equal, ignoring case, to the weekend string
     * gives false, so the default title and any other text edit the weekday schedule.
     */
    private boolean isWeekdaySchedule = true;

    private BedTimeInfo originalInfo = null;         //bed time info before editing (for restoring if back button is pressed)
    private BedTimeInfo bedTimeInfo = null;         //bed time info
    /**
     * The opposite schedule; it is only read, to find the days both schedules share and to show
     * its current bed time in the confirmation message.
     */
    private BedTimeInfo otherInfo = null;

    private HashMap<Integer, Integer> minuteValues;//maps picker minute index to minute value
    /**
     * Purple accent resolved once in onCreate and reused for the status bar and for selected day
     * backgrounds.
     */
    private int accentColor;

    private TimePicker bedTimePicker;
    private TimePicker awakeTimePicker;

    private TextView doneText2;
    private TextView monLabel;
    private TextView tueLabel;
    private TextView wedLabel;
    private TextView thuLabel;
    private TextView friLabel;
    private TextView satLabel;
    private TextView sunLabel;
    private TextView monBackground;
    private TextView tueBackground;
    private TextView wedBackground;
    private TextView thuBackground;
    private TextView friBackground;
    private TextView satBackground;
    private TextView sunBackground;

    private static boolean confirmOtherDays;         //ask before changing days shared with the other schedule

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_bedtimedetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title is resolved before the base setup runs; initContent reads it as the toolbar
        // label.
        Intent intent = getIntent();
        String message = intent.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
        this.title = message;
        if ((this.title == null) || (this.title.trim().length() <= 0)) {
            //set default title
            this.title = getString(R.string.bedtime);
        }

        super.onCreate(savedInstanceState);

        // Cleared so that the first updateDayViews call of this instance takes a fresh snapshot
        // for back-press restore.
        originalInfo = null;
        isWeekdaySchedule = !(title.equalsIgnoreCase(getString(R.string.setweekendbedtime)));

        // Built from the label strings, so picker index i maps to the parsed minute, for instance
        // index 2 to 30 if the third label is "30"; a label that fails to parse is logged and
        // leaves its index without an entry.
        minuteValues = new HashMap<Integer, Integer>();
        String[] labels = Constants.quarterHourLabels;
        for (int i = 0; i < labels.length; i++) {
            try {
                int value = Integer.parseInt(labels[i]);
                minuteValues.put(i, value);
            } catch (NumberFormatException e) {
                Logger.logWarn(TAG, "NumberFormatException");
            }
        }

        Context context = this.getApplicationContext();
        accentColor = ContextCompat.getColor(context, R.color.bedtimepurple);

        //get days views
        monLabel = (TextView) findViewById(R.id.txtMon);
        monBackground = (TextView) findViewById(R.id.txtMonBg);
        tueLabel = (TextView) findViewById(R.id.txtTue);
        tueBackground = (TextView) findViewById(R.id.txtTueBg);
        wedLabel = (TextView) findViewById(R.id.txtWed);
        wedBackground = (TextView) findViewById(R.id.txtWedBg);
        thuLabel = (TextView) findViewById(R.id.txtThu);
        thuBackground = (TextView) findViewById(R.id.txtThuBg);
        friLabel = (TextView) findViewById(R.id.txtFri);
        friBackground = (TextView) findViewById(R.id.txtFriBg);
        satLabel = (TextView) findViewById(R.id.txtSat);
        satBackground = (TextView) findViewById(R.id.txtSatBg);
        sunLabel = (TextView) findViewById(R.id.txtSun);
        sunBackground = (TextView) findViewById(R.id.txtSunBg);

        //initialize bedTime time picker and set listener
        bedTimePicker = (TimePicker) findViewById(R.id.tpBedTime);
        CircleUiUtils.setUpTimePicker(bedTimePicker, context);
        // Each move of the picker is written into bedTimeInfo at once; before onResume loads a
        // schedule it is null and the change is dropped.
        bedTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                // The picker reports a slot index, not minutes, so it is translated through
                // minuteValues.
                int calMinute = minuteValues.get(minute);
                // Calendar months are zero-based, so this is 1 February 2000; only the hour and
                // minute come from the picker.
                calendar.set(2000, 1, 1, hourOfDay, (calMinute));
                Logger.logDebug(TAG, "number picker start min:" + minute + " calMinute:" + calMinute + "calTime: " + calendar.getTime());
                if (bedTimeInfo != null)
                    bedTimeInfo.setBedTime(calendar.getTime());
            }
        });


        awakeTimePicker = (TimePicker) findViewById(R.id.tpAwake);
        CircleUiUtils.setUpTimePicker(awakeTimePicker, context);
        awakeTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                int calMinute = minuteValues.get(minute);
                calendar.set(2000, 1, 1, hourOfDay, (calMinute));
                Logger.logDebug(TAG, "number picker end min:" + minute + " calMinute:" + calMinute + "calTime: " + calendar.getTime());
                if (bedTimeInfo != null)
                    bedTimeInfo.setAwakeTime(calendar.getTime());
            }
        });

        // Index order is Sunday first, matching the day-flag array of BedTimeInfo, so index 3 is
        // Wednesday.
        TextView[] labels2 = { sunLabel, monLabel, tueLabel, wedLabel, thuLabel, friLabel, satLabel };
        TextView[] backgrounds = { sunBackground, monBackground, tueBackground, wedBackground, thuBackground, friBackground, satBackground };
        for (int a=0; a<7; a++) {
            // bind stores the loop index and matching background in the listener itself, so each
            // of the seven listeners toggles its own day.
            labels2[a].setOnClickListener( new View.OnClickListener() {
                private int dayIndex = 0;
                private TextView dayBackground = null;
                View.OnClickListener bind(int dayIndex, TextView dayBackground) {
                    this.dayIndex = dayIndex;
                    this.dayBackground = dayBackground;
                    return this;
                }

                @Override
                public void onClick(View view) {
                    // The flags are re-read from bedTimeInfo on each tap, so bedTimeInfo is the
                    // single store of day state and the views only mirror it.
                    boolean[] days = new boolean[7];
                    bedTimeInfo.getApplicableDays(days);
                    // set days flag
                    if(dayIndex >= 0 && dayIndex < 7){
                        // Tapping Wednesday (index 3) turns days[3] from true to false or back,
                        // and the whole array is written back.
                        days[dayIndex] = !(days[dayIndex]);//flip
                    }
                    bedTimeInfo.setApplicableDays(days);
                    if (dayBackground != null) {
                        int color2 = accentColor;
                        // Fill and 2dp stroke use the same color, so the border blends into the
                        // fill: accent when selected, light gray when not.
                        int dp2px = (int)CircleUiUtils.dpToPx(getApplicationContext(), 2);
                        if (days[dayIndex]) {
                            GradientDrawable background2 = (GradientDrawable) dayBackground.getBackground();
                            background2.setColor(color2);
                            background2.setStroke(dp2px, color2);
                        }
                        else {
                            int color3 = getResources().getColor(R.color.lightgray);
                            GradientDrawable background2 = (GradientDrawable) dayBackground.getBackground();
                            background2.setColor(color3);
                            background2.setStroke(dp2px, color3);
                        }
                    }
                }
            }.bind(a, backgrounds[a]) );
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CircleUiUtils.setStatusBarColor(this, accentColor);

        // The schedules are fetched again on each resume, so returning from the confirmation
        // screen sees the profile's current objects.
        CircleProfile profile = CircleProfile.getEditableInstance(this);
        bedTimeInfo = isWeekdaySchedule ? profile.getBedTimeInfoWeekday() : profile.getBedTimeInfoWeekend();
        otherInfo = isWeekdaySchedule ? profile.getBedTimeInfoWeekend() : profile.getBedTimeInfoWeekday();

        Calendar cal = bedTimeInfo.getBedTimeCalendarObject();
        bedTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        // Only quarter-hour slots exist, so the stored minute is mapped to its slot index rather
        // than set directly.
        bedTimePicker.setCurrentMinute(CircleUiUtils.getMinuteQuarterIndex(cal.get(Calendar.MINUTE)));//select matching 15min slot

        cal = bedTimeInfo.getAwakeTimeCalendarObject();
        awakeTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        awakeTimePicker.setCurrentMinute(CircleUiUtils.getMinuteQuarterIndex(cal.get(Calendar.MINUTE)));//select matching 15min slot

        Logger.logDebug(TAG, bedTimeInfo.getId() + " " + bedTimeInfo.getIdString());

        updateDayViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initContent() {
        // Styles the toolbar in purple with the title and a DONE label; back and Done are wired to
        // the handlers below.
        setStyleWithLabel(R.color.bedtimepurple, R.drawable.ripple_bedtimepurpleonwhite, title, R.string.done_caps);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        doneText2 = (TextView) findViewById(R.id.txtDone);
        doneText2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDonePressed();
            }
        });
    }

    private void updateDayViews() {
        boolean[] days = new boolean[7];
        bedTimeInfo.getApplicableDays(days);

        // Only the first call takes the copy; later resumes must not overwrite the snapshot with
        // values already edited.
        if( originalInfo == null )
            originalInfo = new BedTimeInfo(bedTimeInfo);    //save for back pressed

        TextView[] labels2 = { sunLabel, monLabel, tueLabel, wedLabel, thuLabel, friLabel, satLabel };
        TextView[] backgrounds = { sunBackground, monBackground, tueBackground, wedBackground, thuBackground, friBackground, satBackground };

        // Colors all seven toggles from the flags in one pass, using the same Sunday-first order
        // as the click listeners.
        CircleUiUtils.applyThemeColorToToggles(getApplicationContext(), labels2, backgrounds, days, true, ContextCompat.getColor(getApplicationContext(), R.color.bedtimepurple));
    }

    private void onDonePressed() {
        //check for no days selected
        int numDays = bedTimeInfo.getApplicableDayCount();
        // A schedule with no selected days is rejected with a short toast and the screen stays
        // open.
        if (numDays <= 0) {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, R.string.bedtimenodaysmessage, duration);
            toast.show();
            return;
        }

        //save selected info and finish
        Date newBedTime = new Date();
        Date newWakeTime = new Date();
        // Picker values are read into fresh Dates rather than taken from bedTimeInfo.
        applyPickerTimes(newBedTime, newWakeTime);

        // Collect the days shared with the *other* schedule; if enabled, ask for confirmation before changing them.
        String otherDays = "";
        boolean[] thisDays = new boolean[ 7 ];
        boolean[] otherDaysA = new boolean[ 7 ];
        bedTimeInfo.getApplicableDays(thisDays);
        otherInfo.getApplicableDays(otherDaysA);
        int[] labels = new int[]{R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};
        ArrayList<String> strings = new ArrayList<String>(7);
        // A day counts as shared only when both schedules have it set, for example Monday in both.
        for (int a = 0; a < 7; a++) {
            if (thisDays[a] && otherDaysA[a])
                strings.add(getString(labels[a]));
        }
        // Builds readable text: one day gives "Monday", two give "Monday and Friday", three give
        // "Monday, Wednesday, and Friday" with the localized word for "and".
        if (strings.size() == 1) {
            otherDays = strings.get(0);
        } else if (strings.size() == 2) {
            otherDays = strings.get(0) + " " + getString(R.string.and) + " " + strings.get(1);
        } else if (strings.size() >= 3) {
            for (int a = 0; a < strings.size() - 1; a++) {
                otherDays += strings.get(a);
                otherDays += ", ";
            }
            otherDays += getString(R.string.and);
            otherDays += " ";
            otherDays += strings.get(strings.size() - 1);
        }

        if( (strings.size() > 0) && confirmOtherDays ) {
            // The new times go into a copy so the message can show them without changing
            // bedTimeInfo before the user answers.
            BedTimeInfo bedTimeInfo2 = new BedTimeInfo(bedTimeInfo);
            bedTimeInfo2.setBedTime(newBedTime);
            bedTimeInfo2.setAwakeTime(newWakeTime);

            Intent intent = new Intent();
            String message = getString(R.string.bedtimemodifyothermessage);
            // The message template holds three placeholders, replaced in turn by the shared days,
            // the other schedule's bed time and the new bed time.
            message = message.replace(getString(R.string.bedtimemodifyothermessage_replacedays), otherDays);

            String replaceEveryday = message.replace(getString(R.string.bedtimemodifyothermessage_replaceoldtime), otherInfo.getBedTimeSecondaryString(getApplicationContext()));
            replaceEveryday = replaceEveryday.replace(getString(R.string.bedtimemodifyothermessage_replacenewtime), bedTimeInfo2.getBedTimeSecondaryString(getApplicationContext()));

            intent.setClass(getApplicationContext(), ConfirmUnsetBedTimeActivity.class);
            intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", replaceEveryday);
            // Request code 31 is matched in onActivityResult.
            startActivityForResult(intent, 31);
        }
        saveBedTimeAndFinish(newBedTime, newWakeTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result saves; the pickers are read again because the times were not kept from
        // onDonePressed.
        if (requestCode == 31 && (resultCode == Activity.RESULT_OK)) {
            Date date1 = new Date();
            Date date2 = new Date();
            applyPickerTimes(date1, date2);
            saveBedTimeAndFinish(date1, date2);
        }
    }

    /**
     * Each Date keeps its own date and seconds; only hour and minute are set, the minute mapped
     * from the picker slot through minuteValues.
     */
    private void applyPickerTimes(Date out_start, Date out_end) {
        out_start.setHours(bedTimePicker.getCurrentHour());
        out_start.setMinutes(minuteValues.get(bedTimePicker.getCurrentMinute()));

        out_end.setHours(awakeTimePicker.getCurrentHour());
        out_end.setMinutes(minuteValues.get(awakeTimePicker.getCurrentMinute()));

        Logger.logDebug(TAG, "start: " + out_start.toString() + ", out_end: " + out_end.toString());
    }

    private void saveBedTimeAndFinish(Date date, Date date2) {
        CircleProfile profile = CircleProfile.getEditableInstance(this);
        // The picker times are written into the same object the listeners edited, which is then
        // placed in the weekday or weekend slot of the profile.
        bedTimeInfo.setBedTime(date);
        bedTimeInfo.setAwakeTime(date2);

        if (isWeekdaySchedule) {
            //save to current profile
            profile.setBedTimeInfoWeekday(bedTimeInfo);
        } else {
            //save to current profile
            profile.setBedTimeInfoWeekend(bedTimeInfo);
        }

        Logger.logDebug(TAG, "updateBedTimeForCurrentProfileAndFinish profile bedTimeInfoWeekday: " + profile.getBedTimeInfoWeekday());

        //mark bed time settings as modified
        profile.setBedTimeDirtyFlag(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Copies the snapshot back into the edited object in place, undoing day toggles and picker
        // times the listeners wrote into it.
        bedTimeInfo.copy(originalInfo);     //discard edits by restoring original

        androidx.core.app.ActivityCompat.finishAfterTransition(this);

        super.onBackPressed();
    }

}
