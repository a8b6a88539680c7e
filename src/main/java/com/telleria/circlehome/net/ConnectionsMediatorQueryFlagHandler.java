package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.DeviceDeactivationListener;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.utils.Logger;

import org.json.JSONObject;

/**
 * On success, stores connection data from the response and reports the fixed string "true".
 */
final class ConnectionsMediatorQueryFlagHandler extends HttpCommand.JsonResponseHandler {

    final DeviceDeactivationListener resListener;
    final Context context;

    ConnectionsMediatorQueryFlagHandler(DeviceDeactivationListener l, Context c) {
    	resListener = l;
    	context = c;
    }

    @Override
    public void handleResponse(JSONObject response) {
    	boolean success = ResponseParser.isSuccess(response);
        if (!success) {
	        // The result string is read even when no listener is attached.
	        String resultString = ResponseParser.getResultString(response);
            if (resListener!=null) 
            	resListener.onFailure(resultString);
        }
        else {
	    	ResponseParser.parseConnections(context, response);
	    	if (resListener!=null) { 
	    		resListener.onSuccess("true");
	    	}
        }
    }

    @Override
    public void handleException (Exception e) {
        Logger.logException(ConnectionsApi.TAG,"queryConnection response exception: ",e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
