package com.telleria.circlehome.model;

import android.content.Context;

import app.support.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * OffTimeInfo class.
 */
public class OffTimeInfo extends BedTimeInfo {

    /**
     * These constants share values with DeviceInfo's view types but belong to a separate
     * numbering.
     */
    protected static final int VIEWTYPE_OFFTIMECLONE = 0;
    protected static final int VIEWTYPE_OFFTIMECLONEHEADER = 1;
    protected static final int VIEWTYPE_OFFTIMECLONEFOOTER = 2;
    protected static final int VIEWTYPE_OFFTIMEENABLED = 3;
    protected static final int VIEWTYPE_OFFTIMEDISABLED = 4;

    private static final String offTimeClassName = OffTimeInfo.class.getCanonicalName();

    protected static final long serialVersionUID = offTimeClassName.hashCode();

    protected ArrayList<CircleProfile> mAffectedProfiles;

    protected Boolean mValueToRestore;

    /**
     * OffTimeInfo constructor.
     */
    protected OffTimeInfo() {
        super();
        mName = "OffTime";
        mType = "offtime";
        this.mId = -1;
        // Off times start with id -1 and the id string "N"; the inherited type is replaced with
        // "offtime".
        mIdStr = "N";
        mValueToRestore = null;
    }

    /**
     * Instantiates a new OffTimeInfo as a copy of another one.
     *
     * @param inObjToClone the in obj to clone
     */
    public OffTimeInfo(OffTimeInfo inObjToClone) {
        super(inObjToClone);
        String name = inObjToClone.getName();
        // A null name in the source falls back to "OffTime", so copies always carry a name.
        mName = (name != null) ? name : "OffTime";
        mType = "offtime";
        mId = inObjToClone.mId;
        mIdStr = inObjToClone.mIdStr;
        mValueToRestore = inObjToClone.mValueToRestore;
    }

    /**
     * Instantiates a new OffTimeInfo with the default time for an age level.
     *
     * @param context the context
     * @param profileName the age level used for the default time
     */
    public OffTimeInfo(Context context, String profileName) {
        this();
        setDefaultTimeForAgeLevel(context, profileName);
    }

    /**
     * Adds an affected profile to the list of affect profiles.
     *
     * @param inProfile The affected profile to add.
     */
    public void addAffectedProfile(CircleProfile inProfile) {
        if(mAffectedProfiles == null) {
            mAffectedProfiles = new ArrayList<CircleProfile>();
        }
        mAffectedProfiles.add(inProfile);
    }

    /**
     * Resets the list of affected profiles.
     */
    public void clearAffectedProfiles() {
        if(mAffectedProfiles == null) {
            mAffectedProfiles = new ArrayList<CircleProfile>();
        }
        mAffectedProfiles.clear();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        // Equality compares only hash codes built from name, days, bed time and awake time. Any
        // object with a colliding hash, even one of another type, compares equal.
        return obj.hashCode() == hashCode();
    }

    /**
     * getter for affected profiles
     * @return  affected profiles list
     */
    public ArrayList<CircleProfile> getAffectedProfiles() {
        return mAffectedProfiles;
    }

    /**
     * getDurationMinutes
     *
     * @return int duration in minutes
     */
    @Override
    public int getDurationMinutes() {
        // Clones are used so that clearing milliseconds does not change the stored calendars.
        Calendar inCal = (Calendar) getBedTimeCalendarObject().clone();
        Calendar outCal = (Calendar) getAwakeTimeCalendarObject().clone();
        inCal.set(Calendar.MILLISECOND, 0);
        outCal.set(Calendar.MILLISECOND, 0);
        long inTimeInMSLong = inCal.getTimeInMillis();
        long inMinutesLong = inTimeInMSLong / 60000;
        long outTimeInMSLong = outCal.getTimeInMillis();
        long outMinutesLong = outTimeInMSLong / 60000;
        // This is the plain difference with no wrap past midnight. For example, 21:00 to 07:00 on
        // the same calendar date gives -840, not 600.
        long durationMinsLong = outMinutesLong - inMinutesLong;
        int durationMinsInt = (int) durationMinsLong;
        Logger.logDebug(offTimeClassName,
                "offtime getDurationMinutes durationMinsLong"
                        + durationMinsLong + ", durationMinsInt:"
                        + durationMinsInt);
        return durationMinsInt;
    }

    /**
     * getter
     * @return value to restore
     */
    public Boolean getValueToRestore() { return mValueToRestore; }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        StringBuilder sb = new StringBuilder();
        // The hash is built from text such as name + "135" + bed string + awake string; changing
        // any of these after the object is placed in a hash collection leaves it in the wrong
        // bucket.
        String nameStr = mName != null ? mName : "";
        sb.append(nameStr);
        sb.append(getDaysString());
        sb.append(getBedTimeString());
        sb.append(getAwakeTimeString());
        String hashMe = sb.toString();
        int outVal = hashMe.hashCode();
        Logger.logDebug(offTimeClassName, "hashMe=" + hashMe + " hashCode=" + outVal);
        return outVal;
    }

    /**
     * printInfo
     *
     * @return String full info about the object
     */
    public String printInfo() {
        return super.toString();
    }

    /**
     * save
     *
     * Adds or updates this off time in the specified profile.
     *
     * @param profile profile to apply
     */
    public void save(CircleProfile profile) {
        Logger.logDebug(offTimeClassName,
                "save offtime name: " + getName()
                        + " saving offtime info restore enabled "
                        + mValueToRestore);
        profile.addOrUpdateOffTime(this);
    }

    /**
     * setter
     * @param inValue value to restore
     */
    public void setValueToRestore(Boolean inValue) { mValueToRestore = inValue; }

}
