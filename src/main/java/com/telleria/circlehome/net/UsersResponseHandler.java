/*
 * Handles the users query response: a failure goes to the listener as the exception message, while
 * a success loads the profiles into the cache, starts loading saved photos through
 * ProfilesLoadedCallback, which then fetches the uncached ones, and resets profile dirty flags.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;

import org.json.JSONObject;

/**
 * handler for the users query response
 */
class UsersResponseHandler extends HttpCommand.JsonResponseHandler {

    final Context ctx;
    final RetryableCommand resListener;

    UsersResponseHandler(Context ctx, RetryableCommand resListener) {
        this.ctx = ctx;
        this.resListener = resListener;
    }

    @Override
    public void handleException(Exception e) {
        Logger.logDebugThrowable(CircleMediator.tag, "query users response exception: ", e);
        // The listener gets only the message, so the exception type and stack trace are kept only
        // in the log.
        resListener.onFailure(e.getMessage());
    }

    @Override
    public void handleResponse(JSONObject responseObj) {
        // load profiles from the response
        ResponseParser.loadProfileCache(responseObj, true);

        // load persisted photos into cache and reset dirty flags
        ProfilesLoadedCallback cb = new ProfilesLoadedCallback(UsersResponseHandler.this);
        // The callback gets the context before it is handed to CacheDatabase.
        cb.setContext(ctx);
        CacheDatabase.fetchCachedPhotos(ctx, cb);
        // The dirty flags are reset as soon as the photo fetch has been started, without waiting
        // for its callback.
        CircleMediator.resetProfileDirtyFlags();
    }
}
