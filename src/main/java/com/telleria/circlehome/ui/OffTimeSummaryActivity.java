/*
 * Shows a circle's off times in an editable list and saves them, after a confirmation step when
 * the save would change rewards granted today. onCreate copies the profile's off times into the
 * CacheMediator cache and builds an OffTimeAdapter from that cache, so edits stay in the adapter
 * until saveOffTimes runs. Both the Save button and a back press on a dirty profile lead to
 * updateAffectedRewardsCount. If any reward is affected, ConfirmRewardsAffectedActivity is started
 * with request code 54; otherwise the adapter saves and updateOffTimeRewards reconciles the
 * profile's reward map. The affectedOffTimes list is filled by the count step and read by the
 * reconcile step, so the count must run first.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.OffTimeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OffTimeSummaryActivity extends ToolbarBaseActivity {
    private static final String TAG = "com.telleria.circlehome.ui.OffTimeSummaryActivity";

    RelativeLayout offTimeSummaryListContainer;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    OffTimeAdapter adapter;

    /**
     * Set once any touch reaches the activity, and persisted as "learnedOffTimes" so the state
     * survives restarts.
     */
    private boolean hasLearnedOffTimes;
    /**
     * Number of today's rewards a pending save would change; a value above zero routes saving
     * through the confirmation screen.
     */
    private int affectedRewardCount;
    /**
     * Off times found by updateAffectedRewardsCount, whose rewards updateOffTimeRewards later
     * removes.
     */
    private ArrayList<OffTimeInfo> affectedOffTimes;
    private ImageView fabAdd;
    private int accentColor;

    @Override
    protected void onResume() {
        super.onResume();
        
        CircleUiUtils.setStatusBarColor(OffTimeSummaryActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.offtimegray));
        
        if(fabAdd != null) {
            fabAdd.setImageResource(R.drawable.fab_offtimeadd);
        }

        // Refreshes the list on every return, for example after OffTimeDetailsActivity adds an off
        // time, so the adapter shows the current cache.
        adapter.invalidateAllOnUiThread();
        adapter.notifyDataSetChanged();
    }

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
	 * Applies a save to the profile's rewards. First, any affected off time that is now disabled
	 * or not occurring today has its map entry removed. Then each remaining off time with a
	 * positive reward today has that reward reset to its duration; for example, a reward of 30 on
	 * an off time now lasting 45 minutes becomes 45.
	 */
	private void updateOffTimeRewards() {
        CircleProfile circle = CircleProfile.getEditableInstance(getApplicationContext());

        if (affectedOffTimes != null && !affectedOffTimes.isEmpty()) {
            for (OffTimeInfo oti : affectedOffTimes) {
                if (circle.getOffTimeRewardsMap().get(oti.getId()) != null) {
                    if (!oti.isEnabled() || !oti.occursToday()) {
                        Logger.logDebug(TAG, "updateOffTimeRewards remove affected reward oti: " + oti.toString());
                        // The key is boxed explicitly so the call removes by key rather than being
                        // read as a positional remove.
                        circle.getOffTimeRewardsMap().remove(Integer.valueOf(oti.getId()));
                    }
                }
            }
        }

        List<OffTimeInfo> ofList = circle.getOffTimeList();
        for (OffTimeInfo offtimeInfo : ofList) {
            int offtimeId = offtimeInfo.getId();
            int reward = circle.getOffTimeRewardToday(offtimeId);
            Logger.logDebug(TAG, "1 updateOffTimeRewards today for offtimeId: " + offtimeId + " extension is now: " + offtimeInfo.getDurationMinutes() + " reward today" + reward);
            if (reward > 0) {
                Logger.logDebug(TAG, "2 updateOffTimeRewards today for offtimeId: " + offtimeId + " extension is now: " + offtimeInfo.getDurationMinutes());
                circle.setOffTimeRewardToday(offtimeId, offtimeInfo.getDurationMinutes());
            }
        }
    }

	/**
	 * Counts today's rewards that saving the off times would affect and collects their off times.
	 */
	private void updateAffectedRewardsCount() {
        this.affectedRewardCount = 0;
        affectedOffTimes.clear();
        CircleProfile circle = CircleProfile.getEditableInstance(getApplicationContext());
        ArrayList<OffTimeInfo> cachedOffTimeList = CacheMediator.getInstance().getCachedAdapterOffTimeList();
        // Only off times with a positive reward today count, and only if the edit disabled them or
        // moved them off today. For example, one disabled entry with reward 15, one enabled entry
        // occurring today with reward 20, and one deleted entry with reward 10 give a count of 2.
        for (OffTimeInfo oti : cachedOffTimeList) {
            int id = oti.getId();
            // skip the reserved negative ids
            if (id != -234 && id != -123 && id != -345 && id != -678) {
                int reward = circle.getOffTimeRewardToday(oti.getId());
                if (reward > 0) {
                    if (!oti.isEnabled() || !oti.occursToday()) {
                        Logger.logDebug(TAG, "updateOffTimeRewardsAffectedCount reward for oti: " + oti.toString());
                        this.affectedRewardCount++;
                        affectedOffTimes.add(oti);
                    }
                }
            }
        }


        // Deleted off times count whenever they hold a reward today, whatever their enabled state
        // or schedule.
        for (OffTimeInfo oti : adapter.getDeletedOffTimes()) {
            Logger.logDebug(TAG, "updateOffTimeRewardsAffectedCount deletedList oti: " + oti.toString());
            int reward = circle.getOffTimeRewardToday(oti.getId());
            if (reward > 0) {
                Logger.logDebug(TAG, "updateOffTimeRewardsAffectedCount reward for oti: " + oti.toString());
                this.affectedRewardCount++;
                affectedOffTimes.add(oti);
            }
        }
		Logger.logDebug(TAG, "updateOffTimeRewardsAffectedCount: " + this.affectedRewardCount);
	}

    private void markOffTimesLearned()
    {
        CacheDatabase.storeValue(getApplicationContext(), "learnedOffTimes", "true");
        this.hasLearnedOffTimes = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.logDebug(TAG, "dispatchTouchEvent START action: " + ev.getAction());
        // The flag check means the value is written to the database only once, not on every touch
        // event.
        if (!this.hasLearnedOffTimes) {
            markOffTimesLearned();
        }

        boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);
        Logger.logDebug(TAG, "dispatchTouchEvent END");
        return dispatchTouchEvent;

    }

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_offtimesummary;
	}

	@Override 
	protected void initContent() { 
		setStyleWithTextRes(R.color.offtimegray, R.drawable.ripple_offtimegrayonwhite, R.string.offtime, R.string.save_caps);
        accentColor = ContextCompat.getColor(getApplicationContext(), R.color.offtimegray);

		// Back goes through onBackPressed so unsaved edits raise the save-changes dialog.
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count must be recomputed on each tap because the adapter's edits and
				// deletions may have changed since the last one.
				updateAffectedRewardsCount();
				if(affectedRewardCount > 0){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ConfirmRewardsAffectedActivity.class);
					intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSAFFECTEDCOUNT", affectedRewardCount);
                    intent.putExtra("com.telleria.circlehome.EXTRA_COLOR", accentColor);
					// Saving is deferred; onActivityResult saves or undoes for request code 54
					// depending on the user's answer.
					startActivityForResult(intent, 54);
				} else{
                    adapter.saveOffTimes();
					updateOffTimeRewards();
					finish();
				}				
			}
		});
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
		CircleProfile circle = CircleProfile.getEditableInstance(context);
		// Both dirty flags start cleared, so only edits made on this screen mark the profile as
		// dirty.
		circle.setDirtyFlag(false);
		circle.setOffTimeDirtyFlag(false);
  	    
		// The list holds separate OffTimeInfo objects built from the profile's entries, and it is
		// put in the cache before initFromCache runs, so the adapter starts from this snapshot.
		ArrayList<OffTimeInfo> copyOffTimeList = new ArrayList<OffTimeInfo>();
		
		List<OffTimeInfo> otList = circle.getOffTimeList();
		for (OffTimeInfo otItem : otList) {
            OffTimeInfo newItem = new OffTimeInfo(otItem);
            copyOffTimeList.add(newItem);
		}
		CacheMediator.getInstance().setCachedOffTimesList(copyOffTimeList);

		
		Logger.logDebug(TAG, "onCreate copyOffTimeList.size(): "  + copyOffTimeList.size());

		offTimeSummaryListContainer = (RelativeLayout) findViewById(R.id.offtimesummarylistcontainer);
        recyclerView = (RecyclerView) findViewById(R.id.rvOffTimeSummaryList);

        adapter = new OffTimeAdapter(this, recyclerView, circle, context);
        adapter.initFromCache();
		recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);

        String learnedOffTimes = CacheDatabase.getValue(context, "learnedOffTimes");
        this.hasLearnedOffTimes = "true".equalsIgnoreCase(learnedOffTimes);

        affectedRewardCount = 0;
        affectedOffTimes = new ArrayList<>();

        fabAdd = (ImageView)findViewById(R.id.imgFABOffTimeSummary);

        View.OnClickListener fabBgOCL = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "mFabBg onClick");
				Intent intent = new Intent();
				intent.setClass(OffTimeSummaryActivity.this, OffTimeDetailsActivity.class);
				// The new off time gets its id from CacheMediator before the detail screen opens.
				intent.putExtra("com.telleria.circlehome.EXTRA_OFFTIMEID", CacheMediator.getInstance().getNextOffTimeId());
				startActivity(intent);
			}		
		};
		fabAdd.setOnClickListener(fabBgOCL);

		View.OnTouchListener mFabLabelOTL = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
                        // A multiply filter darkens the button while it is pressed.
                        fabAdd.setColorFilter(Color.rgb(222, 222, 222), PorterDuff.Mode.MULTIPLY);
						break;
					}
					case MotionEvent.ACTION_UP: {
                        // DST mode keeps the destination pixels, so the tint is removed on
                        // release.
                        fabAdd.setColorFilter(Color.rgb(222, 222, 222), PorterDuff.Mode.DST);
						break;
					}
					default:
						break;
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		};
		fabAdd.setOnTouchListener(mFabLabelOTL);

		AppEventProxy.logEvent(AppEventProxy.EventType.CREATE_ACTIVITY_OFFTIME);
	}

    @Override
    public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
		CircleProfile circle = CircleProfile.getEditableInstance(getApplicationContext());
		
		// Request code 31 is answered in onActivityResult.
		if(circle.isOffTimeDirty()) showSaveChangesDialog(31);
		else super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Context context = getApplicationContext();

		// Respond to the save-changes confirmation
		if (requestCode == 31)
		{
			// Discarding undoes the adapter's edits and zeroes the count, so the branch below runs
			// and back navigation continues.
			if (resultCode != RESULT_OK)
			{
				Logger.logDebug(TAG, "onActivityResult REQUESTCODE_CONFIRM DONT SAVE changes");
				adapter.undoChanges();
                affectedRewardCount = 0;
                CircleProfile circle = CircleProfile.getEditableInstance(context);
                circle.setDirtyFlag(false);

			} else
			{
				Logger.logDebug(TAG, "onActivityResult REQUESTCODE_CONFIRM SAVE changes");
		    	updateAffectedRewardsCount();
				if(affectedRewardCount > 0){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ConfirmRewardsAffectedActivity.class);
					intent.putExtra("com.telleria.circlehome.EXTRA_REWARDSAFFECTEDCOUNT", affectedRewardCount);
					// While this confirmation is open the count is above zero, so the activity
					// stays; the reply for request code 54 decides save or undo.
					startActivityForResult(intent, 54);
				} else{
                    adapter.saveOffTimes();
                    updateOffTimeRewards();
				}				
			}
			Logger.logDebug(TAG, "mOffTimeRewardsAffected: " + affectedRewardCount);
			// The off-time dirty flag is cleared before calling onBackPressed again; if
			// isOffTimeDirty still reported true, the save dialog would reopen instead of leaving.
			if(affectedRewardCount == 0){
                CircleProfile circle = CircleProfile.getEditableInstance(context);
                circle.setOffTimeDirtyFlag(false);

				onBackPressed();
			}
		}
		else if (requestCode == 54){
			// Confirming saves, reconciles rewards and closes the screen, the same path as a Save
			// with nothing affected.
			if(resultCode == RESULT_OK){
                adapter.saveOffTimes();
                updateOffTimeRewards();
                finish();
			} else
			{
				// Declining undoes the edits and clears both dirty flags but keeps the screen
				// open. The loop only logs each cached off time after the undo.
				adapter.undoChanges();
                Iterator<OffTimeInfo> iterator1 = CacheMediator.getInstance().getCachedOffTimeList().iterator();
                OffTimeInfo info1;
                while(iterator1.hasNext())
                {
                    info1 = iterator1.next();
                    Logger.logDebug(TAG + "debug", info1.toString());
                }

                CircleProfile circle = CircleProfile.getEditableInstance(context);
                circle.setDirtyFlag(false);
                circle.setOffTimeDirtyFlag(false);

			}
		}
	}
}
