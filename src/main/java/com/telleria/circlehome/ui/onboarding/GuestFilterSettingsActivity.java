/*
 * Screen for the filter settings of profile "0" that saves its age category and then continues
 * onboarding. onResume installs the cached profile "0" as the editable profile before the parent
 * screen resumes. Saving runs a task that sends the age category and waits for the asynchronous
 * reply by polling a flag. On success it stores the returned category and opens the onboarding
 * pager at its setup-complete card; on failure it shows a connection toast. Up and back both
 * return to the onboarding pager.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.FilterSettingsActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import org.json.JSONObject;

public class GuestFilterSettingsActivity extends FilterSettingsActivity {

    private static final String TAG = GuestFilterSettingsActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow, which onOptionsItemSelected handles through android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.homefiltersettings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                updateHomeFilter();
                break;
            case android.R.id.home:
                navigateToOBPager();
                return true;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Profile "0" is made the editable instance before super.onResume, so the parent screen
        // reads this profile when it resumes.
        CircleProfile cp = CacheMediator.getInstance().getCachedProfile("0");
        Logger.logDebug(TAG, "onResume home age category: " + cp.getAgeCategory());
        CircleProfile.setEditableInstance(cp, this);
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // The parent back handling runs first, then the onboarding pager is opened with CLEAR_TOP.
        super.onBackPressed();
        navigateToOBPager();
    }

    private void updateHomeFilter() {
        Logger.logDebug(TAG, "updateFilter");
        FragmentAsyncTask updateHomeFilterTask = new FragmentAsyncTask() {

            // Declared volatile because the response handler sets it and the polling loop in
            // doInBackground reads it.
            private volatile boolean requestDone = false;
            private boolean requestSuccess = false;

            @Override
            protected Void doInBackground(Void... arg0) {

                requestDone = false;
                requestSuccess = false;

                // Sync the age category; the handler reports completion
                final String ageCategory = GuestFilterSettingsActivity.this.ageCategory;
                CircleProfile.syncAgeCategory(getApplicationContext(), "0", ageCategory, null, new HttpCommand.JsonResponseHandler() {
                    @Override
                    public void handleException(Exception e) {
                        Logger.logDebug(TAG, "Error updating home filter");
                        requestDone = true;
                        requestSuccess = false;
                    }

                    @Override
                    public void handleResponse(JSONObject response) {
                        Logger.logDebug(TAG, "Update home filter request complete. JSON: " + response);
                        if (!ResponseParser.isSuccessResponse(response)) {
                            requestDone = true;
                            requestSuccess = false;
                            return;
                        }

                        String ageCat = ResponseParser.parseAgeCategory(response);
                        // On success, the parsed category is written to the editable profile so
                        // the app's copy matches the value the reply returned.
                        CircleProfile cp = CircleProfile.getEditableInstance(getApplicationContext());
                        cp.setAgeCategory(ageCat);
                        requestDone = true;
                        requestSuccess = true;
                    }
                });
                // Waits in 300 ms steps until one of the handlers reports completion; an interrupt
                // is logged and the wait continues, so the loop ends only when a handler has run.
                while (!requestDone) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Logger.logDebug(TAG, "updateHomeFilterTask sleep interrupted");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Context appContext = getApplicationContext();

                // doInBackground only returns after requestDone is set, so in practice the outcome
                // here depends on requestSuccess.
                if (!requestDone || !requestSuccess) {
                    Logger.logDebug(TAG, "Update home filter request fail");

                    Toast toastCantConnectToCircle = Toast.makeText(appContext, GuestFilterSettingsActivity.this.getString(R.string.cantconnecttocircle), Toast.LENGTH_SHORT);
                    toastCantConnectToCircle.show();

                } else {
                    RouterUtils.isOnRouter(appContext);

                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(GuestFilterSettingsActivity.this, OBPagerActivity.class);
                    // Tells the pager which card to show next, passed as the enum's ordinal.
                    intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardPhysical.SETUPCOMPLETE.ordinal());
                    startActivity(intent);
                    finish();
                }
            }
        };

        // launch the filter task
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
                .add(android.R.id.content, new SyncLoadingFragment(updateHomeFilterTask))
                .commit();
    }

    private void navigateToOBPager() {
        Context appContext = getApplicationContext();

        RouterUtils.isOnRouter(appContext);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP returns to an existing pager instance and removes the screens above it; no
        // card extra is passed on this path.
        intent.setClass(appContext, OBPagerActivity.class);
        startActivity(intent);
    }
}
