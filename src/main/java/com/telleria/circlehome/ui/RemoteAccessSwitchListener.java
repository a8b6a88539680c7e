/*
 * Handles each change of the remote access switch. On a remote network, the change is undone and a
 * dialog is shown, with no request sent. Otherwise the activity's flag is updated, and
 * CircleMediator.updateDebugEnabled is called with a RemoteAccessCallback that undoes the change
 * on failure.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.CompoundButton;

import app.support.Logger;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NetworkUtils;

class RemoteAccessSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final ManageRemoteAccessActivity activity;

    RemoteAccessSwitchListener(ManageRemoteAccessActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        Logger.logDebug(ManageRemoteAccessActivity.TAG, "mRemoteAccessSwitch onCheckedChanged isChecked=" +
                isChecked);
        final Context applicationContext = activity.getApplicationContext();
        // revertSwitch detaches this listener while it undoes the change, so the revert does not
        // come back through here.
        if (NetworkUtils.isRemoteNetwork(applicationContext)) {
            Logger.logDebug(ManageRemoteAccessActivity.TAG, "mRemoteAccessSwitch onCheckedChanged not onHomeWifi" +
                    "");
            activity.revertSwitch(isChecked);
            activity.showUnavailableDialog();
            return;
        }
        RemoteAccessCallback responseCallback = new RemoteAccessCallback(this, isChecked,
                applicationContext);
        // The flag changes before any reply arrives; a failure resets it through revertSwitch.
        activity.remoteAccessEnabled = isChecked;
        CircleMediator.updateDebugEnabled(applicationContext, activity.remoteAccessEnabled,
                responseCallback);
    }
}
