/*
 * Handles the JSON reply to the authorize-Go request by reading its "result" field. When that
 * field is "true" or "success" in any letter case, it records hasCircleGo in the cache and reports
 * success to the RetryableCommand. Any other value, a missing field or a transport exception
 * reports failure instead. init must be called before a reply arrives so that the listener is set.
 * The cache write uses the Context given to the constructor, not the one passed to init.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import app.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ADMMediatorAuthorizeGoHandler extends HttpCommand.JsonResponseHandler {
	private RetryableCommand mResListener = null;
    private Context mContext;
    final Context context;
    
    ADMMediatorAuthorizeGoHandler(Context c) {
    	context = c;
    }

    public HttpCommand.ResponseHandler init(Context context, 
    		RetryableCommand l) {
    	mResListener = l;
    	mContext = context;
    	return this;
    }
    
    @Override
    public void handleResponse(JSONObject response) {
    	Logger.logDebug(AdmApi.TAG,"authorizeCircleGo response: " + response.toString());
    
		String status = null;
		try {
			status = response.getString("result");
		} catch (JSONException e) {
			Logger.logError(AdmApi.TAG,"authorizeCircleGo invalid response");
	        mResListener.onFailure(e.getMessage());
			return;
		}
        if (mResListener!=null) {
        	// Example: "Success" passes, while "false" reports failure with the text
        	// "status=false".
        	if ("true".equalsIgnoreCase(status) || 
        			"success".equalsIgnoreCase(status)) {
        		CacheDatabase.storeValue(context, "hasCircleGo", "true");
        		mResListener.onSuccess(status);
        	} else {
        		mResListener.onFailure("status="+status);
        	}
        }
    }
    
    @Override
    public void handleException(Exception e) {
        Logger.logErrorThrowable(AdmApi.TAG,"authorizeCircleGo response exception: ",e);
        if (mResListener!=null) {
        	mResListener.onFailure(e.getMessage());
        }
    }
}
