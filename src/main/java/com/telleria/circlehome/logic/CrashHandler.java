/*
 * Uncaught-exception handler that passes main-thread crashes to the previously installed handler.
 * For any other thread it records the throwable in local storage instead of passing it on.
 */
package com.telleria.circlehome.logic;

import android.content.Context;

import app.wifi.LogUtil;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.CircleHomeApplication;

import java.lang.ref.WeakReference;

/**
 * Crash/exception handler for app.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = CrashHandler.class.getCanonicalName();
 
    private Thread.UncaughtExceptionHandler defaultHandler; 
    /**
     * Held weakly so the handler does not keep the Context alive; once the Context is collected,
     * crashes on other threads are only logged.
     */
    private WeakReference<Context> contextRef;
 
    public CrashHandler(Thread.UncaughtExceptionHandler pDefaultHandler, Context context) 
    {
        defaultHandler = pDefaultHandler; 
        contextRef = new WeakReference<Context>(context);
    }
 
    @Override
    public void uncaughtException(Thread t, Throwable e) 
    {
    	LogUtil.warn(TAG, "uncaughtException thread=" + t.getId() + ", " + t.getName());
    	LogUtil.warnThrowable(TAG, "Uncaught exception in Circle application", e);
        // Only the thread named main reaches the default handler; other threads never do.
        if(t.getName().equals("main")) {
            defaultHandler.uncaughtException(t, e);
        }
        else {
        	if (contextRef == null || contextRef.get() == null) {
        		LogUtil.warn(TAG, "Attempted to handle crash with null context");
        	}
        	else {
            	LogUtil.debug(TAG, "uncaughtException DBKEY_CRASHOCCURRED=TRUE, setLastException=" + e);
	            // access private storage for local data		            	        
	        	String serializedData = CircleHomeApplication.serializeToBase64(e);
	        	CacheDatabase.storeValue(contextRef.get(), "crashOccurred", serializedData);
        	}
        }
    }
}
