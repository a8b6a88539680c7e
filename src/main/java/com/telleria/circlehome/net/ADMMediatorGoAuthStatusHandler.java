/*
 * Handles the JSON reply to the Go authorization status query. The "status" field goes to the
 * RetryableCommand set by init, which must be called first. A reply without that field, or a
 * transport exception, reports failure with the exception message.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import app.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ADMMediatorGoAuthStatusHandler extends HttpCommand.JsonResponseHandler {
	private RetryableCommand mResListener = null;
    private Context mContext;

    public HttpCommand.ResponseHandler init(Context context, 
    		RetryableCommand l) {
    	mResListener = l;
    	mContext = context;
    	return this;
    }
    
    @Override
    public void handleResponse(JSONObject response) {
    	Logger.logDebug(AdmApi.TAG,"getGoAuthStatus response: " + response.toString());
    
		String status = null;
		try {
			// The value is not judged here; whatever "status" holds is passed on, so the caller
			// decides what it means.
			status = response.getString("status");
		} catch (JSONException e) {
			Logger.logError(AdmApi.TAG,"getGoAuthStatus invalid response");
	        mResListener.onFailure(e.getMessage());
			return;
		}
			        
	    if (mResListener!=null) {
	       mResListener.onSuccess(status);
	    }
    }
    
    @Override
    public void handleException(Exception e) {
        Logger.logErrorThrowable(AdmApi.TAG,"getGoAuthStatus response exception: ",e);
        if (mResListener!=null) {
        	mResListener.onFailure(e.getMessage());
        }
    }
}
