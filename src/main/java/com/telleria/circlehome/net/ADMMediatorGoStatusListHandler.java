/*
 * Handles the reply to the Go device status list request. The whole reply goes to onSuccess as
 * JSON text. The cached hasCircleGo flag is removed first when the reply mentions "unsubscribed".
 * Exceptions report failure. init must set the listener and the Context before any reply arrives.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import app.support.Logger;

import org.json.JSONObject;

final class ADMMediatorGoStatusListHandler extends HttpCommand.JsonResponseHandler {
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
        String resp = response.toString();
        Logger.logDebug(AdmApi.TAG,"getGoDeviceStatusList response: " + resp);
        // This is a plain substring test over the whole serialized reply, so the word in any key
        // or any value clears the flag.
        if (resp.contains("unsubscribed")) {
        	Logger.logDebug(AdmApi.TAG, "getGoDeviceStatusList unsubscribed");
            CacheDatabase.deleteValue(mContext, "hasCircleGo");
        }
    	if (mResListener!=null) {
        	mResListener.onSuccess(response.toString());
    	}
    }
    
    @Override
    public void handleException(Exception e) {
        Logger.logErrorThrowable(AdmApi.TAG,"getGoDeviceStatusList response exception: ",e);
        if (mResListener!=null) {
        	mResListener.onFailure(e.getMessage());
        }
    }
}
