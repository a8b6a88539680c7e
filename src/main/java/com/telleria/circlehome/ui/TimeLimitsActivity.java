/*
 * Builds the time-limits summary from two sources on every resume. One is the list of platforms
 * and categories that can take a limit, from ResponseParser.makeTimeLimitsList over the cached
 * categories; the other is the editable profile's own limits. refresh merges them by time-limit id
 * into weekday/weekend pairs and inflates one row per id, so coming back from SetTimeLimitActivity
 * or SetWeekendDaysActivity always shows current values. The switch writes straight into the
 * profile and marks it dirty; this screen saves nothing itself.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CategoryInfo;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.TimeLimitInfo;
import com.telleria.circlehome.utils.Validation;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The profile's time limits: one row per platform or category with its weekday and weekend
 * limit (a row opens SetTimeLimitActivity), the time-limits switch and the weekend days (open
 * SetWeekendDaysActivity). The switch is saved on the editable profile and synced with it. In
 * the add-profile flow (EXTRA_ADDPROFILE_FLAG) Next continues to the bedtime screen.
 */
public class TimeLimitsActivity extends ToolbarBaseActivity {

    private static final String TAG = TimeLimitsActivity.class.getName();

    private boolean addingProfile;
    private LinearLayout listContainer;
    private TextView emptyText;
    private TextView weekendDaysText;
    private SwitchCompat enableSwitch;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_timelimits;
    }

    @Override
    protected void initContent() {
        // Read once here; it decides both the toolbar's Next text and whether that text does
        // anything.
        addingProfile = getIntent().getBooleanExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", false);
        setStyleWithTextRes(R.color.timelimitsred, R.drawable.ripple_timelimitsredonwhite,
                R.string.timelimits, addingProfile ? R.string.next_caps : -1);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside the add-profile flow the done text ignores clicks.
                if (!addingProfile) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(TimeLimitsActivity.this, BedTimeSummaryActivity.class);
                intent.putExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listContainer = (LinearLayout) findViewById(R.id.timelimitslistcontainer);
        emptyText = (TextView) findViewById(R.id.txtTimeLimitsEmpty);
        weekendDaysText = (TextView) findViewById(R.id.txtTimeLimitsWeekendDays);
        enableSwitch = (SwitchCompat) findViewById(R.id.switchTimeLimits);

        findViewById(R.id.weekenddayscontainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TimeLimitsActivity.this, SetWeekendDaysActivity.class);
                // Request code 59 is shared with the rows. No result is read, because onResume
                // rebuilds the whole screen anyway.
                startActivityForResult(intent, 59);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        final Context context = getApplicationContext();
        final CircleProfile profile = CircleProfile.getEditableInstance(context);

        // The listener is removed before setChecked, so showing the stored value does not mark the
        // profile dirty.
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(profile.getTimeLimitsEnabled());
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.logDebug(TAG, "time limits enabled=" + isChecked);
                profile.setTimeLimitsEnabled(isChecked);
                profile.setDirtyFlag(true);
            }
        });

        String weekend = profile.getWeekendString();
        // Without weekend days the weekend column is hidden in every row.
        boolean hasWeekend = Validation.isPresentAndNotNull(weekend);
        weekendDaysText.setText(hasWeekend ? weekend : getString(R.string.noweekenddays));

        // Weekday and weekend entries of one platform share its time-limit id. Every platform and
        // category that can take a limit gets a row (ResponseParser.makeTimeLimitsList).
        LinkedHashMap<String, TimeLimitInfo[]> rows = new LinkedHashMap<>();
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        // Only entries of view type 1 or 2 add rows. Rows keep this list's order, and ids found
        // only in the profile are appended after them.
        for (CategoryInfo item : ResponseParser.makeTimeLimitsList(context, CrashReporter.getCachedCategories(context), null)) {
            if (item instanceof TimeLimitInfo && (item.getViewType() == 1 || item.getViewType() == 2)) {
                rows.put(((TimeLimitInfo) item).getTimeLimitId(), new TimeLimitInfo[2]);
                names.put(((TimeLimitInfo) item).getTimeLimitId(), item.getName());
            }
        }
        ArrayList<TimeLimitInfo> limits = profile.getTimeLimitsList();
        if (limits != null) {
            for (TimeLimitInfo info : limits) {
                String id = info.getTimeLimitId();
                // A limit without an id cannot be matched to a row and is dropped.
                if (id == null) {
                    continue;
                }
                TimeLimitInfo[] pair = rows.get(id);
                if (pair == null) {
                    pair = new TimeLimitInfo[2];
                    rows.put(id, pair);
                }
                // A days text of "weekend", in any case, fills slot 1 and anything else fills slot
                // 0; a second limit for the same slot overwrites the first.
                pair["weekend".equalsIgnoreCase(info.getTimeLimitDaysStr()) ? 1 : 0] = info;
            }
        }

        listContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        int shown = 0;
        for (final String id : rows.keySet()) {
            TimeLimitInfo[] pair = rows.get(id);
            int weekdayMinutes = pair[0] == null ? 0 : pair[0].getTimeLimitMinutesInt();
            int weekendMinutes = pair[1] == null ? 0 : pair[1].getTimeLimitMinutesInt();
            // Listed ids are always shown; ids that only the profile has are shown only with a
            // positive limit. Example: a profile-only id with weekday 0 and weekend 30 is shown,
            // but one with 0 and 0 is not.
            if (weekdayMinutes <= 0 && weekendMinutes <= 0 && !names.containsKey(id)) {
                continue;
            }
            // For an id the list did not name, the loop above filled at least one slot, so the
            // name comes from whichever slot is set.
            final String name = names.containsKey(id) ? names.get(id) : (pair[0] != null ? pair[0] : pair[1]).getName();
            View row = inflater.inflate(R.layout.item_timelimitsummary, listContainer, false);
            ImageView icon = (ImageView) row.findViewById(R.id.imgTimeLimitSummaryPlatform);
            TextView nameText = (TextView) row.findViewById(R.id.txtTimeLimitSummaryName);
            TextView weekdayText = (TextView) row.findViewById(R.id.txtTimeLimitSummaryWeekday);
            TextView weekendText = (TextView) row.findViewById(R.id.txtTimeLimitSummaryWeekend);
            // Stays -1 when the id is not a number, and is still passed on to look up the icon.
            int idNum = -1;
            try {
                idNum = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                Logger.logWarn(TAG, "non-numeric time limit id " + id);
            }
            icon.setImageDrawable(PlatformIconMap.getPlatformIcon(context, idNum));
            nameText.setText(name);
            // An empty slot shows a dash.
            weekdayText.setText(pair[0] == null ? "-" : pair[0].getTimeLimitStr());
            weekendText.setText(pair[1] == null ? "-" : pair[1].getTimeLimitStr());
            weekendText.setVisibility(hasWeekend ? View.VISIBLE : View.GONE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(TimeLimitsActivity.this, SetTimeLimitActivity.class);
                    intent.putExtra("com.telleria.circlehome.EXTRA_PLATFORM", name);
                    intent.putExtra("com.telleria.circlehome.EXTRA_PLATFORMID", id);
                    // The row hands its display name and its time-limit id on to
                    // SetTimeLimitActivity.
                    startActivityForResult(intent, 59);
                }
            });
            listContainer.addView(row);
            shown++;
        }
        // The empty text shows only when no row passed the filter, for example with an empty list
        // and no positive profile limits.
        emptyText.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }
}
