/*
 * Handles the reply to a store-connections request in the same way as the query handler. A success
 * reply is given to parseConnections and reported as "true". A failure reply reports the parsed
 * result text. Exceptions are logged under storeConnections and report their message.
 */
package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import app.support.Logger;

import org.json.JSONObject;

final class ConnectionsMediatorStoreHandler extends HttpCommand.JsonResponseHandler {

    final RetryableCommand resListener;
    final Context context;

    ConnectionsMediatorStoreHandler(RetryableCommand l, Context c) {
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
	    	ResponseParser.parseConnections(context, response);
	    	if (resListener!=null) { 
	    		// Success is signalled with the literal "true"; the stored connections are not
	    		// passed back.
	    		resListener.onSuccess("true");
	    	}
        }
    }

    @Override
    public void handleException (Exception e) {
        Logger.logErrorThrowable(ConnectionsApi.TAG,"storeConnections response exception: ",e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
