/*
 * Receives the result of a remote pause change. On failure it puts the saved previous mode back
 * into the shared cached status, then posts FailureRunnable; on success it posts SuccessRunnable.
 * Both runnables run on the UI thread, and both are skipped when the fragment has no activity.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.OverallCircleStatus;

class RemotePauseCallback extends RetryableCommand {
    final HomeFragment homeFragment;
    final boolean paused;
    final OverallCircleStatus status;
    final String previousMode;

    RemotePauseCallback(HomeFragment homeFragment, boolean paused,
            OverallCircleStatus status, String previousMode) {
        super();
        this.homeFragment=homeFragment;
        this.paused=paused;
        this.status=status;
        this.previousMode=previousMode;
    }

    @Override
    public void onFailure(String error) {
        Logger.logDebug(HomeFragment.TAG,"updateRemotePauseEnabled error=" + error);
        // Restored before the activity check, so the cached mode is rolled back even when no UI
        // update follows.
        status.setMode(previousMode);
        final Activity activity = homeFragment.getActivity();
        if(activity==null){
            Logger.logWarn(HomeFragment.TAG,"Null activity, ignoring query result");
            return;
        }else{
            activity.runOnUiThread(new FailureRunnable(this));
        }
    }

    @Override
    public void onSuccess(String result) {
        Logger.logDebug(HomeFragment.TAG,"updateRemotePauseEnabled result=" + result);
        final FragmentActivity activity = homeFragment.getActivity();
        if(activity==null){
            Logger.logWarn(HomeFragment.TAG,"Null activity, ignoring query result");
            return;
        }else{
            activity.runOnUiThread(new SuccessRunnable(this,activity));
        }

    }
}
