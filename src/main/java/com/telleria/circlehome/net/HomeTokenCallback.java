/*
 * First step of the admin update chain: it handles the home token result and then asks
 * CircleMediator for the firmware version, with FirmwareVersionCallback carrying this object and
 * its ctx and callback on to the admin update.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.AppIdentity;
import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.utils.Validation;

/**
 * Home token update: response handler
 */
class HomeTokenCallback extends RetryableCommand {

    final Context ctx;
    final RetryableCommand callback;

    HomeTokenCallback(Context ctx, RetryableCommand callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    @Override
    public void onFailure(String errorMessage) {
        Logger.logDebug(CircleMediator.tag, "getHomeTokenResListener onFailure: " + errorMessage);
        // if we have a valid token then do not fail, instead retry
        String token = AppIdentity.getToken(ctx);
        // A failure is not passed on when a token is already stored: the failure is reported
        // through CrashReporter and the chain goes on as if the token call had worked.
        if (Validation.isPresentAndNotNull(token)) {
            // retry by fetching firmware version first
            CrashReporter.reportException(new Exception("TOKEN retry"));
            fetchFirmwareVersion();
            return;
        }

        // Only reached when no token is stored, so this is the one place where a token failure
        // ends the chain.
        callback.onFailure(errorMessage);
    }

    @Override
    public void onSuccess(String result) {
        Logger.logDebug(CircleMediator.tag, "getHomeTokenResListener onSuccess: " + result);
        fetchFirmwareVersion();
    }

    /**
     * Shared by success and the retry path, so both go through the same firmware and admin steps.
     */
    private void fetchFirmwareVersion() {
        // fetch firmware version
        CircleMediator.getFWVersion(ctx, new FirmwareVersionCallback(this), false);
    }
}
