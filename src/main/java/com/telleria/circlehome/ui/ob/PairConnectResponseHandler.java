/*
 * Handles the reply to a Wi-Fi connect request made during pairing. A success reply is only logged
 * while pairing completes separately. On an exception it posts a PairFailedRunnable to the UI
 * thread of the activity hosting the pair task's fragment.
 */
package com.telleria.circlehome.ui.ob;

import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.net.HttpCommand;
import app.support.Logger;

import android.app.Activity;

import org.json.JSONObject;

class PairConnectResponseHandler extends HttpCommand.JsonResponseHandler {
    final PairWifiTask pairTask;
    PairConnectResponseHandler(PairWifiTask pairTask) {
        this.pairTask = pairTask;
    }

    @Override
    public void handleResponse(JSONObject json) {
        Logger.logDebug(OBCardWifiListFragment.TAG, "Connect request complete. JSON: " + json);
        // Non-success replies get no handling beyond the debug log above.
        if (ResponseParser.isSuccessResponse(json)) {
            // connect success, wait for pairing to complete
            Logger.logDebug(OBCardWifiListFragment.TAG, "Connect success. Waiting for pairing to complete...");
        }
    }

    @Override
    public void handleException(Exception e) {
        // connect failed
        Logger.logWarn(OBCardWifiListFragment.TAG, "Failed to update wifi pairing info.");
        Activity activity = pairTask.fragment.getActivity();
        // getActivity is null once the fragment is detached, and in that case the failure is not
        // shown.
        if (activity != null) {
            activity.runOnUiThread(new PairFailedRunnable(this));
        }
    }
}
