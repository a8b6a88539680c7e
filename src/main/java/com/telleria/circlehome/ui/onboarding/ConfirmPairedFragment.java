/*
 * Shows the "paired" confirmation card and, when continue is tapped, looks for the device's IP
 * address on the local network. The click clears the cached IP and swaps in a progress fragment.
 * It then runs ResolveCircleIpTask, which starts three UDP discoveries that share one listener,
 * waits one second, and checks whether an IP was cached. The listener caches the first reply and
 * cancels all three discoveries; the circleIpFound flag it reads is guarded by locking on the
 * listener. handleResult then shows a toast, moves to the next card, or opens
 * DetectCircleActivity.
 */
package com.telleria.circlehome.ui.onboarding;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import app.support.CrashReporter;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.ui.DetectCircleActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

public class ConfirmPairedFragment extends AbsOnboardingFragment {
    private static final String TAG = ConfirmPairedFragment.class.getCanonicalName();

    /**
     * Set by each ResolveCircleIpTask run and cancelled by the listener once an address is saved.
     */
    private AsyncTask udpTask1;
    private AsyncTask udpTask2;
    private AsyncTask udpTask3;

    private ResolveCircleIpTask resolveTask;

    private SyncLoadingFragment progressFragment;

    // Animation
    private float mAnimStartScale;
    private ValueAnimator mScaleAnimator;


    /**
     * Reset to false at the start of each discovery round; once true, later replies in that round
     * are ignored.
     */
    public boolean circleIpFound;

    /**
     * One listener instance is shared by all three discoverers, so replies from any of them funnel
     * through the same check-and-store.
     */
    final CircleDiscoverer.DiscoveryListener pongListener =  new CircleDiscoverer.DiscoveryListener     () {
        @Override
        public void onDeviceFound(String circleIp) {
            // synchronize to make sure the circleIpFound state variable is kept consistent
            synchronized(pongListener) {
                // Several discoverers can reply at once; locking on the listener makes the check
                // of circleIpFound and the store that follows one step, so only the first reply is
                // saved.
                if(circleIpFound)
                {
                    Logger.logDebug(TAG, "Ignoring pong response");
                }
                else {
                    // The continue click deletes this key before discovery, so a value here means
                    // an earlier reply in this round already stored an address.
                    String x = CacheDatabase.getValue(getContext(), "circleIpAddr");
                    if(Validation.isPresentAndNotNull(x))
                    {
                        Logger.logDebug(TAG, "Ignoring pong response, circle ip already known: " + x + ", not using " + circleIp);
                    }
                    else {
                        // The flag is set before storing, so any reply that enters the lock after
                        // this one takes the ignore branch.
                        circleIpFound = true;

                        Logger.logDebug(TAG, "Saving pong response. circle ip=" + circleIp);
                        CacheDatabase.storeValue(getContext(), "circleIpAddr", circleIp);
                        // Cancelling all three tasks stops the discoveries that have not replied
                        // yet.
                        udpTask1.cancel(true);
                        udpTask2.cancel(true);
                        udpTask3.cancel(true);
                    }
                }
            }
        }
        @Override
        public void onError(Exception e) {}
    };
    /**
     * Consumes the back press (always returns true) and pulses the continue button instead of
     * leaving the card.
     */
    @Override
    public boolean handleBackPress() {
        // Animate the button...
        if (continueButton == null) {
            Logger.logDebug(TAG, "handleBackPress mImgContinue null");
            return true;
        }

        // Cancelling a running pulse first keeps two animators from writing the scale at once.
        if (mScaleAnimator != null) {
            mScaleAnimator.cancel();
        }

        mAnimStartScale = continueButton.getScaleX();
        Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + mAnimStartScale);

        // Starting from the current scale keeps a repeated press smooth: pressed mid-pulse at 1.1,
        // the button goes 1.1 to 1.2 to 1.0 over 240 ms.
        mScaleAnimator = ValueAnimator.ofFloat(mAnimStartScale, 1.2f, 1.0f);
        mScaleAnimator.setDuration(240);
        mScaleAnimator.setInterpolator(new LinearInterpolator());
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float animationValue = (Float) valueAnimator.getAnimatedValue();
                Logger.logDebug(TAG, "onAnimationUpdate " + animationValue);
                continueButton.setScaleX(animationValue);
                continueButton.setScaleY(animationValue);
                continueButton.requestLayout();
            }
        });
        mScaleAnimator.start();
        return true;
    }

    @Override
    protected void populateContent() {
        continueButton.setText(R.string.soundsgood_caps);
        titleText.setText(R.string.greatwork);
        messageText.setText(R.string.confirmcirclepaired);
        mainImage.setImageResource(R.drawable.emoji_bigsmile);
        // Help and cancel links are disabled and hidden so continue is the only action on this
        // card.
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled until onPostExecute so a second tap cannot start another discovery
                // round.
                continueButton.setEnabled(false);
                // Cleared so that only an address found in this round can make the result
                // RESULT_OK.
                CacheDatabase.deleteValue(getContext(), "circleIpAddr");
                reset();
                resolveTask = new ResolveCircleIpTask();
                OBPagerActivity activity = getOBPagerActivity();
                // The previous progress fragment is kept so the same transaction can remove it
                // before adding the new one.
                SyncLoadingFragment oldFragment = progressFragment;
                // The progress fragment is built around this task and registered with the activity
                // together with it.
                progressFragment = new SyncLoadingFragment(resolveTask);
                activity.setSyncTask(resolveTask);
                activity.setSyncProgressFragment(progressFragment);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
                // On a first click there is no old fragment to remove.
                if (oldFragment != null) {
                    Logger.logDebug(TAG, "remove old fragment if necessary");
                    fragmentTransaction = fragmentTransaction.remove(oldFragment);
                }
                Logger.logDebug(TAG, "add new fragment for mResolveCircleIPTask");
                fragmentTransaction.add(android.R.id.content, progressFragment).commit();
                activity.addTask(resolveTask);
            }
        });
    }

    private class ResolveCircleIpTask extends FragmentAsyncTask
    {

        /**
         * 0 equals Activity.RESULT_CANCELED, so a round that caches no address ends in the "could
         * not detect" toast.
         */
        private int resultCode = 0;

        public ResolveCircleIpTask(){
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            handleResult(resultCode);
            // Re-enables the button that the click disabled, once the result has been handled.
            continueButton.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Clears the previous round's flag before the new discoveries can call the listener.
            circleIpFound = false;
            CircleDiscoverer discoverer1 = new CircleDiscoverer();
            CircleDiscoverer discoverer2 = new CircleDiscoverer();
            CircleDiscoverer discoverer3 = new CircleDiscoverer();
            Logger.logDebug(TAG, "UDP broadcast: ");
            udpTask1 = discoverer1.discover(pongListener);
            udpTask2 = discoverer2.discover(pongListener);
            udpTask3 = discoverer3.discover(pongListener);
            try {
                // The one-second sleep is the whole window for replies; an interrupt only logs,
                // and the cache is checked anyway.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Logger.logDebug(TAG, "ResolveCircleIPTask interrupted");
            }

            // Obtain Circle IP address
            String circleIpAddress = CacheDatabase.getValue(getContext(), "circleIpAddr");
            // Success depends only on the cache, which the listener fills, not on any value
            // returned by the discoverers.
            if (Validation.isPresentAndNotNull(circleIpAddress)) {
                resultCode = Activity.RESULT_OK;
            }

            return null;
        }
    }


    private void handleResult(int resultCode) {
        Logger.logDebug(TAG, "handleResult resultCode: " + resultCode);
        // RESULT_CANCELED is the task's default of 0, reached when no address was cached.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getContext(), R.string.toast_couldnotdetectcircle, Toast.LENGTH_SHORT).show();
        } else if (resultCode == Activity.RESULT_OK) {
            // Check for token
            String token = CacheDatabase.getValue(getContext(), "token");
            Logger.logDebug(TAG, "handleResult token:" + ((token == null) ? "null" : token));
            boolean obComplete = CrashReporter.isOnboardingComplete(getContext());
            Logger.logDebug(TAG, "handleResult obComplete: " + obComplete);
            // Without a token, or if onboarding is not marked complete, the user goes on to the
            // next card; otherwise onboarding is skipped.
            if (token == null || !obComplete) {
                // Go to next onboarding card...
                pagerListener.onContinue();
                continueButton.setEnabled(false);
            } else {
                Intent intent = new Intent();
                intent.setClass(getOBPagerActivity(), DetectCircleActivity.class);
                startActivity(intent);
                // Finishing the pager activity removes the onboarding screens from the back stack
                // behind DetectCircleActivity.
                getOBPagerActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        // Registers this card with the pager at its position in the physical-device card order.
        pagerListener.onCardAttached(this, Constants.OBCardPhysical.CONFIRMPAIRED.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logDebug(TAG, "setUserVisibleHint isVisibleToUser:" + isVisibleToUser);
        // Re-enables continue when the card becomes visible again while resumed.
        if (isVisibleToUser && isResumed()) {
            continueButton.setEnabled(true);
        }

    }

    public final void onWifiStateChanged(String ssid) {
        OBPagerActivity activity = getOBPagerActivity();
        // Compares the SSID stored when the passcode was confirmed with the newly broadcast one;
        // CircleUiUtils decides what to do.
        String ssidToCheck = CacheDatabase.getValue(activity, "pairedSSID");
        Logger.logDebug(TAG, "onWifiStateChange ssidToCheck: " + ssidToCheck + " broadcasted ssid: " + ssid);
        CircleUiUtils.onWifiStateChange(activity, ssidToCheck, ssid);
    }

    private void reset() {
    }
}
