/*
 * Runs the onboarding card where the user, after joining the circle's Wi-Fi, starts a search for
 * the device or backs out to CrossroadsActivity. Each tap on the primary button cancels any
 * running search and starts a fresh CircleJoinTask in a new SyncLoadingFragment. The task goes
 * through CircleDiscoverer, then queryContactInfo, then getFWVersion. Each callback ends the
 * blocking wait in doInBackground by setting completed, and sets succeeded and needsNewAdmin.
 * onPostExecute turns those flags into one of three outcomes: the setup-account pager card,
 * PrepNewAdminActivity, or a not-found state whose primary button, still wired to the same
 * listener, tries again.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.SyncLoadingFragment;

import app.support.Logger;

/*
 * User taps this card after verifying they are on the circle wifi
 */
public class JoinWiFiActivity extends OBBaseActivity {

    private final static String TAG = JoinWiFiActivity.class.getName();

    /**
     * Static accessor for TAG, used by the click listener when it logs a cancellation.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * syncFragment is the loading fragment currently shown, kept so the next search can remove it.
     * syncTask is kept so a running search can be cancelled before a new one starts.
     */
    private SyncLoadingFragment syncFragment;
    private FragmentAsyncTask syncTask;

    /**
     * Only the texts change. The primary listener set in setupViews still starts a new search,
     * which is why its label reads "try again".
     */
    final void showNotFoundState() {
        iconImage.setImageResource(R.drawable.emoji_slightfrown);
        titleView.setText(R.string.darncantfindcircle);
        messageView.setText(R.string.joinwifimsg);
        primaryButton.setText(R.string.tryagain);
        secondaryButton.setText(R.string.nevermind);
    }

    /**
     * A new task and fragment are created on every start. Removing the previous fragment in the
     * same transaction leaves only one loading fragment in the content view.
     */
    private void startSyncFragment() {
        final Context appContext = getApplicationContext();
        syncTask = new CircleJoinTask(this, appContext);
        SyncLoadingFragment lastFragment = syncFragment;
        syncFragment = new SyncLoadingFragment(syncTask);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
        if (lastFragment != null) {
            transaction.remove(lastFragment);
        }
        transaction.add(android.R.id.content, syncFragment).commit();
    }

    @Override
    protected void setupViews() {
        iconImage.setImageResource(R.drawable.ob_joinwifi);
        titleView.setText(R.string.joinwifi);
        messageView.setText(R.string.joinwifimsg);
        primaryButton.setText(R.string.findcircle_caps);
        secondaryButton.setText(R.string.nevermind);
        // hide the tertiary button
        tertiaryButton.setText(R.string.empty);
        // The button is disabled as well as made invisible, so it cannot take taps. INVISIBLE
        // still keeps its space in the layout.
        tertiaryButton.setEnabled(false);
        tertiaryButton.setVisibility(View.INVISIBLE);
        final Context appContext = getApplicationContext();
        primaryButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View arg0) {

                                                 // Without this cancel, two searches could run at
                                                 // once and both could start follow-up activities.
                                                 if (syncTask != null && syncTask.isRunning()) {
                                                     Logger.logWarn(JoinWiFiActivity.getTag(), "Canceling previous sync task");
                                                     syncTask.cancel(true);
                                                 }
                                                 startSyncFragment();
                                             }
                                         }
        );
        secondaryButton.setOnClickListener(new View.OnClickListener() {

                                               @Override
                                               public void onClick(View arg0) {
                                                   // CLEAR_TOP plus finish() leaves CrossroadsActivity
                                                   // on top, with this card gone from the back stack.
                                                   Intent crossroadsIntent = new Intent();
                                                   crossroadsIntent.setClass(appContext, CrossroadsActivity.class);
                                                   crossroadsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                   startActivity(crossroadsIntent);
                                                   finish();
                                               }
                                           }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For request code 12, RESULT_CANCELED is treated as a failed passcode send. Any other
        // result code counts as sent and opens ReauthorizeActivity, passing a fade-in animation
        // resource as an extra.
        if (requestCode == 12) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.toast_failedtosendpasscode, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.toast_passcodesent, Toast.LENGTH_SHORT).show();
                Intent reauthorize = new Intent();
                reauthorize.setClass(this, ReauthorizeActivity.class);
                reauthorize.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
                startActivity(reauthorize);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Don't call super, just finish
        finish();
    }
    /**
     * Apart from onPostResume, which also hides the keyboard, these lifecycle overrides only call
     * through to the superclass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // hide the keyboard
        CircleUiUtils.hideSoftKeyboard(this, iconImage);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * Discovers the circle, checks contact with it and decides whether to
     * continue with account setup or set up a new admin
     */
    class CircleJoinTask extends FragmentAsyncTask {

        /**
         * activity is used to start the next screen and to show the not-found state. needsNewAdmin
         * is set to true at the start of each run and cleared only by the firmware-version
         * callback.
         */
        final JoinWiFiActivity activity;
        final Context appContext;
        boolean needsNewAdmin;

        CircleJoinTask(JoinWiFiActivity activity, Context appContext) {
            super();
            this.activity = activity;
            this.appContext = appContext;
        }

        /**
         * Receives the result of queryContactInfo. A successful query leads on to verifyContact; a
         * failure ends the task.
         */
        class ContactErrorCallback extends RetryableCommand {

            final CircleJoinTask task;

            ContactErrorCallback(CircleJoinTask task) {
                super();
                this.task = task;
            }

            @Override
            public void onFailure(String errorMessage) {
                task.completed = true;
                // A failure whose message contains "invalid token" still counts as success, but
                // leads to new-admin setup. Any other failure ends with succeeded false and the
                // not-found state.
                if (errorMessage.contains("invalid token")) {
                    // An invalid token means a new admin has to be set up
                    needsNewAdmin = true;
                    task.succeeded = true;
                } else {
                    Logger.logDebug(TAG, "Check contact error: " + errorMessage);
                    task.succeeded = false;
                }
            }

            @Override
            public void onSuccess(String result) {
                verifyContact();
            }
        }

        final void verifyContact() {
            CircleMediator.getFWVersion(activity.getApplicationContext(), new ContactSuccessCallback(this), false);
        }

        /**
         * Both outcomes of the firmware-version query finish the same way: success with no new
         * admin. Once contact info has been read, this last call cannot send the user to the
         * not-found state.
         */
        class ContactSuccessCallback extends RetryableCommand {

            final CircleJoinTask task;

            ContactSuccessCallback(CircleJoinTask task) {
                super();
                this.task = task;
            }

            @Override
            public void onFailure(String errorMessage) {
                task.completed = true;
                task.succeeded = true;
                task.needsNewAdmin = false;
            }

            @Override
            public void onSuccess(String result) {
                task.completed = true;
                task.succeeded = true;
                task.needsNewAdmin = false;
            }
        }

        final void checkCircleMembership() {
            CircleMediator.queryContactInfo(appContext, new ContactErrorCallback(this));
        }

        /**
         * The setup-account card is chosen from the router or physical card enum, depending on the
         * RouterUtils check. This activity is not finished here.
         */
        private void goToSetupAccount() {
            Intent setupAccountPagerIntent = new Intent();
            setupAccountPagerIntent.setClass(appContext, OBPagerActivity.class);
            boolean isOnRouter = RouterUtils.isOnRouter(appContext);
            if (isOnRouter) {
                 setupAccountPagerIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.SETUPACCOUNT.ordinal());
            } else {
                 setupAccountPagerIntent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardPhysical.SETUPACCOUNT.ordinal());
            }
            activity.startActivity(setupAccountPagerIntent);
        }
        /**
         * The flags map to screens as follows. succeeded with needsNewAdmin false goes to setup
         * account. succeeded with needsNewAdmin true goes to PrepNewAdminActivity. Not succeeded
         * shows the not-found texts.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            if (succeeded) {
                if (!needsNewAdmin) {
                    goToSetupAccount();
                } else {
                    Intent prepareNewAdminIntent = new Intent();
                    prepareNewAdminIntent.setClass(appContext, PrepNewAdminActivity.class);
                    activity.startActivity(prepareNewAdminIntent);
                }
            } else {
                activity.showNotFoundState();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            completed = false;
            succeeded = false;
            needsNewAdmin = true;
            // Discovery reports back through CircleIpCallback. blockUntilCompletion holds the
            // background thread until some callback in the chain sets completed.
            new CircleDiscoverer().discover(new CircleIpCallback(this));
            super.blockUntilCompletion();
            return null;
        }

        class CircleIpCallback implements CircleDiscoverer.DiscoveryListener {

            final CircleJoinTask task;

            CircleIpCallback(CircleJoinTask task) {
                this.task = task;
            }

            @Override
            public void onDeviceFound(String circleIp) {
                // The found address is cached under "circleIpAddr" before the contact query is
                // issued.
                CacheDatabase.storeValue(task.appContext, "circleIpAddr", circleIp);
                checkCircleMembership();
            }

            @Override
            public void onError(Exception e) {

                // Only completed is set, so succeeded stays false from the reset and onPostExecute
                // shows the not-found state.
                task.completed = true;
            }

        }
    }
}
