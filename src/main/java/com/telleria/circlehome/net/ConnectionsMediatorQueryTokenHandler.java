/*
 * Handles the reply to a token query. isSuccessResponse decides the outcome. On failure, the
 * parsed result text goes to onFailure. On success, the listener receives the value that
 * ResponseParser.parseToken returns for the "choresToken" key. Exceptions report their message.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import app.support.Logger;

import org.json.JSONObject;

final class ConnectionsMediatorQueryTokenHandler extends HttpCommand.JsonResponseHandler {

    final RetryableCommand resListener;
    final Context context;

    ConnectionsMediatorQueryTokenHandler(RetryableCommand l, Context c) {
    	resListener = l;
    	context = c;
    }

    @Override
    public void handleResponse(JSONObject response) {
    	boolean success = ResponseParser.isSuccessResponse(response);
        if (!success) {
            if (resListener!=null) 
            	resListener.onFailure(ResponseParser.parseResult(response));
        }
        else {
	    	// The caller gets the token string itself, not the reply or a flag, so onSuccess can
	    	// use it directly.
	    	String token = ResponseParser.parseToken(context, response, 
					"choresToken");
	    	if (resListener!=null) { 
	    		resListener.onSuccess(token);
	    	}
        }
    }

    @Override
    public void handleException (Exception e) {
        Logger.logErrorThrowable(ConnectionsApi.TAG,"queryConnection response exception: ",e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
