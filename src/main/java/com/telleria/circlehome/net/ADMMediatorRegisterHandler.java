/*
 * Handles the reply to ADM registration. After ResponseParser.parseAdmCert runs on the reply, the
 * handler reads admCert back from the cache to decide the outcome. A missing or empty cert is a
 * failure. Otherwise the raw reply goes to onSuccess.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;
import app.support.Logger;

import org.json.JSONObject;

final class ADMMediatorRegisterHandler extends HttpCommand.JsonResponseHandler {
	
	final RetryableCommand resListener;
    final Context context;
    
    ADMMediatorRegisterHandler(Context c, 
    		RetryableCommand l) {
    	resListener = l;
    	context = c;
    }
    
    @Override
    public void handleResponse(JSONObject response) {
        ResponseParser.parseAdmCert(context, response);
        String cert = CacheDatabase.getValue(context, "admCert");
		if (cert==null || cert.isEmpty()) {
			resListener.onFailure("Error parsing cert from resp");
		} else {
			// goToken is removed only on success, so a failed registration keeps any earlier
			// token.
			CacheDatabase.deleteValue(context, "goToken");
			resListener.onSuccess(response.toString());
		}
    }

    @Override
    public void handleException (Exception e) {
        Logger.logErrorThrowable(AdmApi.TAG,"registerWithADM response exception: ", e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
