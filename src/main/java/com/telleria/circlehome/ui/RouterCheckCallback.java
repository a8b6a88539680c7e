/*
 * Handles the reply to the router settings query started by
 * SyncDetectCircleActivity.checkNgRouter. The reply is parsed into a key/value map, and its Model
 * and SOAPVersion entries decide model and app support. A detection timestamp is cached when both
 * checks pass. Either outcome ends the activity through a Runnable posted on the activity's
 * loading image 250 ms later, and reportResult decides whether that Runnable also sets a result.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.RouterUtils;

import java.util.HashMap;

import app.support.Logger;

// Checks the router's settings and finishes the activity after a short delay
class RouterCheckCallback extends RetryableCommand {
    final SyncDetectCircleActivity activity;
    final boolean reportResult;
    RouterCheckCallback(SyncDetectCircleActivity activity, boolean reportResult) {
        this.activity = activity;
        this.reportResult = reportResult;
    }

    @Override
    public void onFailure(String errMsg) {
        activity.mLoadingImage.postDelayed(new FinishRunnable(this), 250);
    }

    @Override
    public void onSuccess(String result) {
        HashMap<String, String> settingsMap =
                ResponseParser.parseRouterSettings(result);
        String model = settingsMap.get("Model");
        String netgearVer = settingsMap.get("SOAPVersion");
        boolean modelSupported = RouterUtils.isModelSupported(model);
        boolean appSupported = RouterUtils.isModelAppSupported(model, netgearVer);
        boolean newAppSupported = RouterUtils.isModelNewAppSupported(model, netgearVer);
        Logger.logDebug(SyncDetectCircleActivity.TAG,
                String.format("checkNGRouter modelSupported=%b, appSupported=%b, newAppSupported=%b",
                        modelSupported, appSupported, newAppSupported));
        // The timestamp is stored only when the model is supported and at least one app check
        // passes. For example, modelSupported true, appSupported false and newAppSupported true
        // stores it.
        if (modelSupported && (appSupported || newAppSupported)) {
            String mostRecentNGDetectionTime = String.valueOf(System.currentTimeMillis());
            CacheDatabase.storeValue(CircleHomeApplication.context, "mostRecentNGDetectionTime", mostRecentNGDetectionTime);
        }
        activity.mLoadingImage.postDelayed(new FinishWithResultRunnable(this, modelSupported), 250);
    }
}
