/*
 * Acts as the launch and routing screen. onCreate hides the Begin text, downloads the OUI file if
 * it is missing, and locks the app. Each onPostResume that is not skipped waits briefly, then
 * starts SyncDetectCircleActivity for a result. onActivityResult maps that result code to the home
 * screen, an onboarding card, the crossroads screen, admin preparation or the detect-failed
 * screen. The skipNextResume flag, set by recreation, onStop and every result, together with a 500
 * ms window, stops a returning or repeated resume from launching detection again.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;
import com.telleria.circlehome.ui.onboarding.PrepNewAdminActivity;

import io.intercom.android.sdk.Intercom;

import java.util.Locale;

import app.support.CrashReporter;
import app.support.Logger;
import app.support.OuiFileStore;

public class DetectCircleActivity extends NoLimitActivity {
    private static final String TAG = DetectCircleActivity.class.getName();

    // Time of the last resume that started sync detection
    private long lastResumeTime;

    /**
     * When true, the next onPostResume clears the flag and returns without launching detection.
     */
    private boolean skipNextResume;
    /**
     * Tapping this text clears the cached onboarding flag and opens onboarding at its welcome
     * card.
     */
    private TextView beginView;

    @Override
    protected boolean isLockDisabled() {
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recreation from saved state marks the first resume to be skipped, so the rebuilt
        // activity does not start a second detection on its own.
        if (savedInstanceState != null) {
            Logger.logDebug(TAG, "onCreate creating from savedInstanceState");
            skipNextResume = true;
        } else {
            Logger.logDebug(TAG, "onCreate creating from scratch");
            skipNextResume = false;
        }
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        overlayAllowed = false;
        setContentView(R.layout.activity_detectcircle);
        // The download callbacks only log their outcome, so neither success nor failure holds up
        // this screen.
        if (!OuiFileStore.ouiFileExists()) {
            // Fetch the OUI file when it is missing
            NetworkUtils.downloadOuiFile(new RetryableCommand() {
                @Override
                public void onFailure(String s) {
                    Logger.logDebug(TAG, "downloadOUIFile f " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Logger.logDebug(TAG, "downloadOUIFile s " + s);
                }
            });
        }

        BaseActivity.lockApp();

        beginView = (TextView) findViewById(R.id.txtBegin);
        beginView.setOnClickListener(beginClickListener);
        // Reset resume counter to start tracking time in OnResume
        lastResumeTime = 0;

        Logger.logDebug(TAG, "uxType="+CircleUiUtils.getUxType(getApplicationContext()));
        // The text starts hidden and is shown only by handleDetectResult, when the detect-failed
        // screen returns anything other than RESULT_OK.
        setBeginTextVisible(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logDebug(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logDebug(TAG, "onStop");

        // After a stop, the restart path runs onStart, onResume and onPostResume again; the flag
        // keeps that return from the background from relaunching detection.
        skipNextResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        try {
            // If the Intercom setup or the client call throws IllegalStateException, the exception
            // is only logged and the resume continues.
            CircleHomeApplication.initIntercom(getApplication());
            // Hide Intercom in-app messages on this screen
            Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE);
        } catch (IllegalStateException e) {
            Logger.logWarnThrowable(TAG, "Intercom.client().openGCMMessage IllegalStateException", e);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.logDebug(TAG, "onPostResume");
        long nowTime = System.currentTimeMillis();
        long deltaResume = nowTime - lastResumeTime;
        // The 500 ms window treats a second resume soon after one that launched detection as a
        // repeat; with lastResumeTime at 0 the first delta is the full clock value, so the first
        // resume always passes.
        boolean bRapidSuccessiveResume = deltaResume <= 500;
        // OR-ing keeps a flag that is already set, so either an earlier request or a repeat resume
        // inside the window causes a skip.
        skipNextResume |= bRapidSuccessiveResume;
        if (skipNextResume) {
            // Clearing here means one setting skips exactly one resume; the next resume launches
            // detection unless it also falls inside the window.
            skipNextResume = false;
            return;
        }

        // Wait for views to render, then go to detect circle activity
        lastResumeTime = nowTime;
        setBeginTextVisible(false);
        AsyncTask<Void,Void,Void> renderAsyncTask = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The 160 ms pause runs on a background thread; onPostExecute then runs on the
                    // main thread, which is where the activity is started. An interruption is only
                    // logged, and detection still opens.
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    Logger.logDebug(TAG, "interrupted while waiting for detect circle activity to render");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void value) {
                super.onPostExecute(value);
                openSyncDetectCircle();
            }
        };
        renderAsyncTask.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebug(TAG, "onRestart");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy");
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught and logged here.
            unregisterReceiver(screenOffReceiver);
        } catch (IllegalArgumentException e) {
            Logger.logDebug(TAG, "Could not unregister screen off receiver - not registered");
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.logDebug(TAG, "onNewIntent" + newIntent);
        // This replaces the stored intent, so later getIntent calls return the newest one instead
        // of the launch intent.
        setIntent(newIntent);
    }

    private View.OnClickListener beginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            CacheDatabase.deleteValue(getApplicationContext(), "onboardingComplete");
            openOnboardingWelcome();
        }
    };

    /**
     * Only the alpha changes, so the view keeps its place in the layout.
     */
    private void setBeginTextVisible(boolean bVisible) {
        if (bVisible) {
            beginView.setAlpha((float)1.0);
        } else {
            beginView.setAlpha((float)0.0);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        String sT = String.format(Locale.ENGLISH, "onActivityResult reqCode=%d resCode=%d", reqCode, resCode);
        Logger.logDebug(TAG, sT);
        // Results arrive before onResume, so setting the flag here keeps the following
        // onPostResume from starting another detection while the routing below opens the next
        // screen.
        skipNextResume = true;

        // Result from the detect failed activity
        if (reqCode == 16) {
            handleDetectResult(resCode);
            return;
        }

        // 17 is the sync detect circle request
        if (reqCode != 17) {
            // An unexpected request code is only logged; its result code still goes through the
            // routing switch below.
            sT = String.format(Locale.ENGLISH,
                    "Received unexpected result %d for request code %d", resCode, reqCode);
            Logger.logWarn(TAG, sT);
        }



        // A result code with no case here opens no screen.
        switch (resCode) {
            case 38:
                Logger.logDebug(TAG, "RESULTCODE_CACHEDTOKEN");
                Context oApp = getApplicationContext();
                CacheMediator cacheMediator = CacheMediator.getInstance();
                int numProfilesCached = cacheMediator.getCachedProfiles().size();
                boolean isCacheValid = cacheMediator.isValid();
                boolean bConfigured = CrashReporter.isOnboardingComplete(oApp);
                boolean isProfileCreated = cacheMediator.profileCreated();
                // Either a completed onboarding or a created profile leads home. Otherwise
                // onboarding resumes at a pending card. The profile count and cache validity are
                // only logged.
                if (bConfigured || isProfileCreated) {
                    Logger.logDebug(TAG, "onActivityResult go home obComplete " + bConfigured + ", numProfilesCached " + numProfilesCached + ", cacheValid " + isCacheValid + ", profileCreated " + isProfileCreated);
                    CircleUiUtils.openHomeActivity(this);
                } else {
                    openOnboardingResume();
                }
                break;

            case 64:
                // Execution falls through into the 35 case, so this code is routed the same way as
                // a missing pong.
                Logger.logDebug(TAG, "NETGEAR detected by during app launch");
                // No break
            case 35:
                Logger.logDebug(TAG, "RESULTCODE_NOPONG");
                String token = CacheDatabase.getValue(this, "token");
                // A cached token leads to the detect-failed screen; with no token the user goes to
                // the crossroads screen instead.
                if (token != null) {
                    // There is a token: show detect failed
                    showFailedClearTask();
                } else {
                    openCrossroads();
                }
                break;

            case 62:
                // No token and router available. Go onboarding.
                Logger.logDebug(TAG, "RESULTCODE_NOTOKEN_ROUTER");
                openOnboardingWelcome();
                break;

            case 36:
                Logger.logDebug(TAG, "RESULTCODE_NOTOKEN");
                openOnboardingNoToken();
                break;

            case 37:
                Logger.logDebug(TAG, "RESULTCODE_REAUTH");
                openPrepNewAdmin();
                break;

            case 65:
                openDetectFailed();
                break;
        }
    }


    private void handleDetectResult(int resCode) {
        // RESULT_OK retries detection. Any other code, for example RESULT_CANCELED after the user
        // backs out, reveals the Begin text so the user can start onboarding by hand.
        switch(resCode) {
            case Activity.RESULT_OK:
                // Retry sync detection
                openSyncDetectCircle();
                break;
            default:
                setBeginTextVisible(true);
                break;
        }
    }

    // Open detect failed activity with a fade in and a title
    private void openDetectFailed() {
        Intent intent = new Intent();
        intent.setClass(this, DetectFailedActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        intent.putExtra("com.telleria.circlehome.EXTRA_TITLE", R.string.cantconnecttocircle);
        // Request code 16 sends this screen's result to handleDetectResult.
        startActivityForResult(intent, 16);
    }

    private void showFailedClearTask() {
        Intent intent = new Intent();
        intent.setClass(this, DetectFailedActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, if a DetectFailedActivity is already in the task, the
        // activities above it are closed and that instance receives the intent. Unlike
        // openDetectFailed, no title extra is sent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivityForResult(intent, 16);
    }


    private void openCrossroads() {
        Logger.logDebug(TAG, "startCrossroadsActivity");
        Intent intent = new Intent();
        intent.setClass(this, CrossroadsActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(intent);
    }

    private void openOnboardingNoToken() {
        Intent intent = new Intent();
        intent.setClass(this, OBPagerActivity.class);

        // The card is sent as an enum ordinal, so OBPagerActivity must read it back against the
        // same enum: the router enum or the physical one.
        boolean useRouter = RouterUtils.isOnRouter(this.getApplicationContext());
        if (useRouter) {
            intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD",
                    Constants.OBCardRouter.SETUPACCOUNT.ordinal());
        } else {
            intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD",
                    Constants.OBCardPhysical.SETUPACCOUNT.ordinal());
        }
        startActivity(intent);
    }

    private void openOnboardingResume() {
        Intent intent = new Intent();
        intent.setClass(this, OBPagerActivity.class);
        Context oApp = getApplicationContext();

        boolean useRouter = RouterUtils.isOnRouter(oApp);
        int whichOBCard;
        // On a router the checks go in order: a pending passcode first, then a pending account
        // agreement, and otherwise the premium subscription card. Off a router the passcode card
        // is always used.
        if (useRouter) {
            if (RouterUtils.isPasscodePending(oApp)) {
                whichOBCard = Constants.OBCardRouter.CONFIRMPASSCODE.ordinal();
            } else if (RouterUtils.isAccountAgreementPending(oApp)) {
                whichOBCard = Constants.OBCardRouter.ACCOUNTAGREEMENT.ordinal();
            } else {
                whichOBCard = Constants.OBCardRouter.PREMIUMSUB.ordinal();
            }
        } else {
            whichOBCard = Constants.OBCardPhysical.CONFIRMPASSCODE.ordinal();
        }
        intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", whichOBCard);
        startActivity(intent);
    }

    private void openOnboardingWelcome() {
        Logger.logDebug(TAG, "startOBCardWelcomeActivity");
        Intent intent = new Intent();
        intent.setClass(this, OBPagerActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        // No card extra is sent here, so OBPagerActivity chooses its own starting card.
        startActivity(intent);
    }

    private void openPrepNewAdmin() {
        Intent intent = new Intent();
        intent.setClass(this, PrepNewAdminActivity.class);
        intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
        startActivity(intent);
    }

    private void openSyncDetectCircle() {
        Intent syncIntent = new Intent();
        Context oApp = getApplicationContext();
        syncIntent.setClass(oApp, SyncDetectCircleActivity.class);
        syncIntent.putExtra("com.telleria.circlehome.EXTRA_INANIM",R.anim.fadein);
        syncIntent.putExtra("com.telleria.circlehome.EXTRA_OUTANIM",R.anim.fadeout);
        // Request code 17 sends the detection outcome to the result-code switch in
        // onActivityResult.
        startActivityForResult(syncIntent, 17);
        // The static re-sync flag is cleared once detection has been started from this screen.
        CircleBaseActivity.shouldReSync = false;
    }
}
