/*
 * Receives the result of a remote debug access update. On failure it posts a RevertSwitchRunnable
 * to the activity's UI thread, carrying the requested state so the switch flips back. Success is
 * only logged.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;

 class RemoteAccessCallback extends RetryableCommand {
    /**
     * The state that was asked for; a revert sets the switch to its opposite.
     */
    final boolean enabled;
    final Context context;
    final RemoteAccessSwitchListener listener;

    RemoteAccessCallback(final RemoteAccessSwitchListener listener,
                         final boolean isChecked,
                         final Context applicationContext) {
        this.listener = listener;
        enabled = isChecked;
        context = applicationContext;
    }

    @Override
    public void onFailure(String errmsg) {
        // The revert and its toast touch views, so they are handed to runOnUiThread rather than
        // run here.
        Logger.logDebug(ManageRemoteAccessActivity.TAG, "updateRemoteDebugAccess onFailure: " + errmsg);
        //work out the UI stuff on the UI thread
        listener.activity.runOnUiThread(new RevertSwitchRunnable(this));
    }


    @Override
    public void onSuccess(String responseText) {
        Logger.logDebug(ManageRemoteAccessActivity.TAG, "updateRemoteDebugAccess onSuccess: " + responseText);
    }

}
