package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.DeviceDeactivationListener;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.utils.Logger;

import org.json.JSONObject;

/**
 * Same flow as the flag query: parse connections on success, report "true", else the result
 * string.
 */
final class ConnectionsMediatorStoreHandler extends HttpCommand.JsonResponseHandler {

    final DeviceDeactivationListener resListener;
    final Context context;

    ConnectionsMediatorStoreHandler(DeviceDeactivationListener l, Context c) {
    	resListener = l;
    	context = c;
    }

    @Override
    public void handleResponse(JSONObject response) {
    	boolean success = ResponseParser.isSuccess(response);
        if (!success) {
            if (resListener!=null) 
            	resListener.onFailure(ResponseParser.getResultString(response));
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
        Logger.logException(ConnectionsApi.TAG,"storeConnections response exception: ",e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
