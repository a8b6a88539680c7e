package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.DeviceDeactivationListener;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.AppSettings;
import com.telleria.circlehome.utils.Logger;

import org.json.JSONObject;

/**
 * Parses the certificate into settings, then judges success by whether a non-empty "admCert" was
 * stored, not by the response body itself.
 */
final class ADMMediatorRegisterHandler extends HttpCommand.JsonResponseHandler {
	
	final DeviceDeactivationListener resListener;
    final Context context;
    
    ADMMediatorRegisterHandler(Context c, 
    		DeviceDeactivationListener l) {
    	resListener = l;
    	context = c;
    }
    
    @Override
    public void handleResponse(JSONObject response) {
        ResponseParser.parseAdmCert(context, response);
        String cert = AppSettings.get(context, "admCert");
		if (cert==null || cert.isEmpty()) {
			// Unlike the other callbacks here, resListener is not null-checked in this path.
			resListener.onFailure("Error parsing cert from resp");
		} else {
			// "goToken" is cleared only after a certificate is present.
			AppSettings.remove(context, "goToken");
			resListener.onSuccess(response.toString());
		}
    }

    @Override
    public void handleException (Exception e) {
        Logger.logException(AdmApi.TAG,"registerWithADM response exception: ", e);
        if (resListener!=null) {
        	resListener.onFailure(e.getMessage());
        }
    }
}
