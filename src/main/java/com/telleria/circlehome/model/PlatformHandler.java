/*
 * Picks one of three lazily created, shared handler instances for a platform id and profile, based
 * on CircleUiUtils visibility checks and the profile's default-platforms toggle. Each getHandler
 * call also stores its platform id and profile in static fields, which every handler reads back
 * through getPlatformId and getProfile. Those getters therefore reflect the most recent lookup,
 * not the one that returned the handler. Subclasses supply handle, sync, onPlatformChanged and
 * getKey.
 */
package com.telleria.circlehome.model;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.ui.CircleUiUtils;

import java.util.Locale;

public abstract class PlatformHandler {
    private static final String TAG = "com.telleria.circlehome.model.a";

    private static String platformId;
    private static CircleProfile profile;
    
    private static DefaultPlatformHandler defaultHandler;
    private static CustomPlatformHandler customHandler;
    private static HiddenDefaultPlatformHandler hiddenDefaultHandler;
    
    /**
     * Returns the shared handler matching the platform's settings for the given profile,
     * or null if the platform is not actionable.
     */
    public static PlatformHandler getHandler(String platformId, CircleProfile profile) {
        // A non-numeric id keeps -2 after the logged NumberFormatException, and that value is what
        // the default-visibility check receives; the string id is still used for the other checks.
        int catId = -2;
        try {
            catId = Integer.parseInt(platformId);
        } catch (NumberFormatException e) {
            Logger.logDebugThrowable(TAG, "", e);
        }
        PlatformHandler.profile = profile;
        PlatformHandler.platformId = platformId;
        boolean sIsDefaultPlatform = CircleUiUtils.isCategoryVisibleByDefault(catId);
        // The profile must not be null, or this call throws NullPointerException.
        boolean defaultPlatformsEnabled = PlatformHandler.profile.getDefaultPlatformsEnabled();
        boolean sIsVisibleOnRequest = CircleUiUtils.isPlatformVisibleOnRequest(platformId);
        boolean sIsDefaultPlatformForOtherLevel = CircleUiUtils.isDefaultPlatformForProfile(platformId, PlatformHandler.profile);
        
        Logger.logDebug(TAG, String.format(Locale.ENGLISH, 
                "getHandler sIsDefaultPlatform=%b, mDefaultPlatformsToggle=%b, sIsVisibleOnRequest=%b, sIsDefaultPlatformForOtherLevel=%b, sProfile=" + PlatformHandler.profile, 
                sIsDefaultPlatform, defaultPlatformsEnabled, sIsVisibleOnRequest, sIsDefaultPlatformForOtherLevel));  
        
        // Default platforms only get a default handler while the profile's toggle is on
        if (defaultPlatformsEnabled) {
            // With the toggle on and the platform visible by default, the result of
            // isDefaultPlatformForProfile picks the plain default handler when false and the
            // hidden default handler when true.
            if (sIsDefaultPlatform && !sIsDefaultPlatformForOtherLevel) {
                if (null == defaultHandler) {
                    defaultHandler = new DefaultPlatformHandler();
                }
                Logger.logDebug(TAG, "getHandler DefaultOption");
                return defaultHandler;
            } 
            if (sIsDefaultPlatform && sIsDefaultPlatformForOtherLevel) {
                if (null == hiddenDefaultHandler) {
                    hiddenDefaultHandler = new HiddenDefaultPlatformHandler();
                }
                Logger.logDebug(TAG, "getHandler HiddenDefaultOption");
                return hiddenDefaultHandler;
            }
        }
        // Reached when the toggle is off or the platform is not visible by default.
        // Visible-on-request platforms get the custom handler, and all others get null.
        if (sIsVisibleOnRequest) {
            if (null == customHandler) {
                customHandler = new CustomPlatformHandler();
            }
            Logger.logDebug(TAG, "getHandler CustomOption");
            return customHandler;
        }
        Logger.logWarn(TAG, "Platform is not actionable");
        return null;
    }

    public abstract void handle(Context context, String objectType, RetryableCommand command);
    
    public abstract void sync(Context context, String objectType, RetryableCommand command);
    
    public abstract void onPlatformChanged(String platformId);
    
    public abstract String getKey();

    public String getPlatformId()
    {
        return platformId;
    }
    
    public CircleProfile getProfile()
    {
        return profile;
    }
    
    
}
