/*
 * Physical-device onboarding card that asks the user to rejoin the home WiFi network before
 * continuing. refreshHomeSsid puts the paired SSID (or a generic label) into the message whenever
 * the card is both resumed and visible. Continue starts a ReconnectWifiTask, registers it and a
 * SyncLoadingFragment overlay with the pager activity, and disables itself until the task ends.
 * The task polls the WiFi state; on success it advances the pager, and on failure it shows a toast
 * and rearms the button. Back never leaves this card; it only pulses the continue button.
 */
package com.telleria.circlehome.ui.onboarding;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.ui.SyncLoadingFragment;
import com.telleria.circlehome.utils.Validation;

public class ReconnectWifiFragment extends AbsOnboardingFragment {

    private static final String TAG = ReconnectWifiFragment.class.getCanonicalName();

    /**
     * The running check and its overlay, kept so a retry can replace the previous overlay.
     */
    private ReconnectWifiTask reconnectTask;
    private SyncLoadingFragment reconnectFragment;
    /**
     * Paired network name, filled by refreshHomeSsid and passed to each new task.
     */
    private String homeSsid;

    private float animStartScale;
    /**
     * Kept so a later back press can cancel a pulse that is still running.
     */
    private ValueAnimator scaleAnimator;

    @Override
    public void onAttach(final Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        pagerListener.onCardAttached(this,Constants.OBCardPhysical.RECONNECTWIFI.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateContent() {
        continueButton.setText(R.string.continue_caps);
        titleText.setText(R.string.yourealmostdone);
        messageText.setText(R.string.reconnecthomewifi);
        mainImage.setVisibility(View.GONE);
        helpText.setEnabled(false);
        helpText.setClickable(false);
        helpText.setVisibility(View.INVISIBLE);

        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);

        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "btnContinue onClick");
                pagerListener.onContinue();
            }
        });

        // Continue taps start the reconnect check through the listener attached here.
        attachReconnectListener();

    }

    /**
     * With no listener, taps during a running check do nothing until onPostExecute rearms the
     * button after a failure.
     */
    private void clearContinueListener() {
        continueButton.setOnClickListener(null);
    }

    private void attachReconnectListener() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clearContinueListener();
                JsonResultCache.clear();
                // The task copies homeSsid as it is at tap time, so the name it checks is the one
                // last loaded by refreshHomeSsid.
                reconnectTask = new ReconnectWifiTask(homeSsid);
                // onClick already runs on the UI thread, where runOnUiThread runs the block at
                // once, so the overlay is set up before executeTask below.
                getOBPagerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft;
                        SyncLoadingFragment oldFragment = reconnectFragment;
                        reconnectFragment = new SyncLoadingFragment(reconnectTask);
                        getOBPagerActivity().setSyncTask(reconnectTask);
                        getOBPagerActivity().setSyncProgressFragment(reconnectFragment);
                        ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
                        // Removing the old overlay in the same transaction that adds the new one
                        // keeps at most one of them attached across retries.
                        if (oldFragment != null) {
                            Logger.logDebug(TAG, "remove old fragment if necessary");
                            ft.remove(oldFragment);
                        }
                        Logger.logDebug(TAG, "add new fragment for mReconnectHomeWifiTask");
                        // Adding to android.R.id.content lays the overlay over the whole activity
                        // content, not just this card.
                        ft.add(android.R.id.content, reconnectFragment).commit();
                    }
                });
                getOBPagerActivity().executeTask(reconnectTask);
            }
        });
    }

    private void refreshHomeSsid() {
        homeSsid = CacheDatabase.getValue(getContext(), "pairedSSID");
        Logger.logDebug(TAG, "mHomeSSID:" + homeSsid);
        // A blank or missing "pairedSSID" falls back to a generic network label so the message
        // never shows an empty name.
        if (!Validation.isNotBlank(homeSsid)) {
            homeSsid = getString(R.string.prepnewadmin_genericnetwork);
        }
        // The "HOME_NETWORK" placeholder is swapped for the name, e.g. a network "Casa" shows in
        // place of the token.
        String msg = getString(R.string.reconnecthomewifi).replace("HOME_NETWORK", homeSsid);
        messageText.setText(msg);
        CrashReporter.setHomeSsid(getContext(), homeSsid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with setUserVisibleHint, the SSID is refreshed only when the card is both
        // resumed and visible, whichever of the two happens last.
        if (!getUserVisibleHint()) {
            Logger.logDebug(TAG, "onResume userVisibleHint false");
            return;
        }
        refreshHomeSsid();
    }

    @Override
    public boolean handleBackPress() {
        Logger.logDebug(TAG, "handleBackPress");
        if (continueButton == null) {
            Logger.logDebug(TAG, "handleBackPress mImgContinue null");
            return true;
        }
        // Cancelling first and starting from the current scale keeps repeated presses from
        // stacking pulses; from scale 1 the button grows to 1.2 and returns to 1 over 240 ms.
        if (scaleAnimator != null) scaleAnimator.cancel();
        animStartScale = continueButton.getScaleX();
        Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + animStartScale);
        scaleAnimator = ValueAnimator.ofFloat(animStartScale, 1.2f, 1f);
        scaleAnimator.setDuration(240);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float)animation.getAnimatedValue();
                Logger.logDebug(TAG, "onAnimationUpdate " + value);
                continueButton.setScaleX(value);
                continueButton.setScaleY(value);
                continueButton.requestLayout();
            }
        });
        scaleAnimator.start();
        // return true to consume the backkeypress
        return true;
    }

    @Override
    public void setUserVisibleHint(final boolean val) {
        super.setUserVisibleHint(val);
        Logger.logDebug(TAG, "setUserVisibleHint isVisibleToUser:" + val);
        if (val && isResumed()) {
            refreshHomeSsid();
        }
    }

    /**
     * connected is written on the background thread and read in onPostExecute on the UI thread
     * after doInBackground returns.
     */
    private class ReconnectWifiTask extends FragmentAsyncTask {

        private String ssid;
        private boolean connected;

        ReconnectWifiTask(final String ssid) {
            this.ssid = ssid;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (connected) {
                pagerListener.onContinue();
            } else {
                // The toast names the network the task was checking, and rearming the listener
                // lets the user try again.
                String msg = getString(R.string.toast_connecttohomessid).replace(getString(R.string.textreplace_HOMENETWORK),ssid);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                attachReconnectListener();
            }
        }

        /**
         * Each round first sleeps 2 s, then checks the network, so there are at most 60 rounds,
         * about 120 s. A current SSID that lacks the home name ends the check at once as a
         * failure; contains is used because WifiInfo reports UTF-8 names wrapped in quotes. The
         * loop ends early only when the supplicant state is COMPLETED. An interrupt leaves
         * connected false.
         */
        @Override
        protected Void doInBackground(Void... arg) {
            connected = false;
            boolean done = false;
            int count = 0;
            while (!done) {
                if (count >= 60) break;
                try {
                    count++;
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    break;
                }
                WifiManager manager = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                String curssid = info.getSSID();
                if (curssid == null || !curssid.contains(ssid)) {
                    Logger.logDebug(TAG, "Connect to " + ssid + " to continue");
                    connected = false;
                    return null;
                }
                manager = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                info = manager.getConnectionInfo();
                SupplicantState supState = info.getSupplicantState();
                done = SupplicantState.COMPLETED.equals(supState);
                connected = done;
                Logger.logDebug(TAG, "Current sup state=" + supState + ", expecting=" + SupplicantState.COMPLETED
                        + ", connected=" + connected);
            }
            // Reaching the 60-round limit reports the attempt as not connected.
            if (count >= 60) {
                connected = false;
            }
            return null;
        }

    }

}
