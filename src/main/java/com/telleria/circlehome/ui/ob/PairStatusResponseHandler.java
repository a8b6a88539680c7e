/*
 * Handles replies to Wi-Fi status queries made during pairing, storing each successful reply in
 * JsonResultCache under the pair task's cacheId so it can be read from there later; failed replies
 * and exceptions are dropped.
 */
package com.telleria.circlehome.ui.ob;

import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.net.HttpCommand;
import app.support.Logger;

import org.json.JSONObject;

class PairStatusResponseHandler extends HttpCommand.JsonResponseHandler {
    final PairWifiTask pairTask;
    PairStatusResponseHandler(PairWifiTask pairTask) {
        this.pairTask = pairTask;
    }
    @Override
    public void handleResponse(JSONObject json) {
        Logger.logDebug(OBCardWifiListFragment.TAG, "Query wifi status request complete. JSON: " + json);
        // cache the status response
        if (ResponseParser.isSuccessResponse(json)) {
            JsonResultCache.put(pairTask.cacheId, json);
        }
    }

    @Override
    public void handleException(Exception e) {
        // no-op
    }
}
