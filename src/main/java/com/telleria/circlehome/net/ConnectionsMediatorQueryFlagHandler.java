/*
 * Handles the reply to a connection query. ResponseParser.isSuccessResponse decides the outcome.
 * On failure, the parsed result text goes to onFailure. On success, parseConnections is given the
 * reply and the listener gets "true". Transport exceptions report their message, and a null
 * listener is skipped on every path.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import app.support.Logger;

import org.json.JSONObject;

final class ConnectionsMediatorQueryFlagHandler extends HttpCommand.JsonResponseHandler {

    final RetryableCommand resListener;
    final Context context;

    ConnectionsMediatorQueryFlagHandler(RetryableCommand l, Context c) {
    	resListener = l;
    	context = c;
    }

    @Override
    public void handleResponse(JSONObject response) {
    	boolean success = ResponseParser.isSuccessResponse(response);
        if (!success) {
	        String resultString = ResponseParser.parseResult(response);
            if (resListener!=null) 
            	resListener.onFailure(resultString);
        }
        else {
	    	// The reply itself is not passed on; the parsed connections are left to
	    	// parseConnections, and the caller only learns that the query worked.
	    	ResponseParser.parseConnections(context, response);
	    	if (resListener!=null) { 
	    		resListener.onSuccess("true");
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
