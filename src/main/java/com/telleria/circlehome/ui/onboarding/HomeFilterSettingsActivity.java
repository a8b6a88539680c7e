/*
 * Runs the onboarding version of the filter settings screen for the home profile, stored under the
 * key "0". Back, from either the back image or the system back key, reopens the home profile card
 * of OBPagerActivity. Done does nothing until a level is selected. After that it disables both
 * actions and runs a FragmentAsyncTask alongside a SyncLoadingFragment. The task sends the level
 * through CircleProfile.syncAgeCategory and waits until the response handler sets its completed
 * flag. On success the pager moves on to the setup-complete card; on failure a toast is shown and
 * the actions come back. onResume makes the cached home profile the editable instance that this
 * flow writes into.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.FilterSettingsActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import org.json.JSONObject;

import app.support.Logger;

/*
 * Customize the FilterSettingsActivity for the onboarding case
 * - Handle when back and done buttons are tapped at end of onboarding
 */
public class HomeFilterSettingsActivity extends FilterSettingsActivity {

    /**
     * Logging tag built from this class's name, so log lines from the onboarding flow can be told
     * apart.
     */
    @SuppressWarnings("hiding")
    final static String TAG = HomeFilterSettingsActivity.class.getName();

    /*
     * Return to the home profile card of the onboarding pager, choosing the
     * card set based on whether we are on a router
     */
    private void goToHomeProfileCard() {
        // The pager expects a card index, which is the ordinal of a card enum. The router and
        // physical setups use different enums, so the ordinal must come from the enum that matches
        // the current RouterUtils check.
        Context context = getApplicationContext();
        boolean isOnRouter = RouterUtils.isOnRouter(context);
        Intent resumeCircleProfileCardIntent = new Intent();
        // CLEAR_TOP brings an existing OBPagerActivity forward and drops whatever sits above it in
        // the task, so this screen does not stay on the back stack.
        resumeCircleProfileCardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resumeCircleProfileCardIntent.setClass(context, OBPagerActivity.class);
        if (isOnRouter) {
            resumeCircleProfileCardIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.HOMEPROFILE.ordinal());
        } else {
            resumeCircleProfileCardIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardPhysical.HOMEPROFILE.ordinal());
        }
        startActivity(resumeCircleProfileCardIntent);
    }

    /**
     * Back and done are always switched together. They are off while a sync is in flight, so a
     * second tap cannot send a second request. They are switched back on after a cancel, after a
     * failure and on every resume.
     */
    final void setActionsEnabled(final boolean isEnabled) {
        backImage.setEnabled(isEnabled);
        doneText.setEnabled(isEnabled);
    }

    private void updateHomeFilter() {
        Logger.logDebug(TAG, "updateHomeFilter");
        setActionsEnabled(false);
        // The completed and succeeded flags belong to FragmentAsyncTask. Only the response handler
        // below sets them to their final values, and onPostExecute reads them once the background
        // wait is over.
        FragmentAsyncTask updateHomeFilterTask = new FragmentAsyncTask() {

            @Override
            protected void onCancelled(Void result) {
                // A cancelled sync never reaches onPostExecute, so the actions have to be
                // re-enabled here or the screen would stay locked.
                super.onCancelled(result);
                setActionsEnabled(true);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Context appContext = getApplicationContext();
                // completed without succeeded means either an exception or a response that
                // ResponseParser did not accept as a success; both take the toast branch.
                if (completed && succeeded) {
                    // The next card is taken from the card set that matches the router check.
                    boolean isOnRouter = RouterUtils.isOnRouter(appContext);
                    Intent nextPageIntent = new Intent();
                    nextPageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextPageIntent.setClass(HomeFilterSettingsActivity.this, OBPagerActivity.class);
                    if (isOnRouter) {
                        nextPageIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.SETUPCOMPLETE.ordinal());
                    } else {
                        nextPageIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardPhysical.SETUPCOMPLETE.ordinal());
                    }
                    startActivity(nextPageIntent);
                    // Finishing here keeps the filter screen from coming back when the user
                    // presses back on the setup-complete card.
                    HomeFilterSettingsActivity.this.finish();
                } else {
                    Logger.logDebug(TAG, "Update home filter request fail");
                    Toast.makeText(appContext, getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT).show();
                    setActionsEnabled(true);
                }
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Both flags are reset before the request, so values from an earlier run cannot
                // end the wait early or fake a success.
                completed = false;
                succeeded = false;
                // ageCategory here is the inherited field holding the level picked on the filter
                // screen.
                String level = ageCategory;
                CircleProfile.syncAgeCategory(getApplicationContext(), "0", level, null,
                        new HttpCommand.JsonResponseHandler() {

                            @Override
                            public void handleException(Exception exception) {
                                Logger.logDebug(TAG, "Error updating home filter");
                                // Setting completed is what lets blockUntilCompletion return, even
                                // after an error.
                                completed = true;
                                succeeded = false;
                            }

                            @Override
                            public void handleResponse(JSONObject response) {
                                Logger.logDebug(TAG, "Update home filter request complete. JSON: " + response);
                                if (!ResponseParser.isSuccessResponse(response)) {
                                    completed = true;
                                    succeeded = false;
                                    return;
                                }
                                // This local ageCategory shadows the inherited field. The profile
                                // stores the category parsed from the server's reply, not the
                                // value that was sent.
                                String ageCategory = ResponseParser.parseAgeCategory(response);
                                Context appContext = getApplicationContext();
                                CircleProfile circleProfile = CircleProfile.getEditableInstance(appContext);
                                circleProfile.setAgeCategory(ageCategory);
                                // succeeded is set before completed, so by the time the waiting
                                // side sees completion, the success value is already final.
                                succeeded = true;
                                completed = true;
                            }
                        });
                // The wait turns the callback-based request into a blocking step, so
                // doInBackground returns only after one of the handlers has run.
                blockUntilCompletion();
                return null;
            }
        };
        // The task is not executed here. It is handed, together with a new SyncLoadingFragment, to
        // CircleUiUtils.addFragmentWithAnimation.
        CircleUiUtils
                .addFragmentWithAnimation(getSupportFragmentManager(),
                        new SyncLoadingFragment(),
                        updateHomeFilterTask);
    }

    @Override
    protected void initContent() {
        super.initContent();
        backImage.setOnClickListener(new View.OnClickListener() {

                                         @Override
                                         public void onClick(View v) {
                                             goToHomeProfileCard();
                                         }

                                     }
        );
        doneText.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // isLevelSelected is inherited. Without a level
                                             // nothing is sent and the tap is ignored.
                                             boolean enableButton = isLevelSelected();
                                             if (enableButton) {
                                                 updateHomeFilter();
                                             }
                                         }
                                    }
        );
    }
    @Override
    public void onBackPressed() {
        // The superclass handling runs first, and then the pager is pointed back at the home
        // profile card.
        super.onBackPressed();
        goToHomeProfileCard();
    }

    /*
     * Make the cached home profile the editable profile before resuming
     */
    @Override
    protected void onResume() {
        CacheMediator cacheMediator = CacheMediator.getInstance();
        CircleProfile circleProfile = cacheMediator.getCachedProfile("0");
        // Logs the category the cached home profile holds at resume time, before it becomes the
        // editable instance.
        Logger.logDebug(TAG, "onResume home age category: " + circleProfile.getAgeCategory());
        CircleProfile.setEditableInstance(circleProfile, this);
        // Re-enabled on every resume, in case an earlier sync left the actions disabled.
        setActionsEnabled(true);
        super.onResume();
    }
}
