/*
 * Holds a snapshot of a circle's overall status as plain strings, plus a list of active
 * notification ids and a map of available notification ids to names. Whether an overall pause
 * timer is running is not stored here but looked up in the shared CacheMediator cache on each
 * call. The string fields start null and every setter but the firmware one stores its argument as
 * given, including null. The two collections are created once in the constructor and never
 * replaced, so their getters hand out the live objects.
 */
package com.telleria.circlehome.model;

import app.support.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * OverallCircleStatus class.
 */
public class OverallCircleStatus implements Serializable {

    /**
     * Derived from the hash of the canonical class name, so renaming or moving the class changes
     * it and earlier serialized instances can no longer be read.
     */
    private static final long serialVersionUID = OverallCircleStatus.class.getCanonicalName().hashCode();

    private static final String overallCircleStatusClassName = OverallCircleStatus.class.getCanonicalName();

    private String mFWVersion;
    private String mCircleName;
    private String mMode;
    private String mEnabled;
    private String mDebugEnabled;
    private String mTimezone;
    private String mEthernetStatus;
    private String mPairedSSID;
    /**
     * Ordered active notification ids; addActiveNotificationId keeps it free of duplicates.
     */
    private ArrayList<String> mActiveNotifications;
    /**
     * Available notification id to name; adding an id again replaces its name.
     */
    private HashMap<String, String> mAvailableNotifications;

    /**
     * Instantiates a new overall circle status.
     */
    public OverallCircleStatus() {
        mFWVersion = null;
        mCircleName = null;
        mMode = null;
        mEnabled = null;
        mDebugEnabled = null;
        mTimezone = null;
        mEthernetStatus = null;
        mPairedSSID = null;
        mActiveNotifications = new ArrayList<String>();
        mAvailableNotifications = new HashMap<String, String>();
    }

    /**
     * addActiveNotificationId
     *
     * @param inUid String
     */
    public void addActiveNotificationId(String inUid) {
        // A linear search drops repeats, so adding "a", "b", "a" leaves ["a", "b"]; a null id can
        // also be stored once.
        if(!mActiveNotifications.contains(inUid)) {
            mActiveNotifications.add(inUid);
        }
    }

    /**
     * addAvailableNotificationId
     *
     * @param inUid String
     * @param inName String
     */
    public void addAvailableNotificationId(String inUid, String inName) {
        // HashMap accepts a null id or name; unlike the active list, no check is made before
        // storing.
        mAvailableNotifications.put(inUid, inName);
    }

    /**
     * clearActiveNotificationIds
     */
    public void clearActiveNotificationIds() {
        mActiveNotifications.clear();
    }

    /**
     * clearAvailableNotificationIds
     */
    public void clearAvailableNotificationIds() {
        mAvailableNotifications.clear();
    }

    /**
     * getActiveNotifications
     * @return  active notifications
     */
    public ArrayList<String> getActiveNotifications() {
        // Returns the live list rather than a copy, so a caller's changes alter this object's
        // state.
        return mActiveNotifications;
    }

    /**
     * getAvailableNotifications
     *
     * @return  available notifications
     */
    public HashMap<String, String> getAvailableNotifications() {
        // Also the live map, not a copy.
        return mAvailableNotifications;
    }

    /**
     * getCircleName
     *
     * @return String
     */
    public String getCircleName() {
        return mCircleName;
    }

    /**
     * getDebugEnabled
     *
     * @return String
     */
    public String getDebugEnabled() {
        // Null becomes "" and is kept, so this getter never returns null; setDebugEnabled(null)
        // can still make the field null again.
        if(mDebugEnabled == null) {
            mDebugEnabled = "";
        }
        return mDebugEnabled;
    }

    /**
     * getEnabled
     *
     * @return String
     */
    public String getEnabled() {
        return mEnabled;
    }

    /**
     * getEthernetStatus
     *
     * @return String
     */
    public String getEthernetStatus() {
        return mEthernetStatus;
    }

    /**
     * getFWVersion
     *
     * @return String
     */
    public String getFWVersion() {
        return mFWVersion;
    }

    /**
     * getMode
     *
     * @return String
     */
    public String getMode() {
        return mMode;
    }

    /**
     * getPairedSSID
     *
     * @return String
     */
    public String getPairedSSID() {
        return mPairedSSID;
    }

    /**
     * getTimezone
     * @return String
     */
    public String getTimezone() {
        return mTimezone;
    }

    /**
     * Has pause timer track cached overall pause timer if cache exists
     *
     * @return has overall pause timer
     */
    public boolean hasPauseTimer() {
        // Reads the shared cache, so the answer can change between calls even if this object is
        // untouched.
        PauseInfo cachedOverallPauseTimer =
          CacheMediator.getInstance().getCachedOverallPauseTimer();
        return (cachedOverallPauseTimer != null &&
          cachedOverallPauseTimer.isActive());
    }

    /**
     * setCircleName
     *
     * @param inCircleName String
     */
    public void setCircleName(String inCircleName) {
        mCircleName = inCircleName;
    }

    /**
     * setDebugEnabled
     *
     * @param inDebugEnabled String
     */
    public void setDebugEnabled(String inDebugEnabled) {
        mDebugEnabled = inDebugEnabled;
    }

    /**
     * setEnabled
     *
     * @param inEnabled String
     */
    public void setEnabled(String inEnabled) {
        mEnabled = inEnabled;
    }

    /**
     * setEthernetStatus
     *
     * @param inEthernetStatus String
     */
    public void setEthernetStatus(String inEthernetStatus) {
        mEthernetStatus = inEthernetStatus;
    }

    /**
     * setFWVersion
     *
     * @param inVersion String
     */
    public void setFWVersion(String inVersion) {
        // Null or all-whitespace input is logged and ignored, leaving the earlier version in
        // place.
        if(inVersion != null && !inVersion.trim().isEmpty()) {
            // Trimmed and lowercased before storing, so "  V2.1 " is kept as "v2.1".
            inVersion = inVersion.trim().toLowerCase();
            // The literal text "null" in any case, such as "NULL", is rejected and the earlier
            // version kept.
            if(inVersion.equalsIgnoreCase("null")) {
                Logger.logDebug(overallCircleStatusClassName, "setFWVersion tried to set invalid version=\"null\"");
            } else {
                mFWVersion = inVersion;
            }
        } else {
            Logger.logDebug(overallCircleStatusClassName, "setFWVersion tried to set invalid version");
        }
    }

    /**
     * setMode
     *
     * @param inMode String
     */
    public void setMode(String inMode) {
        mMode = inMode;
    }

    /**
     * setPairedSSID
     *
     * @param inPairedSSID String
     */
    public void setPairedSSID(String inPairedSSID) {
        mPairedSSID = inPairedSSID;
    }

    /**
     * setTimezone
     *
     * @param inTimezone String
     */
    public void setTimezone(String inTimezone) {
        mTimezone = inTimezone;
    }
}
