/*
 * Tries to learn the Circle device's IP address with CircleDiscoverer, making up to three
 * discovery attempts about a second apart. The first accepted host is kept in circleIp and stored
 * in CacheDatabase under "circleIpAddr". doInBackground returns true when circleIp is non-blank
 * after the attempts.
 */
package com.telleria.circlehome.logic;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.utils.Validation;
import tasks.BaseAsyncTask;

import java.lang.ref.WeakReference;

public class PingPongCircleTask extends BaseAsyncTask<Boolean>  {
  
  private static final String TAG = PingPongCircleTask.class.getCanonicalName();
  
  private WeakReference<Context> contextRef;
  private String circleIp;
  /**
   * Shared by the doInBackground loop and the onError retries, so both draw on the same budget of
   * three attempts.
   */
  private int attempts = 0;
  
  
  public PingPongCircleTask(Context ctx) {
    super();
    contextRef = new WeakReference<Context>(ctx);
    circleIp = null;
    succeeded = false;
  }
  
  private void sendPing() {
    // Post-increment: the old value is compared and then raised, so calls with 0, 1 and 2 run a
    // discovery and a fourth call stops at 3.
    if (attempts++ >= 3) {
      Logger.logDebug(TAG, "sendPing exhausted attempts");
      return;
    }
    Logger.logDebug(TAG, "sendPing attempt="+attempts);
    CircleDiscoverer.DiscoveryListener listener = new CircleDiscoverer.DiscoveryListener() {

      @Override
      public void onDeviceFound(String circleHost) {
        Logger.logDebug(TAG, "sendPing onSuccess circleHost="+circleHost);

        // keep a known circle ip unless it is the default address
        if (Validation.isNotBlank(circleIp) && !"10.123.234.1".equals(circleIp)) {
          Logger.logDebug(TAG,"Ignoring pong response, circle ip already known: "+circleIp+", not using "+circleHost);
          return;
        }
        circleIp = circleHost;
        Logger.logDebug(TAG, "Saving pong response. circle ip="+circleIp);
        // Each accepted host is persisted at once, using the Context if it has not been collected.
        CacheDatabase.storeValue(contextRef.get(), "circleIpAddr", circleIp);
      }

      @Override
      public void onError(Exception e) {
        Logger.logDebug(TAG, "sendPing onException attempts="+attempts);
        // try again
        sendPing();
      }}; 
    CircleDiscoverer discoverer = new CircleDiscoverer();
    discoverer.discover(listener);
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // After the third call the loop sleeps one more second and ends; a host that arrives later
    // still sets circleIp but is not reflected in the returned value.
    while (attempts < 3) {
      sendPing();
      try  {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        Logger.logDebug(TAG, "PingPongCircleTask interrupted");
      }
    }
    if (Validation.isNotBlank(circleIp)) {
      succeeded = true;
    }
    Logger.logDebug(TAG, "PingPongCircleTask mSuccess="+succeeded);
    return succeeded;
  }

  
  
}
