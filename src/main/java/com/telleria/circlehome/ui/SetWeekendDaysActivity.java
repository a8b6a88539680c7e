/*
 * Lets the user pick which days of the week count as the weekend for the editable profile, with
 * the weekday set always kept as the complement. Toggling a day updates only the local weekendDays
 * and its circle drawable. Done goes through handleDone, which may first ask to drop weekend
 * limits or copy weekday limits to the weekend, and then calls saveAndSync. saveAndSync writes
 * both day strings into the profile and runs WeekendTimeLimitsTask behind a SyncLoadingFragment
 * overlay. On success the screen finishes with RESULT_OK; on failure the weekend string and
 * time-limit list captured in onCreate are put back.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import androidx.core.content.ContextCompat;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DaysInfo;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.net.HttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.json.JSONObject;

public class SetWeekendDaysActivity extends ToolbarBaseActivity {
    /**
     * Resolved once in onCreate from R.color.timelimitsred and reused for selected day circles and
     * the status bar.
     */
    private int selectedColor;
    protected static final String TAG = SetWeekendDaysActivity.class.getName();
    /**
     * Tappable day labels; each has a matching background view whose GradientDrawable shows the
     * selected state.
     */
    private TextView monText, tueText, wedText, thuText, friText, satText, sunText;
    private TextView monBgView, tueBgView, wedBgView, thuBgView, friBgView, satBgView, sunBgView;
    private CircleProfile profile;
    private DaysInfo weekendDays;
    private DaysInfo weekdayDays;
    /**
     * Snapshot from onCreate, before any edits, used to roll back on sync failure and to tell
     * whether a weekend existed before.
     */
    private String originalWeekendString;
    /**
     * Shallow copy of the profile's list taken in onCreate; the TimeLimitInfo objects inside are
     * not copied.
     */
    private ArrayList<TimeLimitInfo> originalTimeLimits;

    /**
     * Kept as fields so the back button can check whether a sync is running and animate the
     * overlay away.
     */
    private WeekendTimeLimitsTask weekendTimeLimitsTask;
    private SyncLoadingFragment progressFragment;

    private void copyWeekdayLimitsToWeekend() {
        Context context = this.getApplicationContext();
        CircleProfile editProfile =
                CircleProfile.getEditableInstance(context);
        ArrayList<TimeLimitInfo> profileTimeLimits = editProfile.getTimeLimitsList();
        // ListIterator.add inserts after the current element and leaves the cursor past it, so the
        // new "weekend" copies are never visited and the loop ends after the original entries.
        ListIterator<TimeLimitInfo> itr = profileTimeLimits.listIterator();
        while (itr.hasNext()) {
            TimeLimitInfo timeLimit = itr.next();
            if (timeLimit.getTimeLimitDaysStr().equalsIgnoreCase("weekdays")) {
                // Copies each "weekdays" limit into a new object tagged "weekend", leaving the
                // weekday entry as it is.
                final TimeLimitInfo newTimeLimit = new TimeLimitInfo(timeLimit);
                newTimeLimit.setTimeLimitDaysStr("weekend");
                itr.add(newTimeLimit);
            }

        }
    }

    private void handleDone() {
        Logger.logDebug(TAG, "handleDone");
        // Zero days or all seven days leave no usable split between weekend and weekdays. For
        // example, a count of 7 leads to the remove dialog instead of a save.
        int weekendDayCount = weekendDays.getApplicableDayCount();
        if (weekendDayCount <= 0 || weekendDayCount >= 7) {
            showRemoveWeekendDialog();
        } else {
            // Offers to copy limits only when limits exist and no weekend was saved before;
            // otherwise it saves directly.
            if (profile.getTimeLimitCount() > 0 && originalWeekendString.equalsIgnoreCase("")) {
                showApplyTimeLimitsDialog();
            } else {
                saveAndSync();
            }
        }
    }

    private void removeWeekendTimeLimits() {
        Context context = this.getApplicationContext();

        CircleProfile editProfile =
                CircleProfile.getEditableInstance(context);
        ArrayList<TimeLimitInfo> profileTimeLimits = editProfile.getTimeLimitsList();
        if (profileTimeLimits != null) {
            ListIterator<TimeLimitInfo> itr = profileTimeLimits.listIterator();
            while (itr.hasNext()) {
                // Only entries tagged "weekend" (any case) are removed; weekday limits stay.
                TimeLimitInfo timeLimit = itr.next();
                if (timeLimit.getTimeLimitDaysStr().equalsIgnoreCase("weekend")) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Derives weekdays as the exact complement of the weekend. For example, weekend {0, 6}
     * (Sunday, Saturday) gives weekdays {1, 2, 3, 4, 5}.
     */
    private void syncWeekdayDaysFromWeekend() {
        boolean[] weekendDaysArray = new boolean[7];
        boolean[] weekdayDaysArray = new boolean[7];
        weekendDays.getApplicableDays(weekendDaysArray);

        for (int i = 0; i < 7; i++) {
            weekdayDaysArray[i] = !weekendDaysArray[i];
        }

        weekdayDays.setApplicableDays(weekdayDaysArray);
    }

    private void saveAndSync() {
        Context context = this.getApplicationContext();
        CircleProfile editProfile = CircleProfile.getEditableInstance(context);

        // Recomputes weekdays from the current weekend first, so the two strings written below
        // never overlap and together cover all seven days.
        syncWeekdayDaysFromWeekend();
        String weekendDaysStr = weekendDays.getDaysString();
        String weekdayDaysStr = weekdayDays.getDaysString();
        Logger.logDebug(TAG, "setWeekendTimeLimits weekdayDays" + weekdayDaysStr);
        Logger.logDebug(TAG, "setWeekendTimeLimits weekendDays" + weekendDaysStr);
        editProfile.setTimeLimitWeekdayString(weekdayDaysStr);
        editProfile.setTimeLimitWeekendString(weekendDaysStr);

        weekendTimeLimitsTask = new WeekendTimeLimitsTask();
        // Any earlier overlay is removed in the same transaction, so at most one progress fragment
        // sits over the content.
        SyncLoadingFragment previousFragment = progressFragment;
        progressFragment = new SyncLoadingFragment(weekendTimeLimitsTask);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);

        if (previousFragment != null) {
            fragmentTransaction = fragmentTransaction.remove(previousFragment);
        }

        fragmentTransaction
                .add(android.R.id.content, progressFragment)
                .commitAllowingStateLoss();
    }

    private class WeekendTimeLimitsTask extends FragmentAsyncTask {
        /**
         * volatile because the HTTP callback writes it and the background loop reads it. The plain
         * syncSuccess is written before syncDone, so a reader that sees syncDone true also sees
         * syncSuccess.
         */
        private volatile boolean syncDone = false;
        private boolean syncSuccess = false;

        @Override
        protected Void doInBackground(Void... params) {
            Context context = SetWeekendDaysActivity.this.getApplicationContext();
            // Sends the day strings saveAndSync already stored in the editable profile, together
            // with its limits, category and platform maps and the enabled flag.
            CircleProfile editProfile = CircleProfile.getEditableInstance(context);
            String profileId = editProfile.getPid();
            ArrayList<TimeLimitInfo> timeLimits = editProfile.getTimeLimitsList();
            HashMap<String, String> catMap = editProfile.getCategoryStateMap();
            HashMap<String, String> platformMap = editProfile.getPlatformStateMap();
            boolean timeLimitsEnabled = editProfile.getTimeLimitsEnabled();
            String weekendDaysStr = editProfile.getWeekendString();
            Logger.logDebug(TAG, "WeekendTimeLimitsTask weekendDays: " + weekendDaysStr);

            CircleProfile.syncTimeLimits(context, profileId, timeLimits, catMap,
                    platformMap, timeLimitsEnabled, weekendDaysStr, null,
                    new HttpCommand.JsonResponseHandler() {
                        public void handleResponse(JSONObject jo) {
                            Logger.logDebug(TAG, "syncTimeLimits request complete. JSON: " + jo);
                            // A parsed response that ResponseParser does not accept counts as
                            // failure, just like an exception.
                            if (!ResponseParser.isSuccessResponse(jo)) {
                                syncDone = true;
                                syncSuccess = false;
                                return;
                            }
                            syncDone = true;
                            syncSuccess = true;
                        }

                        public void handleException(Exception ex) {
                            Logger.logDebug(TAG, "syncTimeLimits error");
                            syncDone = true;
                            syncSuccess = false;
                        }
                    });

            // Turns the callback-based request into a blocking background call by polling every
            // 300 ms. An interrupt is only logged and the loop goes on, so it ends only once a
            // handler has set syncDone.
            while (!syncDone) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Logger.logDebug(TAG, "WeekendTimeLimitsTask interrupted");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (syncSuccess) {
                Logger.logDebug(TAG, "syncTimeLimits success");
                // Clearing the dirty flag after a confirmed save marks the profile as matching the
                // server.
                profile.setDirtyFlag(false);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Rolls back only the weekend string and the list reference; the screen stays open
                // so the user can try Done again.
                profile.setTimeLimitWeekendString(originalWeekendString);
                // A fresh list is passed so later edits to the profile's list do not change the
                // snapshot list.
                profile.setTimeLimitsList(new ArrayList<TimeLimitInfo>(originalTimeLimits));
                Toast.makeText(getApplicationContext(), getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void showRemoveWeekendDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.areyousure));
        alertDialogBuilder.setMessage(getString(R.string.removetimelimitsweekend_msg));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Moves all seven days to weekdays and clears the weekend before saving;
                        // saveAndSync then rebuilds weekdays from the empty weekend.
                        weekdayDays.setApplicableDays("0123456");
                        weekendDays.setApplicableDays("");
                        // Weekend-tagged limits are dropped before the sync, so the request sends
                        // the list without them.
                        removeWeekendTimeLimits();
                        saveAndSync();
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining closes only the dialog; the day picker stays open and nothing
                        // is saved.
                        dialog.dismiss();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showApplyTimeLimitsDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.applytimelimitsweekend));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both answers save; "yes" first adds weekend copies of every weekday
                        // limit.
                        copyWeekdayLimitsToWeekend();
                        saveAndSync();
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveAndSync();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void initContent() {
        setStyleWithTextRes(R.color.timelimitsred, R.drawable.ripple_timelimitsredonwhite,
                R.string.setweekend, R.string.done_caps);

        // backImage and doneText are not declared here; this method wires their click handlers.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a sync is running, back dismisses the progress overlay instead of the screen
                if (weekendTimeLimitsTask != null &&
                        weekendTimeLimitsTask.getStatus() == AsyncTask.Status.RUNNING &&
                        progressFragment != null) {
                    progressFragment.animateBackPress();
                } else {
                    // Without a running task, back leaves normally through onBackPressed.
                    onBackPressed();
                }
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleDone();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never calls saveAndSync, so the toggled days are not written to the profile.
        super.onBackPressed();

        Logger.logDebug(TAG, "onBackPressed");
        SetWeekendDaysActivity.this.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        selectedColor = ContextCompat.getColor(context, R.color.timelimitsred);
        profile = CircleProfile.getEditableInstance(context);
        // Read before weekendDays is built so the snapshot reflects the stored profile, not the
        // on-screen default.
        originalWeekendString = profile.getWeekendString();
        ArrayList<TimeLimitInfo> tempList = CircleProfile.getEditableInstance(context).getTimeLimitsList();
        // A null list is replaced by an empty one so the rollback copy in onPostExecute always has
        // a list to copy.
        if (tempList == null) {
            tempList = new ArrayList<TimeLimitInfo>();
        }
        originalTimeLimits = new ArrayList<TimeLimitInfo>(tempList);

        monText = (TextView) findViewById(R.id.txtMon);
        monBgView = (TextView) findViewById(R.id.txtMonBg);
        tueText = (TextView) findViewById(R.id.txtTue);
        tueBgView = (TextView) findViewById(R.id.txtTueBg);
        wedText = (TextView) findViewById(R.id.txtWed);
        wedBgView = (TextView) findViewById(R.id.txtWedBg);
        thuText = (TextView) findViewById(R.id.txtThu);
        thuBgView = (TextView) findViewById(R.id.txtThuBg);
        friText = (TextView) findViewById(R.id.txtFri);
        friBgView = (TextView) findViewById(R.id.txtFriBg);
        satText = (TextView) findViewById(R.id.txtSat);
        satBgView = (TextView) findViewById(R.id.txtSatBg);
        sunText = (TextView) findViewById(R.id.txtSun);
        sunBgView = (TextView) findViewById(R.id.txtSunBg);

        // Index order Sunday to Saturday matches the DaysInfo boolean arrays: index 0 is Sunday
        // and 6 is Saturday.
        final TextView[] txtDaysOfWeek = {sunText, monText, tueText, wedText, thuText, friText, satText};
        final TextView[] txtBackgroundViews = {sunBgView, monBgView, tueBgView, wedBgView, thuBgView, friBgView, satBgView};

        String weekendStr = profile.getWeekendString();
        weekendDays = new DaysInfo();
        weekdayDays = new DaysInfo();
        weekendDays.setApplicableDays(weekendStr);

        if (weekendDays.getApplicableDayCount() <= 0) {
            Logger.logDebug(TAG, "onCreate using default weekend days");
            // If we had no days set for the weekend, default to Sat and Sun
            boolean[] daysArray = new boolean[7];
            // Only weekendDays is written to the profile, in saveAndSync, so this default counts
            // only if the user presses Done.
            weekendDays.getApplicableDays(daysArray);
            daysArray[6] = daysArray[0] = true;
            weekendDays.setApplicableDays(daysArray);

            // The same array is reused for weekdays, with Sunday and Saturday forced off so the
            // two sets stay apart.
            weekdayDays.getApplicableDays(daysArray);
            daysArray[6] = daysArray[0] = false;
            weekdayDays.setApplicableDays(daysArray);
        } else {
            Logger.logDebug(TAG, "onCreate using saved weekend days");
            // With a saved weekend, weekdays are just its complement.
            syncWeekdayDaysFromWeekend();
        }
        Logger.logDebug(TAG, "onCreate weekday: " + weekdayDays.getDaysString());
        Logger.logDebug(TAG, "onCreate weekend: " + weekendDays.getDaysString());

        for (int i = 0; i < 7; i++) {
            // The loop variable i changes on each pass, so it is passed through bind and each
            // listener keeps its own day index and background view.
            txtDaysOfWeek[i].setOnClickListener(new android.view.View.OnClickListener() {
                private int dayIndex = 0;
                private TextView dayBackgroundView = null;

                View.OnClickListener bind(int index, TextView backgroundView) {
                    dayIndex = index;
                    dayBackgroundView = backgroundView;
                    return this;
                }

                public void onClick(View v) {
                    Logger.logDebug(TAG, "onClick");
                    boolean[] weekendDaysArray = new boolean[7];
                    weekendDays.getApplicableDays(weekendDaysArray);

                    // Guards the array index; bind always receives 0 to 6 from the loop.
                    if (dayIndex >= 0 && dayIndex < 7) {
                        weekendDaysArray[dayIndex] = !weekendDaysArray[dayIndex];
                    }
                    // Only weekendDays changes on tap; weekdays are recomputed later in
                    // saveAndSync.
                    weekendDays.setApplicableDays(weekendDaysArray);

                    if (dayBackgroundView != null) {
                        int borderColor = selectedColor;
                        // Stroke width is 2 dp turned into pixels, so it looks the same across
                        // screen densities.
                        int borderWidth = (int) CircleUiUtils.dpToPx(getApplicationContext(), 2);
                        // A selected day gets fill and border in selectedColor; an unselected one
                        // gets light gray for both.
                        if (weekendDaysArray[dayIndex]) {
                            GradientDrawable bgShape = (GradientDrawable) dayBackgroundView.getBackground();
                            bgShape.setColor(borderColor);
                            bgShape.setStroke(borderWidth, borderColor);
                        } else {
                            int unusedColor = getResources().getColor(R.color.lightgray);
                            GradientDrawable bgShape = (GradientDrawable) dayBackgroundView.getBackground();
                            bgShape.setColor(unusedColor);
                            bgShape.setStroke(borderWidth, unusedColor);
                        }
                    }
                }
            }.bind(i, txtBackgroundViews[i]));
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_setweekenddays;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        // Repaints every toggle from weekendDays each time the screen resumes, so the circles
        // match the current selection and not only the taps since creation.
        CircleUiUtils.setStatusBarColor(this, selectedColor);
        TextView[] txtDaysOfWeek = {sunText, monText, tueText, wedText, thuText, friText, satText};
        TextView[] txtBackgroundViews = {sunBgView, monBgView, tueBgView, wedBgView, thuBgView, friBgView, satBgView};
        boolean[] enabledDaysChecks = new boolean[7];
        weekendDays.getApplicableDays(enabledDaysChecks);
        CircleUiUtils.applyThemeColorToToggles(getApplicationContext(), txtDaysOfWeek, txtBackgroundViews, enabledDaysChecks, true, selectedColor);
    }

}
