/*
 * Second step of the admin update chain after the home token call: it receives the firmware
 * version result and either forwards a failure to the original callback held by HomeTokenCallback
 * or moves on to the admin update.
 */
package com.telleria.circlehome.net;

import com.telleria.circlehome.logic.RetryableCommand;

/**
 * callback for getFWVersion() in fetchFirmwareVersion()
 */
class FirmwareVersionCallback extends RetryableCommand {

    final HomeTokenCallback outer;

    FirmwareVersionCallback(HomeTokenCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(String errorMessage) {
        // The prefix is joined with no separator, so a message "timeout" arrives as
        // "getFWVersiontimeout".
        outer.callback.onFailure("getFWVersion" + errorMessage);
    }

    @Override
    public void onSuccess(String result) {
        // update admin info, through the router path when on the router
        if (RouterUtils.isOnRouter(outer.ctx)) {
            // Both branches pass on the original callback, so the final success or failure of the
            // whole chain reaches the first caller.
            CircleMediator.handleNewAdminForRouter(outer.ctx, outer.callback);
        } else {
            CircleMediator.handleNewAdmin(outer.ctx, outer.callback);
        }
    }
}
