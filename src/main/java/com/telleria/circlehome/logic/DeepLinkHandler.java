package com.telleria.circlehome.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;

/*
 * This singleton keeps the global information used to keep deep linking
 * behavior correct.
 */
public final class DeepLinkHandler  {
  private static final String TAG = "com.telleria.circlehome.logic.p";
  private static DeepLinkHandler instance;

  private boolean handleDeepLink = false;
  private Intent lastIntent = null;

  private DeepLinkHandler() {
  }

  /**
   * Lazy creation has no synchronization, so this should be called from one thread, such as the
   * main thread.
   */
  public static DeepLinkHandler getInstance() {
    if (instance == null) {
      instance = new DeepLinkHandler();
    }
    return instance;
  }
  
  public boolean getHandleDeepLink() {
    return handleDeepLink;
  }
  public Intent getLastIntent() {
    return lastIntent;
  }

  /**
   * Called by the activity created on a deep link.
   * In the basic UX the user is taken to the feature list activity.
   * 
   * @param activity the calling activity
   * @return true if the user was taken to the feature list activity
   */
  public boolean handleDeepLink(AppCompatActivity activity) {
    // The flag is set elsewhere with setHandleDeepLink; while it is false, deep links are ignored
    // here.
    if (!getHandleDeepLink()) {
      Logger.logDebug(TAG, "handle getHandleDeepLink set to false");
      return false;
    } else {
      boolean startFeatureList = false;
      
      // Only the basic UX goes to the feature list; in every other UX the flag stays set and false
      // is returned.
      if (CircleUiUtils.isBasicUx(activity)) {
          startFeatureList = true;
      }
      if (startFeatureList) {
        Logger.logDebug(TAG, "handle startFeatureList");
        CircleUiUtils.openFeatureListActivity(activity);

        // The flag is cleared after the feature list opens, so the same link is acted on only
        // once.
        setHandleDeepLink(false);
        AppEventProxy.logEvent(AppEventProxy.EventType.MAGIC_LINK_CREATE_ACTIVITY_NGPREMIUM);
        return true;
      }
      Logger.logDebug(TAG, "handle not startFeatureList");
      
      return false;        
    }
  }

  /**
   * Compares the given intent with the last intent.
   * 
   * @return true if there is no last intent or the given intent differs from it
   */
  public boolean checkForDeepLink(Intent i) {
    // Intents are compared by hashCode, which is identity-based unless overridden, so a different
    // Intent object with the same data still counts as different.
    boolean differentIntent = true;
    if (getLastIntent() != null) {
      int lastIntentHashCode = getLastIntent().hashCode();
      int thisIntentHashCode = i.hashCode();
      differentIntent = lastIntentHashCode != thisIntentHashCode;
      Logger.logDebug(TAG, "checkForDeepLink differentIntent="
          + differentIntent + ", lastIntentHashCode=" + lastIntentHashCode
          + ", thisIntentHashCode" + thisIntentHashCode);
    } else {
      Logger.logDebug(TAG, "checkForDeepLink lastIntent=null, differentIntent=true");
    }
    return differentIntent;
  }
  
  /**
   * sets the handleDeepLink flag only. This is so that the link will be
   * acted upon later, when needed.
   */
  public void setHandleDeepLink(boolean handleDeepLink) {
    Logger.logDebug(TAG, "setHandleDeepLink "+handleDeepLink);
    this.handleDeepLink = handleDeepLink;
  }

  /**
   * assigns the intent, so that later intents can be checked for differences.
   */
  public void setLastIntent(Intent lastIntent) {
    this.lastIntent = lastIntent;
  }

  /**
   * A link is recognized only when both scheme and host exactly match the configured deep link
   * resources.
   */
  public boolean validLinkExists(Intent intent, Context context) {
    Uri uri = intent.getData();
    if (uri != null) {
      String deepLinkScheme = context.getString(R.string.deeplink_scheme);
      String deepLinkHost = context.getString(R.string.deeplink_host_ng_premium);
      String scheme = uri.getScheme();
      String host = uri.getHost();
      Logger.logDebug(TAG, "validLinkExists uri "+uri+", "+scheme+", "+host);
      // A URI without a host or scheme returns null here, so equals is called on the configured values.
      if (deepLinkHost.equals(host) && deepLinkScheme.equals(scheme)) {
        Logger.logDebug(TAG, "validLinkExists uri recognized");
        return true;
      } else {
        Logger.logDebug(TAG, "validLinkExists uri not recognized");
        return false;
      }
    } else {
      //this is a legitimate case - there is a legitimate intent but 
      //it is not related to a deep link. So simply log it.
      Logger.logDebug(TAG, "validLinkExists uri null");
    }
    return false;

  }


  
  
  
  
  
} //end class
