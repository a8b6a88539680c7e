package com.telleria.circlehome.net;

import android.content.Context;

import com.telleria.circlehome.logic.DeviceDeactivationListener;
import com.telleria.circlehome.model.AppSettings;
import com.telleria.circlehome.utils.Logger;

import org.json.JSONObject;

/**
 * Created empty and wired through init, which returns this so construction and setup can be
 * chained.
 */
final class ADMMediatorGoStatusListHandler extends HttpCommand.JsonResponseHandler {
	private DeviceDeactivationListener mResListener = null;
    private Context mContext;

    public HttpCommand.ResponseHandler init(Context context, 
    		DeviceDeactivationListener l) {
    	mResListener = l;
    	mContext = context;
    	return this;
    }
    
    @Override
    public void handleResponse(JSONObject response) {
        String resp = response.toString();
        Logger.debug(AdmApi.TAG,"getGoDeviceStatusList response: " + resp);
        // A plain substring test on the whole JSON text, so "unsubscribed" anywhere in the body,
        // key or value, clears "hasCircleGo".
        if (resp.contains("unsubscribed")) {
        	Logger.debug(AdmApi.TAG, "getGoDeviceStatusList unsubscribed");
            AppSettings.remove(mContext, "hasCircleGo");
        }
    	// The listener gets success even when the flag was just removed.
    	if (mResListener!=null) {
        	mResListener.onSuccess(response.toString());
    	}
    }
    
    @Override
    public void handleException(Exception e) {
        Logger.logException(AdmApi.TAG,"getGoDeviceStatusList response exception: ",e);
        if (mResListener!=null) {
        	mResListener.onFailure(e.getMessage());
        }
    }
}
