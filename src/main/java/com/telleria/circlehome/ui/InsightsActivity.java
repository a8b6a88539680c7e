/*
 * Shows a profile's usage insights as a list of categories, platforms and sites for a chosen day,
 * week or month, with a tab row to pick the unit and a horizontal strip to pick the period. Tab
 * changes, strip clicks and most resumes go through refreshViews, which rebuilds the strip, picks
 * the summary suffix and calls queryListData. That starts a UsageQueryTask behind a loading
 * fragment with touch blocked; its category-usage response feeds queryUsageSites, whose site-log
 * response reaches handleSiteLogResponse to fill CategoryAdapter and the summary. The unit and
 * period offset in currentTimeUnit and currentTimeValue are shared by both adapters and turned
 * into the server's day and ndays parameters by getDay and getNumDays. List rows open platform or
 * site option screens, and a site screen's result can lead on to a confirmation screen.
 */
package com.telleria.circlehome.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CategoryGroup;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.FilterSetting;
import com.telleria.circlehome.model.TimeValue;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NameValuePair;
import com.telleria.circlehome.utils.Validation;
import com.google.android.material.tabs.TabLayout;

import app.support.Logger;
import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The first query runs from onResume, not onCreate; onPause and onBackPressed cancel a query that
 * is still running.
 */
public class InsightsActivity extends ToolbarBaseActivity {
    private static final String TAG = InsightsActivity.class.getCanonicalName();
    /**
     * Selected unit, equal to the tab position: 0 day, 1 week, 2 month; getDay and
     * initTimeValueItems treat any value other than 0 or 1 as month.
     */
    protected int currentTimeUnit;
    /**
     * How many periods back from the current one the selection is, 0 being today, this week or
     * this month; it is also the value of each TimeValue, so the strip highlights the item whose
     * value matches it.
     */
    protected int currentTimeValue;
    /**
     * Set on each tab change but only read for logging.
     */
    protected int previousTimeUnit;
    protected ViewGroup listContainer;
    protected LinearLayout historyEmptyView;
    protected int accentColor;
    protected TextView summaryText;
    protected RelativeLayout timeUnitContainer;
    /**
     * Tail of the summary sentence, such as " today." or a period label, chosen in refreshViews
     * before the query and appended by refreshSummaryText once the totals arrive.
     */
    protected String summarySuffix;
    /**
     * Set by onActivityResult so the onResume that follows skips its refresh; onResume clears it
     * again.
     */
    protected boolean returnedFromActivity;
    /**
     * False while a query runs; dispatchTouchEvent then swallows every touch until
     * UsageQueryTask.onPostExecute turns it back on.
     */
    protected boolean touchEnabled;
    protected TabLayout tabLayout;
    protected CategoryAdapter categoryAdapter;
    protected RecyclerView insightsRecycler;
    /**
     * Groups parsed from the latest responses; the same list object is handed to CategoryAdapter,
     * so a replacement list has to be passed through setCategories again.
     */
    protected ArrayList<CategoryGroup> insights;
    protected TimeUnitAdapter timeUnitAdapter;
    protected RecyclerView timeUnitRecycler;
    /**
     * Loading fragment shown over the content during a query, kept so the next queryListData can
     * remove it; queryTask is the task it wraps, used for cancellation and by the site-log handler
     * to end the wait.
     */
    protected SyncLoadingFragment queryFragment;
    protected UsageQueryTask queryTask;

    /**
     * Returns how many days back from today the selected period starts, sent as the server's day
     * parameter. Day unit: the value itself. Week unit: (dayOfWeek + 5) % 7 counts days since
     * Monday (Sunday 1 gives 6, Monday 2 gives 0), plus 7 per week back, so on a Wednesday two
     * weeks back gives 2 * 7 + 2 = 16. Month unit: days since the 1st plus the lengths of the
     * months skipped.
     */
    private int getDay() {
        Calendar cal = Calendar.getInstance();
        int calDOM = cal.get(Calendar.DAY_OF_MONTH);
        int calDOW = cal.get(Calendar.DAY_OF_WEEK);
        int dayOffset;
        if (currentTimeUnit == 0) {
            dayOffset = currentTimeValue;
        } else if (currentTimeUnit == 1) {
            if (currentTimeValue == 0) {
                dayOffset = (calDOW + 5) % 7; // this week/partial week
            } else {
                dayOffset = ((currentTimeValue) * 7) + (calDOW + 5) % 7; // previous weeks
            }
        } else { // month
            if (currentTimeValue == 0) {
                // On the 10th the current month starts 9 days back.
                dayOffset = calDOM - 1;
            } else {
                // On 10 March one month back adds February's 28 (or 29) days, giving 28 + 9 = 37,
                // the offset of 1 February.
                int daysInPreviousMonths = getDaysForPreviousMonths(currentTimeValue);
                dayOffset = daysInPreviousMonths + calDOM - 1;
            }
        }
        Logger.logDebug(TAG, String.format(Locale.ENGLISH,
                "getDay mCurrentTimeValue %d currentTimeUnit %d " +
                        "dayOfMonth %d dayOfWeek %d day %d",
                currentTimeValue, currentTimeUnit, calDOM, calDOW, dayOffset));
        return dayOffset;
    }

    /**
     * Sums the lengths of the m months before the current one, stepping one month back per pass
     * and reading that month's actual maximum day, so a leap February counts 29. m = 0 returns 0;
     * the log shows the last month reached.
     */
    private int getDaysForPreviousMonths(int m) {
        int numDays = 0;
        Calendar c = Calendar.getInstance();
        for (int i = 1; i <= m; i++) {
            c.add(Calendar.MONTH, -1);
            numDays += c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        Logger.logDebug(TAG, String.format(Locale.ENGLISH,
                "getDaysForPreviousMonths %d days in month %d for %d month before",
                numDays, c.get(Calendar.MONTH), m));
        return numDays;
    }

    // Number of days in the month that lies m months back
    private int getDaysInPreviousMonth(int m) {
        Calendar c = Calendar.getInstance();
        // Calendar.add clamps the day of month to the shorter month if needed, and
        // getActualMaximum depends only on the month reached, so today's day of month does not
        // change the result.
        c.add(Calendar.MONTH, -m);
        int numDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        Logger.logDebug(TAG, String.format(Locale.ENGLISH,
                "getDaysInAPreviousMonth %d days in month %d for %d months ago",
                numDays, c.get(Calendar.MONTH), m));
        return numDays;
    }

    /**
     * Gives the ndays parameter paired with getDay. The current period (value 0) sends 0 in every
     * unit; otherwise a day sends 1, a week 7, and a month the length of that month, e.g. value 1
     * in March gives February's 28 or 29. A nonzero value in a unit other than 1 or 2 keeps the
     * initial 1.
     */
    private int getNumDays() {
        int numdays = 1;
        if (currentTimeValue == 0) {
            numdays = 0;
        } else if (currentTimeUnit == 1) {
            numdays = 7;
        } else if (currentTimeUnit == 2) {
            numdays = getDaysInPreviousMonth(currentTimeValue);
        }
        return numdays;
    }

    /**
     * Builds the seven day entries oldest first: starting 7 days back and stepping forward one day
     * per pass, values 6 down to 2 get day labels, then yesterday (1) and today (0). The value
     * equals days ago, which getDay uses directly, and today lands last, where refreshViews
     * selects by default.
     */
    private ArrayList<TimeValue> initDayTimeValueItems() {
        ArrayList<TimeValue> values = new ArrayList<TimeValue>();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -7);
        for (int i = 6; i >= 2; --i) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            String dayname = CircleUiUtils.getInsightsDayString(c);
            values.add(new TimeValue(dayname, i));
        }
        values.add(new TimeValue(getString(R.string.yesterday_caps), 1));
        values.add(new TimeValue(getString(R.string.today_caps), 0));
        return values;
    }

    /**
     * Builds seven month entries: this month with value 0, then the six previous months labelled
     * with the default locale's short month name and the year, so in January value 1 is last
     * December with last year's number. Reversing puts the oldest first and this month last,
     * matching the day and week lists.
     */
    private ArrayList<TimeValue> initMonthTimeValueItems() {
        ArrayList<TimeValue> values = new ArrayList<TimeValue>();
        String[] shortMonths = new DateFormatSymbols().getShortMonths();
        Calendar c = Calendar.getInstance();
        values.add(new TimeValue(getString(R.string.thismonth_caps), 0));
        for (int i = 1; i < 7; ++i) {
            c.add(Calendar.MONTH, -1);
            int monthVal = c.get(Calendar.MONTH);
            int yearVal = c.get(Calendar.YEAR);
            String txtValue = shortMonths[monthVal] + " " + yearVal;
            Logger.logDebug(TAG, "initMonthTimeValueItems txtValue: " + txtValue);
            values.add(new TimeValue(txtValue, i));
        }
        Collections.reverse(values);
        return values;
    }

    /**
     * Chooses the strip entries for the current unit; any unit other than 0 or 1 gets the month
     * list.
     */
    private ArrayList<TimeValue> initTimeValueItems() {
        Logger.logDebug(TAG, "initTimeValueItems mCurrentTimeUnit:" + currentTimeUnit);
        ArrayList<TimeValue> timeValues;
        if (currentTimeUnit == 0) {
            timeValues = initDayTimeValueItems();
        } else if (currentTimeUnit == 1) {
            timeValues = initWeekTimeValueItems();
        } else {
            timeValues = initMonthTimeValueItems();

        }
        return timeValues;
    }

    /**
     * Builds four week entries: this week (value 0) and three earlier weeks labelled by their
     * Monday and the Sunday six days later, each with its own short month name. c steps back 7
     * days per pass, so value i is the week i weeks before now; reversing leaves this week last,
     * where refreshViews selects by default.
     */
    private ArrayList<TimeValue> initWeekTimeValueItems() {
        ArrayList<TimeValue> values = new ArrayList<TimeValue>();
        String[] shortMonths = new DateFormatSymbols().getShortMonths();
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar currentMonthBeginning = (Calendar) c.clone();
        currentMonthBeginning.set(Calendar.DAY_OF_MONTH, 1);
        values.add(new TimeValue(getString(R.string.thisweek_caps), 0));
        int numWeeks = 4;
        Logger.logDebug(TAG, "initWeekTimeValueItems numWeeks: " + numWeeks);
        Calendar begin;
        Calendar end;
        String fromDate;
        String toDate;
        for (int i = 1; i < numWeeks; ++i) {
            c.add(Calendar.DAY_OF_YEAR, -7);
            begin = (Calendar) c.clone();
            // Moves back to the Monday of that week using the same Monday-based (dow + 5) % 7
            // offset as getDay, so a Sunday (1) moves back 6 days to the Monday before it.
            begin.add(Calendar.DAY_OF_WEEK, -((begin.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            end = (Calendar) begin.clone();
            // end is six days after that Monday, the Sunday closing the week.
            end.add(Calendar.DAY_OF_YEAR, 6);
            fromDate = shortMonths[begin.get(Calendar.MONTH)];
            toDate = shortMonths[end.get(Calendar.MONTH)];
            fromDate += " " + (begin.get(Calendar.DAY_OF_MONTH));
            toDate += " " + (end.get(Calendar.DAY_OF_MONTH));
            Logger.logDebug(TAG, "initWeekTimeValueItems: " + fromDate + " - " + toDate);
            values.add(new TimeValue(fromDate + " - " + toDate, i));
        }
        Collections.reverse(values);
        return values;
    }

    /**
     * Merges the site-log response with the category-usage response from the first request into
     * insights and shows them. A response that ResponseParser does not accept as a success returns
     * at once, leaving the list unchanged and the summary on its "getting usage" text. The list
     * update and the total are posted as two separate UI runnables, the list first.
     */
    @SuppressLint("UseSparseArrays")
    private void handleSiteLogResponse(final JSONObject result, final JSONObject catUsageResp) {
        Logger.logDebug(TAG, "Query site log response: " + result);
        if (!ResponseParser.isSuccessResponse(result)) {
            return;
        }
        // insights is replaced before the posted runnable reads it; the runnable hands the new
        // list to the adapter, whose setCategories also clears any expanded row.
        insights = ResponseParser.makeInsightsList(result, catUsageResp, getApplicationContext());
        // The adapter is updated and notified on the UI thread, together with the empty/non-empty
        // switch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                categoryAdapter.setCategories(insights);
                categoryAdapter.notifyDataSetChanged();
                if (insights.isEmpty()) {
                    showHistoryEmptyView();
                } else {
                    removeHistoryEmptyView();
                    insightsRecycler.setVisibility(View.VISIBLE);
                }
            }
        });

        Logger.logDebug(TAG, "mInsights size=" + insights.size());

        // The total minutes come from the category-usage response only.
        int totalMins = ResponseParser.parseUsageTotal(catUsageResp);
        // The anonymous runnable stores the total through setMinutes, which returns the runnable
        // itself so it can be built and passed to runOnUiThread in one expression.
        runOnUiThread(new Runnable() {
            private int minutes = 0;
            Runnable setMinutes(int m) {
                minutes = m;
                return this;
            }
            @Override
            public void run() {
                refreshSummaryText(minutes);
                categoryAdapter.notifyDataSetChanged();
            }
        }.setMinutes(totalMins));
    }

    /**
     * Any value below -1 keeps the "getting usage" text; -1 and above are formatted. The
     * template's user and total-time placeholders are replaced with the profile name and the bold
     * black formatted minutes, summarySuffix from refreshViews is appended, and the result is
     * rendered through Html.fromHtml so the bold and font tags take effect.
     */
    private void refreshSummaryText(int totalMins) {
        summaryText.setTextColor(getResources().getColor(R.color.gray));
        Logger.logDebug(TAG, "refreshInsightsSummaryText totalMins=" + totalMins);
        if (totalMins < -1) {
            summaryText.setText(getString(R.string.circlegettingusage));
        } else {
            String timeStr = "<b><font color='#000000'>"
                    + CircleUiUtils.formatMinuteCountSummary(getApplicationContext(), totalMins)
                    + "</font></b>";
            String insightsSummaryStr = getString(R.string.circleinsightstotal)
                    .replace(getString(R.string.textreplace_user),
                            CircleProfile.getEditableInstance(getApplicationContext()).getName())
                    .replace(getString(R.string.textreplace_totaltime), timeStr);
            insightsSummaryStr += summarySuffix;
            Logger.logDebug(TAG, "refreshInsightsSummaryText insightsSummaryStr: " + insightsSummaryStr);
            summaryText.setText(Html.fromHtml(insightsSummaryStr));
        }
    }

    /**
     * Called with false by queryListData and with true by UsageQueryTask.onPostExecute.
     */
    private void setTouchEnabled(boolean touchOn) {
        touchEnabled = touchOn;
    }

    /**
     * Sets the toolbar colour, ripple and title, makes the inherited back button act as back and
     * shows the help button, which opens the help screen with the usage header, message and URL
     * resources.
     */
    @Override
    protected void initContent() {
        setStyleWithText(R.color.insightsblack, R.drawable.ripple_insightsblackonwhite, R.string.insights);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        helpImage.setVisibility(View.VISIBLE);
        helpImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_help_usage));
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CircleUiUtils.openHelpActivityWithUrl(getApplicationContext(),
                        R.string.helpusage_header,
                        R.string.helpusage_msg, R.string.helpusage_url);
            }
        });

    }

    /**
     * Returning true without calling super marks each event as handled, so no view receives
     * touches while a query is in progress.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return touchEnabled ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Replaces the list with the empty-state layout; the runnable is posted through runOnUiThread,
     * which runs it at once when already on the UI thread.
     */
    protected void showHistoryEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflated only on first use and reused afterwards; the container is passed only
                // for layout parameters, not attached.
                if (historyEmptyView == null) {
                    LayoutInflater inflater = (LayoutInflater) InsightsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    historyEmptyView = (LinearLayout) inflater.inflate(R.layout.item_insights_empty, listContainer, false);
                }
                // A view that already has a parent cannot be added again, so it is detached first;
                // the removal runnable runs immediately because this code is already on the UI
                // thread.
                removeHistoryEmptyView();

                listContainer.addView(historyEmptyView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The tag records the container so removeHistoryEmptyView can detach the view from
                // it later.
                historyEmptyView.setTag(listContainer);

                insightsRecycler.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Any result, cancelled or not, sets returnedFromActivity so the next onResume does not
     * reload. Request 29 comes from DomainClickListener; its message is forwarded to
     * ConfirmActivity with the accent colour under request 31. Other codes, including 58 from
     * PlatformClickListener, only set the flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug(TAG, "onActivityResult " + requestCode + "," + resultCode);
        returnedFromActivity = true;
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == 29) {
            String confirmMessage = data.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
            // A missing or blank message is only logged; the confirmation screen still opens with
            // it.
            if (confirmMessage == null || confirmMessage.trim().length() == 0) {
                Logger.logWarn(TAG, "Missing message for confirmation dialog");
            }
            Intent resultIntent = new Intent();
            resultIntent.setClass(this, ConfirmActivity.class);
            resultIntent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", confirmMessage);
            resultIntent.putExtra("com.telleria.circlehome.EXTRA_COLOR", accentColor);
            startActivityForResult(resultIntent, 31);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // cancel(true) is only issued while the task reports it is running, after the base back
        // handling.
        if (queryTask != null && queryTask.isRunning()) {
            queryTask.cancel(true);
        }
    }

    /**
     * Builds both lists in code and places them in containers from the layout, starts on the day
     * unit with value 0, and adds three tabs whose positions 0, 1 and 2 become the unit. No query
     * starts here; the first comes from onResume.
     */
    @SuppressLint("UseSparseArrays")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        accentColor = ContextCompat.getColor(context, R.color.insightsblack);
        returnedFromActivity = false;
        touchEnabled = true;

        insights = new ArrayList<CategoryGroup>();

        insightsRecycler = new RecyclerView(context);
        categoryAdapter = new CategoryAdapter();
        categoryAdapter.setActivity(this);
        categoryAdapter.setRecyclerView(insightsRecycler);
        categoryAdapter.setCategories(insights);
        insightsRecycler.setAdapter(categoryAdapter);
        insightsRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        currentTimeUnit = 0;
        currentTimeValue = 0;

        listContainer = (FrameLayout) findViewById(R.id.insightsListContainer);
        listContainer.addView(insightsRecycler,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        summaryText = (TextView) findViewById(R.id.txtInsightsSummary);
        summaryText.setText(R.string.empty);
        timeUnitContainer = (RelativeLayout) findViewById(R.id.timeunitcontainer);

        timeUnitRecycler = new RecyclerView(context);
        timeUnitAdapter = new TimeUnitAdapter();
        timeUnitAdapter.setActivity(this);
        timeUnitAdapter.setRecyclerView(timeUnitRecycler);
        // The strip is filled once here for the day unit so the adapter has items before
        // refreshViews rebuilds it.
        timeUnitAdapter.setTimeValues(initTimeValueItems());
        timeUnitRecycler.setAdapter(timeUnitAdapter);
        timeUnitRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        timeUnitContainer.addView(timeUnitRecycler,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tabLayout = (TabLayout) findViewById(R.id.dayweekmonthtablayout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.day_caps)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.week_caps)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.month_caps)));

        tabLayout.setBackgroundResource(R.drawable.ripple_insightsblackonwhite);

        int txtCol = getResources().getColor(R.color.lightgray);
        // Unselected tabs use light gray text and the selected tab and indicator use the accent
        // colour.
        tabLayout.setTabTextColors(txtCol, accentColor);
        tabLayout.setSelectedTabIndicatorColor(accentColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                Logger.logDebug(TAG, "onTabReselected tab:" + tab.getText());
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                Logger.logDebug(TAG, "onTabUnselected tab:" + tab.getText());
            }

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                Logger.logDebug(TAG, "onTabSelected tab:" + tab.getText());
                // A new tab always restarts at the current period (value 0), and
                // refreshViews(true) selects the last strip item, which is that period in every
                // list.
                previousTimeUnit = currentTimeUnit;
                currentTimeUnit = tab.getPosition();
                currentTimeValue = 0;
                refreshViews(true);
            }
        });

        AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_USAGE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a running query when the screen goes to the background; onResume starts a fresh
        // one.
        if (queryTask != null && queryTask.isRunning()) {
            queryTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        Logger.logDebug(TAG, "onResume");
        super.onResume();

        // After returning from another screen with a result, the list is not reloaded and keeps
        // its current contents.
        if (!returnedFromActivity) {
            Logger.logDebug(TAG, "List query executing on activity resume");
            refreshViews(true);
        } else {
            Logger.logDebug(TAG, "List query canceled due to returning result from activity");
        }
        returnedFromActivity = false;

        // The status bar is recoloured on every resume, including the skipped-refresh case.
        CircleUiUtils.setStatusBarColor(this, accentColor);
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
     * Starts one usage load for the selected period. A new task and a loading fragment wrapping it
     * replace the previous fragment in one transaction with fade animations; the fragment is added
     * to android.R.id.content, the root content view, so it covers the whole screen. Touch is
     * blocked before the commit and restored when the task finishes.
     */
    protected void queryListData() {
        // For the day unit with value 3, day is 3 and ndays 1; for this month on the 10th, day is
        // 9 and ndays 0.
        int day = getDay();
        int ndays = getNumDays();
        Logger.logDebug(TAG, "queryListData day:" + day + ", ndays:" + ndays);
        String dayStr = String.valueOf(day);
        String ndaysStr = String.valueOf(ndays);
        // The two strings go into the task's familyId and profileId fields, which doInBackground
        // passes on to getUsageCategories.
        queryTask = new UsageQueryTask(dayStr, ndaysStr);

        SyncLoadingFragment currentFragment = queryFragment;
        queryFragment = new SyncLoadingFragment(queryTask);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
        if (currentFragment != null) {
            ft.remove(currentFragment);
        }
        setTouchEnabled(false);
        ft.add(android.R.id.content, queryFragment).commit();
    }

    /**
     * Runs the two chained requests on FragmentAsyncTask's background thread. doInBackground
     * starts the category-usage request and then calls blockUntilCompletion; completed is set by
     * the failure callback here or by cancelQuery, which queryUsageSites' handler calls after the
     * site-log request answers or throws.
     */
    private class UsageQueryTask extends FragmentAsyncTask {
        private String familyId;
        private String profileId;

        UsageQueryTask(String familyId, String profileId) {
            this.familyId = familyId;
            this.profileId = profileId;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Touch is re-enabled after the base class's own completion handling.
            super.onPostExecute(result);
            setTouchEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // On success the category-usage JSON goes to queryUsageSites, which issues the second
            // request, and completed is left for that request's handler to set. On failure no site
            // request is made and the list is not updated.
            RetryableCommand command = new RetryableCommand() {
                @Override
                public void onFailure(final String err) {
                    Logger.logDebug(TAG, "query usage sites response error: " + err);
                    UsageQueryTask.this.completed = true;
                }
                @Override
                public void onSuccess(final String id) {
                    JSONObject result = ((JSONObject) getResult());
                    queryUsageSites(result);
                }
            };

            CircleMediator.getUsageCategories(
                    InsightsActivity.this.getApplicationContext(), command, familyId, profileId);
            blockUntilCompletion();
            return null;
        }
        /**
         * Only sets completed; the underlying request is not touched.
         */
        protected void cancelQuery() { completed = true; }
    }

    /**
     * Requests the per-site usage log for the profile's pid, recomputing day and ndays from the
     * current unit and value rather than reading them from the task, and sends them as the user,
     * day and ndays parameters to /api/LOGS/usage/sites. The handler carries the earlier
     * category-usage response so handleSiteLogResponse receives both.
     */
    protected void queryUsageSites(final JSONObject catUsageResp) {
        String profileId = CircleProfile.getEditableInstance(getApplicationContext()).getPid();
        int day = getDay();
        int ndays = getNumDays();
        String ndaysStr = String.valueOf(ndays);
        String dayStr = String.valueOf(day);
        NameValuePair familyID = new NameValuePair("user", profileId);
        NameValuePair daysStr = new NameValuePair("day", dayStr);
        NameValuePair ndSTr = new NameValuePair("ndays", ndaysStr);
        NameValuePair pairs[] = {familyID, daysStr, ndSTr};
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(getApplicationContext(),
                "/api/LOGS/usage/sites", pairs);
        command.execute(new HttpCommand.JsonResponseHandler() {
            JSONObject mCatUsageResp;

            // Stores the captured response and returns the handler itself, so it can be created
            // and passed to execute in one expression.
            HttpCommand.ResponseHandler init(JSONObject cur) {
                mCatUsageResp = cur;
                return this;
            }

            @Override
            public void handleException(Exception ex) {
                // An exception leaves the list as it was and the summary on its "getting usage"
                // text; cancelQuery still sets completed.
                Logger.logDebugThrowable(TAG, "query usage sites response exception: ", ex);
                queryTask.cancelQuery();
            }

            @Override
            public void handleResponse(JSONObject result) {
                handleSiteLogResponse(result, mCatUsageResp);
                queryTask.cancelQuery();
            }

        }.init(catUsageResp));
    }

    /**
     * Used by the strip click; false keeps the position that the click has just stored.
     */
    protected void refreshInsightsViews() {
        refreshViews(false);
    }

    /**
     * Rebuilds the strip for the current unit, selects and scrolls to the item, picks the summary
     * suffix from the selected position, shows the "getting usage" text and starts queryListData.
     * With setToTop the last item, which is the current period in every list, is selected.
     */
    protected void refreshViews(boolean setToTop) {
        Logger.logDebug(TAG, "refreshInsightsViews mCurrentTimeUnit:" + currentTimeUnit);
        Logger.logDebug(TAG, "refreshInsightsViews prevTimeUnit:" + previousTimeUnit
                + ", curTimeUnit:" + currentTimeUnit + "...curTimeVal:" + currentTimeValue);
        // setTimeValues records the old and new item counts that notifyChanges reads, so the two
        // calls must stay in this order.
        timeUnitAdapter.setTimeValues(initTimeValueItems());
        timeUnitAdapter.notifyChanges();
        timeUnitAdapter.setRecyclerView(timeUnitRecycler);
        Logger.logDebug(TAG, "refreshInsightsViews mSelectedPosition:" + timeUnitAdapter.selectedPosition);
        if (setToTop) {
            timeUnitAdapter.selectedPosition = timeUnitAdapter.getItemCount() -1;
        }
        timeUnitAdapter.recyclerView.scrollToPosition(timeUnitAdapter.selectedPosition);

        int selPos = timeUnitAdapter.selectedPosition;
        // In the day list of 7 items, position 6 gives " today.", position 5 gives " yesterday",
        // and any other position " on " plus that day's label.
        if (currentTimeUnit == 0) {
            Logger.logDebug(TAG, "mCurrentTimeValue:" + currentTimeValue);
            if (selPos == timeUnitAdapter.getItemCount() -1 ) {
                summarySuffix = " " + getString(R.string.today).toLowerCase() + ".";
            } else if (selPos == timeUnitAdapter.getItemCount() -2 ) {
                summarySuffix = " " + getString(R.string.yesterday).toLowerCase();
            } else {
                summarySuffix = " " + getString(R.string.insights_on) + " "
                        + timeUnitAdapter.timeValues.get(selPos).getLabel();
            }
        } else {
            // In the week and month lists the last position is this week or this month; an earlier
            // position uses its label, such as a week's Monday-to-Sunday range, followed by a full
            // stop.
            if (currentTimeUnit == 1 && selPos == timeUnitAdapter.getItemCount() - 1) {
                summarySuffix = " " + getString(R.string.thisweek_caps).toLowerCase() + ".";
            } else if (currentTimeUnit == 2 && selPos == timeUnitAdapter.getItemCount() - 1) {
                summarySuffix = " " + getString(R.string.thismonth_caps).toLowerCase() + ".";
            } else {
                summarySuffix = " " + timeUnitAdapter.timeValues.get(selPos).getLabel() + ".";
            }
        }
        // The placeholder text shows until handleSiteLogResponse posts the new total.
        summaryText.setText(getString(R.string.circlegettingusage));
        queryListData();

    }

    /**
     * Detaches the empty-state view from the list container and, when the tag set by
     * showHistoryEmptyView names a parent, from that parent too. A never-inflated view or a
     * missing container is only logged. Removing a view that is not a child of the container has
     * no effect on it.
     */
    protected void removeHistoryEmptyView() {
        if (historyEmptyView == null) {
            Logger.logWarn(TAG, "Tried to remove null history empty layout");
            return;
        }
        if (listContainer == null) {
            Logger.logWarn(TAG, "No valid view available to remove historyemptyview");
            return;
        }

        Logger.logDebug(TAG, "Removing historyEmptyView from historylistcontainer");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listContainer.removeView(historyEmptyView);
                ViewGroup parent = (ViewGroup) historyEmptyView.getTag();
                if (parent != null) {
                    Logger.logDebug(TAG, "Removing historyEmptyView from parent");
                    parent.removeView(historyEmptyView);
                }
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_insights;
    }

    /**
     * Backs the horizontal period strip. Each TimeValue becomes a TimeValueItem with one shared
     * view type; the highlight follows activity.currentTimeValue, while selectedPosition only
     * drives scrolling and the summary suffix. Clicks write the chosen value back into the
     * activity and trigger a refresh.
     */
    public static class TimeUnitAdapter extends RecyclerView.Adapter<TimeUnitAdapter.TimeUnitBaseViewHolder> {
        InsightsActivity activity = null;
        ArrayList<TimeValue> timeValues;
        ArrayList<TimeValueItem> items;
        RecyclerView recyclerView = null;
        /**
         * -1 until a refresh with setToTop or a click sets it.
         */
        int selectedPosition = -1;
        private static final String TAG = "com.telleria.circlehome.ui.InsightsActivity.k";
        /**
         * Never assigned, so it stays 0 and every item and holder uses that single type.
         */
        private static int viewType;
        /**
         * Item counts before and after the last setTimeValues, read by notifyChanges to work out
         * what changed.
         */
        int oldItemCount;
        int newItemCount;

        public TimeUnitAdapter() {
            super();
        }

        public void setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public void setTimeValues(ArrayList<TimeValue> timeValues) {
            // The old count must be read before the list is replaced, since getItemCount reflects
            // items.
            oldItemCount = getItemCount();
            this.timeValues = timeValues;
            buildItems();
            newItemCount = getItemCount(); //after new data structure is updated
        }

        public void setActivity(InsightsActivity activity) {
            this.activity = activity;
        }

        /**
         * Reuses the items list, clearing it rather than allocating a new one, and copies label
         * and value from each TimeValue in order.
         */
        protected void buildItems() {
            if (items == null) {
                items = new ArrayList<TimeValueItem>();
            } else {
                items.clear();
            }
            for (TimeValue timeVal : timeValues) {
                TimeValueItem item = new TimeValueItem(timeVal.getLabel(), timeVal.getValue());
                items.add(item);
            }
        }
        public int getNewItemCount() {
            return newItemCount;
        }
        public int getOldItemCount() {
            return oldItemCount;
        }
        /**
         * Marks the overlapping range changed and the remainder inserted or removed. For example,
         * switching from day (7 items) to week (4) changes items 0..3 and removes 3 from index 4.
         */
        public void notifyChanges() {
            int cnt1 = getOldItemCount();
            int cnt2 = getNewItemCount();
            int del = cnt2 - cnt1;
            // Week (4) to month (7): items 0..3 change and 3 are inserted at index 4.
            if (del > 0) {
                notifyItemRangeChanged(0, cnt1);
                notifyItemRangeInserted(cnt1, del);
            } else if (del < 0) {
                notifyItemRangeChanged(0, cnt1 + del);
                notifyItemRangeRemoved(cnt2, -del);
            } else {
                notifyItemRangeChanged(0, cnt2);
            }
        }

        @Override
        public void onBindViewHolder(TimeUnitBaseViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            TimeValueItem nextItem = items.get(position);
            if (type == TimeUnitAdapter.viewType) {
                DayViewHolder holder = (DayViewHolder) viewHolder;
                holder.text.setText(nextItem.text);
                // Matching by value rather than position keeps the highlight on the right period
                // after the list is rebuilt; unselected labels are shown at half opacity.
                boolean selected = (nextItem.value == activity.currentTimeValue);
                holder.accent.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                holder.text.setAlpha(selected ? 1.0f : 0.5f);
            } else {
                throw new IllegalStateException("Unknown viewtype=" + type);
            }
        }

        @Override
        public TimeUnitBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (viewType == TimeUnitAdapter.viewType) {
                View view = inflater.inflate(R.layout.item_timeunit, parent, false);
                // Items size to their content so the labels sit side by side in the horizontal
                // list.
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new DayViewHolder(view);
            } else {
                throw new IllegalStateException("Unrecognized viewtype=" + viewType);
            }
        }

        /**
         * One strip entry: the display text, the period offset it selects and its view type.
         */
        public class TimeValueItem {
            public String text;
            public int value;
            public int viewType;

            public TimeValueItem(String text, int value) {
                this.text = text;
                this.value = value;
                viewType = TimeUnitAdapter.viewType;
            }

            @Override
            public String toString() {
                return String.format(Locale.ENGLISH,
                        "TimeValueListItem (%s,%d,%d)",
                        text, value, viewType);
            }
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public boolean onFailedToRecycleView (TimeUnitBaseViewHolder holder) {
            Logger.logDebug(TAG, "onFailedToRecycleView");
            return super.onFailedToRecycleView(holder);
        }

        public static class TimeUnitBaseViewHolder extends RecyclerView.ViewHolder {
            private final String tag = TimeUnitBaseViewHolder.class.getCanonicalName();
            public TimeUnitBaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Holds the label and accent of one strip item and attaches the click listener to its
         * container.
         */
        public class DayViewHolder extends TimeUnitBaseViewHolder {
            private final String tag = DayViewHolder.class.getCanonicalName();
            public ViewGroup container;
            public TextView text;
            public View accent;

            public DayViewHolder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView.findViewById(R.id.timeunitcontainer);
                text = (TextView) itemView.findViewById(R.id.txtTimeUnitDay);
                accent = itemView.findViewById(R.id.accent);
                container.setOnClickListener(clickListener);
            }

            /**
             * Clicking the already selected item does nothing. Otherwise the position and value
             * are stored, the accent shows at once, and refreshInsightsViews rebuilds the strip
             * without moving the selection and starts a new query.
             */
            private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    Logger.logDebug(tag, "mDayClickListener onClick " + text.getText() + ",pos:" + pos);
                    TimeValueItem thisItem = items.get(pos);
                    if (activity.currentTimeValue == thisItem.value) {
                        Logger.logDebug(tag, "mDayClickListener onClick already selected");
                        return;
                    }
                    selectedPosition = pos;
                    activity.currentTimeValue = thisItem.value;
                    Logger.logDebug(tag, "mDayClickListener mCurrentTimeValue" + activity.currentTimeValue);
                    accent.setVisibility(View.VISIBLE);
                    activity.refreshInsightsViews();
                }
            };
        }
    }


    /**
     * Backs the vertical insights list by flattening groups into rows: one category or platform
     * row per group, followed by domain rows for the group whose id is expandedCategoryId. At most
     * one group is expanded and expandedPosition is its row index. Expansion changes are notified
     * as row insertions and removals before flattenData rebuilds flatItems to match.
     */
    public static class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryBaseViewHolder> {
        BaseActivity activity = null;
        ArrayList<CategoryGroup> categories;
        ArrayList<InsightsListItem> flatItems;
        private static final String TAG = "com.telleria.circlehome.ui.InsightsActivity.h";
        /**
         * Row index and category id of the expanded group, both -1 when none is expanded.
         */
        private int expandedPosition = -1;
        private int expandedCategoryId = -1;
        /**
         * Row kinds stored in each InsightsListItem and returned by getItemViewType.
         */
        private static int CATEGORY_VIEW_TYPE = 0;
        private static int DOMAIN_VIEW_TYPE = 1;
        private static int PLATFORM_VIEW_TYPE = 2;
        RecyclerView recyclerView = null;
        int oldItemCount;
        int newItemCount;

        public CategoryAdapter() {
            super();
        }

        public void setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Clears any expansion, so a fresh result shows every group collapsed.
         */
        public void setCategories(ArrayList<CategoryGroup> categories) {
            oldItemCount = getItemCount();
            this.categories = categories;
            expandedPosition = -1;
            expandedCategoryId = -1;
            flattenData();
            newItemCount = getItemCount(); //after new data structure is updated
        }

        public void setActivity(BaseActivity activity) {
            this.activity = activity;
        }

        /**
         * Rebuilds flatItems from categories. Only category ids in the reserved range get a
         * platform icon, and a CategoryInfo view type of 1 makes a platform row, any other a
         * category row. childCount is recorded for every group even when collapsed, since click
         * handling uses it to know how many rows to insert or remove.
         */
        protected void flattenData() {
            if (flatItems == null) {
                flatItems = new ArrayList<InsightsListItem>();
            } else {
                flatItems.clear();
            }
            for (CategoryGroup cGroup : categories) {
                InsightsListItem addMe = new InsightsListItem();
                CategoryInfo cInfo = cGroup.getInfo();
                addMe.id = cInfo.getId();
                addMe.name = cInfo.getName();
                if (CircleUiUtils.isInReservedRange(cInfo.getId())) {
                    addMe.icon = PlatformIconMap.getPlatformIcon(activity.getApplicationContext(), cInfo.getId());
                }
                // The row's time comes from the group's getType value and is shown through
                // getMinuteSummary.
                addMe.time = cGroup.getType();
                if (cInfo.getViewType() == 1) {
                    addMe.viewType = PLATFORM_VIEW_TYPE;
                } else {
                    addMe.viewType = CATEGORY_VIEW_TYPE;
                }
                ArrayList<CategoryGroup.CategoryItem> items = cGroup.getItems();
                if (items != null) {
                    addMe.childCount = items.size();
                } else {
                    addMe.childCount = 0;
                }
                flatItems.add(addMe);
                Logger.logDebug(TAG, "flattenData addMe=" + addMe.toString());
                if (cInfo.getId() == expandedCategoryId && items != null) {
                    for (CategoryGroup.CategoryItem item : items) {
                        InsightsListItem childItem = new InsightsListItem();
                        childItem.name = item.getName();
                        // Child rows take their time from the item's getCode value.
                        childItem.time = item.getCode();
                        childItem.viewType = DOMAIN_VIEW_TYPE;
                        Logger.logDebug(TAG, "flattenData addMe=" + childItem.toString());
                        flatItems.add(childItem);
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(final CategoryBaseViewHolder viewHolder, final int position) {
            final int type = getItemViewType(position);
            InsightsListItem nextItem = flatItems.get(position);
            if (type == CATEGORY_VIEW_TYPE) {
                CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
                holder.nameText.setText(nextItem.name);
                holder.timeText.setText(CircleUiUtils.getMinuteSummary(activity, nextItem.time));
                // Only the expanded category's chevron turns to 90 degrees; a recycled holder
                // bound to another row turns back to 0.
                boolean animate = (expandedPosition == position);
                holder.animateChevron(animate);
            } else if (type == PLATFORM_VIEW_TYPE) {
                PlatformViewHolder holder = (PlatformViewHolder) viewHolder;
                holder.nameText.setText(nextItem.name);
                holder.timeText.setText(CircleUiUtils.getMinuteSummary(activity, nextItem.time));
                // The drawable is set only when it differs, so rebinding the same row does not
                // reload its icon.
                if (holder.iconDrawable != nextItem.icon) {
                    holder.iconDrawable = nextItem.icon;
                    holder.icon.setImageDrawable(holder.iconDrawable);
                }
                // A new listener per bind ties the click to this row's item, since holders are
                // reused across rows.
                holder.dividerContainer.setOnClickListener(new PlatformClickListener(nextItem, activity));
            } else if (type == DOMAIN_VIEW_TYPE) {
                DomainViewHolder holder = (DomainViewHolder) viewHolder;
                LinearLayout domainContainer = (LinearLayout) holder.domainText.getParent();
                holder.domainText.setText(nextItem.name);
                holder.timeText.setText(CircleUiUtils.getMinuteSummary(activity, nextItem.time));
                // Only names that pass the dotted-name check are underlined and clickable; others
                // clear both the underline flag and the listener, which a recycled holder may
                // still carry from an earlier row.
                if (Validation.isValidDottedName(nextItem.name)) {
                    holder.domainText.setPaintFlags(holder.domainText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    domainContainer.setOnClickListener(new DomainClickListener(nextItem, activity));
                } else {
                    holder.domainText.setPaintFlags(holder.domainText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    domainContainer.setOnClickListener(null);
                }
            } else {
                throw new IllegalStateException("Unknown viewtype=" + type);
            }
        }
        @Override
        public CategoryBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CategoryBaseViewHolder holder;

            if (viewType == CATEGORY_VIEW_TYPE) {
                View view = inflater.inflate(R.layout.item_logtime_category, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new CategoryViewHolder(view);
            } else if (viewType == PLATFORM_VIEW_TYPE) {
                View view = inflater.inflate(R.layout.item_logtime_platform, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new PlatformViewHolder(view);
            } else if (viewType == DOMAIN_VIEW_TYPE) {
                View view = inflater.inflate(R.layout.item_logtimecatlistitem, parent, false);
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder = new DomainViewHolder(view);
            } else {
                throw new IllegalStateException("Unrecognized viewtype=" + viewType);
            }
            return holder;
        }

        /**
         * One flat row. Domain rows keep the default id -2, which differs from the -1 meaning
         * nothing is expanded.
         */
        public class InsightsListItem {
            public String name = "Unknown";
            public Drawable icon = null;
            public int id = -2;
            public int time = 0;
            public int viewType = CATEGORY_VIEW_TYPE;
            public int childCount = 0;
            @Override
            public String toString() {
                return String.format(
                        "InsightsListItem (%s,%d,%d,%d,%d) "+icon,
                        name, time, viewType, id, childCount);
            }
        }

        @Override
        public int getItemCount() {
            return (flatItems == null) ? 0 : flatItems.size();
        }

        @Override
        public int getItemViewType(final int position) {
            return flatItems.get(position).viewType;
        }

        @Override
        public boolean onFailedToRecycleView (final CategoryBaseViewHolder holder) {
            Logger.logDebug(TAG, "onFailedToRecycleView");
            return super.onFailedToRecycleView(holder);
        }

        public static class CategoryBaseViewHolder extends RecyclerView.ViewHolder {
            private final String tag = CategoryBaseViewHolder.class.getCanonicalName();
            public CategoryBaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class PlatformViewHolder extends CategoryBaseViewHolder {
            private final String tag = DomainViewHolder.class.getCanonicalName();
            public ViewGroup dividerContainer;
            public TextView nameText;
            public TextView timeText;
            public ImageView icon;
            /**
             * Drawable last set on icon, compared on bind to skip redundant updates.
             */
            public Drawable iconDrawable;

            public PlatformViewHolder(View itemView) {
                super(itemView);
                dividerContainer = (ViewGroup) itemView.findViewById(R.id.logtimeanddividercontainer);
                nameText = (TextView) itemView.findViewById(R.id.txtLogCategoryName);
                timeText = (TextView) itemView.findViewById(R.id.txtLogCategoryTime);
                icon = (ImageView) itemView.findViewById(R.id.imgLogPlatformIcon);
                icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                iconDrawable = null;
            }
        }

        public class DomainViewHolder extends CategoryBaseViewHolder {
            private final String tag = DomainViewHolder.class.getCanonicalName();
            public TextView domainText;
            public TextView timeText;

            public DomainViewHolder(View itemView) {
                super(itemView);
                domainText = (TextView) itemView.findViewById(R.id.txtLogCatListItemDomain);
                timeText = (TextView) itemView.findViewById(R.id.txtLogCatListItemTime);
            }
        }

        public class CategoryViewHolder extends CategoryBaseViewHolder {
            private final String tag = CategoryViewHolder.class.getCanonicalName();
            public ViewGroup dividerContainer;
            public TextView nameText;
            public TextView timeText;
            public ImageView chevron;
            public ObjectAnimator chevronAnimator;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                dividerContainer = (ViewGroup) itemView.findViewById(R.id.logtimeanddividercontainer);
                chevron = (ImageView) itemView.findViewById(R.id.imgLogCategoryChevron);
                nameText = (TextView) itemView.findViewById(R.id.txtLogCategoryName);
                timeText = (TextView) itemView.findViewById(R.id.txtLogCategoryTime);
                dividerContainer.setOnClickListener(clickListener);
            }

            /**
             * Toggles expansion of this category, collapsing any other expanded group first, and
             * then rebuilds flatItems.
             */
            private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InsightsListItem itemToCollapse = null;
                    int pos = getAdapterPosition();
                    Logger.logDebug(tag, "container onClick pos=" + pos);
                    if (expandedPosition >= 0) {
                        itemToCollapse = flatItems.get(expandedPosition);
                    }
                    Logger.logDebug(tag, "container onClick itemToCollapse=" + itemToCollapse);
                    InsightsListItem itemToExpand = flatItems.get(pos);
                    Logger.logDebug(tag, "container onClick itemToExpand=" + itemToExpand);
                    // Clicking the expanded category collapses it: its childCount rows directly
                    // below are removed and the expansion state cleared.
                    if (itemToExpand.id == expandedCategoryId) {
                        int startPos = pos + 1;
                        Logger.logDebug(tag, "container onClick notifyItemRangeRemoved=" + startPos + "-" + itemToExpand.childCount + "");
                        animateChevron(false);
                        notifyItemRangeRemoved(startPos, itemToExpand.childCount);
                        expandedCategoryId = -1;
                        expandedPosition = -1;
                    } else {
                        // Expanding another category first removes the previous group's child
                        // rows; its chevron is turned back only if its holder is currently laid
                        // out.
                        if (expandedPosition >= 0 && itemToCollapse != null && itemToCollapse.childCount > 0) {
                            CategoryViewHolder collapseHolder = (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(expandedPosition);
                            if (collapseHolder != null) {
                                collapseHolder.animateChevron(false);
                            }
                            notifyItemRangeRemoved(expandedPosition + 1, itemToCollapse.childCount);
                            Logger.logDebug(tag, "container onClick notifyItemRangeRemoved=" + (pos + 1) + "-" + itemToCollapse.childCount + "");
                        }
                        expandedCategoryId = itemToExpand.id;
                        // The position is read again after the removal is notified, since
                        // getAdapterPosition accounts for pending changes: with B at row 1
                        // expanded with 3 children and C at row 5 clicked, C moves to row 2 and
                        // its children go in at row 3.
                        expandedPosition = getAdapterPosition();
                        animateChevron(true);
                        notifyItemRangeInserted(expandedPosition + 1, itemToExpand.childCount);
                        Logger.logDebug(tag, "container onClick notifyItemRangeInserted=" + (pos + 1) + "-" + itemToExpand.childCount);
                    }
                    // flatItems is rebuilt from the new expandedCategoryId after the
                    // notifications, so the rows the RecyclerView asks for next match the inserted
                    // and removed ranges.
                    flattenData();
                }
            };
            /**
             * Rotates from the current angle rather than a fixed start, so a click during a
             * running animation turns back from wherever it stopped; the running animator is
             * cancelled first.
             */
            private void animateChevron(boolean expand) {
                Logger.logDebug(tag, "animateChevron " + nameText.getText().toString() + ", " + expand);
                if (chevronAnimator != null && chevronAnimator.isRunning()) {
                    chevronAnimator.cancel();
                }
                float start = chevron.getRotation();
                float end = expand ? 90f : 0f;
                Logger.logDebug(tag, "animateChevron " + start + " -> " + end);
                chevronAnimator = ObjectAnimator.ofFloat(chevron, "rotation", start, end);
                chevronAnimator.setInterpolator(new DecelerateInterpolator());
                chevronAnimator.setDuration(300);
                chevronAnimator.setRepeatCount(0);
                chevronAnimator.start();
            }
        }
    }

    /**
     * Opens the platform's options, unless the cached filter setting for that id cannot be acted
     * on at the profile's age category, in which case a dialog with a single OK button explains
     * why. The platform name, id as a string and accent colour are sent, and the result comes back
     * under request 58.
     */
    protected static class PlatformClickListener implements View.OnClickListener {
        CategoryAdapter.InsightsListItem item;
        BaseActivity activity;
        PlatformClickListener(CategoryAdapter.InsightsListItem item, BaseActivity activity) {
            this.item = item;
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "onClick PlatformClickListener");
            String platId = String.valueOf(item.id);
            // The setting is looked up in CacheMediator by the row's id as a string.
            FilterSetting mSetting = (FilterSetting) CacheMediator.getInstance().getCachedCategory(platId);
            String ageCategory = CircleProfile.getEditableInstance(activity).getAgeCategory();
            if (!mSetting.isActionableForAgeLevel(ageCategory)) {
                showPlatformNotAllowedDialog(ageCategory, mSetting);
            } else {
                Intent profileIntent = new Intent();
                profileIntent.setClass(activity, PlatformOptionsActivity.class);
                profileIntent.putExtra("com.telleria.circlehome.EXTRA_PLATFORM", item.name);
                profileIntent.putExtra("com.telleria.circlehome.EXTRA_PLATFORMID", platId);
                profileIntent.putExtra("com.telleria.circlehome.EXTRA_COLOR",
                        ContextCompat.getColor(activity, R.color.insightsblack));
                activity.startActivityForResult(profileIntent, 58);
            }
        }
        /**
         * Fills the platform name and the age category into the message template; the OK action
         * only dismisses the dialog.
         */
        private void showPlatformNotAllowedDialog(String mAgeCategory, FilterSetting mSetting) {
            String localMessage = activity.getString(R.string.platformalreadynotallowed)
                    .replace(activity.getString(R.string.textreplace_platform),
                            mSetting.getName())
                    .replace(activity.getString(R.string.textreplace_filterlevel),
                            mAgeCategory);

            DialogInterface.OnClickListener okayAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
            activity.showConfirmDialog(
                    R.string.empty, localMessage,
                    R.string.ok_allcaps, R.string.empty,
                    okayAction, null);
        }
    }

    /**
     * Opens the site's options under request 29, whose result onActivityResult may turn into a
     * confirmation screen. The raw name goes in EXTRA_SITE and the URL form in EXTRA_DOMAIN.
     */
    protected static class DomainClickListener implements View.OnClickListener {
        CategoryAdapter.InsightsListItem item;
        BaseActivity activity;
        DomainClickListener(CategoryAdapter.InsightsListItem item, BaseActivity activity) {
            this.item = item;
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            Logger.logDebug(TAG, "onClick TxtDomainClickListener");
            String url = item.name;
            if (!url.contains("http")) {
                url = "http://" + url;
            }
            Intent resultIntent = new Intent();
            resultIntent.setClass(activity, DomainOptionsActivity.class);
            resultIntent.putExtra("com.telleria.circlehome.EXTRA_SITE", item.name);
            resultIntent.putExtra("com.telleria.circlehome.EXTRA_DOMAIN", url);
            resultIntent.putExtra("com.telleria.circlehome.EXTRA_COLOR", ContextCompat.getColor(activity, R.color.insightsblack));
            activity.startActivityForResult(resultIntent, 29);
        }
    }
}
