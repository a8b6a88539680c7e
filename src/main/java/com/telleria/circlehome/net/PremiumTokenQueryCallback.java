/*
 * Continues the play-token registration once a devid is available: a failure goes straight to the
 * wrapped listener, and a success queues RouterUtils.postPremiumPlayToken on HttpCommand's pool.
 */
package com.telleria.circlehome.net;

import android.content.Context;
import android.os.AsyncTask;

import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;

class PremiumTokenQueryCallback extends RetryableCommand {
	
	final Context context;
	final RetryableCommand resListener;
	
	PremiumTokenQueryCallback(Context context, final RetryableCommand resListener) {
		this.context = context;
		this.resListener = resListener;
	}


	@Override
	public void onFailure(String errorMsg) {
		Logger.logWarn(RouterUtils.LOG_TAG, "queryDevId onFailure error="+errorMsg);
		resListener.onFailure(errorMsg);
	}

	@Override
	public void onSuccess(String result) {
		Logger.logWarn(RouterUtils.LOG_TAG, "queryDevId onSuccess result="+result);
		// postPremiumPlayToken performs blocking network I/O, so it runs on a pool thread; the
		// devid it sends comes from CacheDatabase rather than from result.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
	    	   RouterUtils.postPremiumPlayToken(context, resListener);
	    	   return null;
	    	}
	    }.executeOnExecutor(HttpCommand.THREAD_POOL_EXECUTOR);
	    
	}

}
