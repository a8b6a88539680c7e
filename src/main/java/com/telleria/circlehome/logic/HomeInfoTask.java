/*
 * Queries wifi information through HWClient on the background thread and returns the JSON
 * response, or null on failure. The callback records the result and sets the inherited completed
 * flag, and doInBackground waits on blockUntilCompletion before returning.
 */
package com.telleria.circlehome.logic;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.net.HWClient;
import callback.BillingCallback;
import tasks.BaseAsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class HomeInfoTask extends BaseAsyncTask<JSONObject> {
  private static final String TAG = HomeInfoTask.class.getCanonicalName();
  
  private WeakReference <Context> contextRef;
  private JSONObject result;
  
  public HomeInfoTask(Context ctx) {
    super();
    // Held weakly so the task does not keep the Context alive; get() yields null once it has been
    // collected, and that null is passed to queryWifi.
    contextRef = new WeakReference<Context>(ctx);
    result = null;
  }

  @Override
  protected JSONObject doInBackground(Void... params) {
    HWClient.queryWifi(contextRef.get(), new BillingCallback<JSONObject>(){

      @Override
      public void onFailure(Throwable e) {
        Logger.logDebugThrowable(TAG, "onFailure", e);
        result = null;
        completed = true;
      }

      @Override
      public void onSuccess(JSONObject resp) {
        Logger.logDebug(TAG,"onSuccess "+resp);
        result = resp;        
        completed = true;
      }
      
    });

    // Without this wait the method would return result before the callback had set it.
    blockUntilCompletion();
    return result;
  }
  @Override
  protected void onPostExecute(JSONObject result) {
    super.onPostExecute(result);
  }
}
