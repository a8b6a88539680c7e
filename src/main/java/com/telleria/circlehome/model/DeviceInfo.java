package com.telleria.circlehome.model;

import android.content.Context;

import java.io.Serializable;

/**
 * DeviceInfo Class
 *
 * Class to contain information about a device
 *
 */
public class DeviceInfo implements Serializable {

    public static final int VIEWTYPE_DEVICE = 0;
    public static final int VIEWTYPE_EMPTY_DEVICE = 1;

    private static final long serialVersionUID = DeviceInfo.class.getCanonicalName().hashCode();
    private static final String deviceClassName = DeviceInfo.class.getCanonicalName();
    
    /**
     * One shared instance is handed out to all callers, and every change to it is also registered
     * with CacheMediator as the device to restore.
     */
    private static DeviceInfo editableInstance = null;
    
    String mUid = null;
    String mIp = null;
    String mHostname = null;
    String mDisplayName = null;
    String mManufacturer = null;
    String mMode = null;
    boolean mChecked = false;
    boolean mIsRemoved = false;
    int mViewType = VIEWTYPE_DEVICE;

    /**
     * getEditableInstance
     * 
     * Gets the editable instance for this object, creating it if needed, and
     * registers it as the device to restore.
     * 
     * @param context The context that is requesting the editable instance
     * 
     * @return The editable instance of this object
     */
    public static DeviceInfo getEditableInstance(Context context) {
        // The instance is created lazily but registered on every call, including calls that only
        // read it.
        if(editableInstance == null) {
            editableInstance = new DeviceInfo();
        }
        CacheMediator.getInstance().updateDeviceToRestore(editableInstance, context);
        return editableInstance;
    }

    /**
     * resetEditableInstance
     * 
     * <p>Resets the editable instance of this object to all default values and returns the new editable instance.</p>
     * 
     * @param context The context that is requesting the reset
     * 
     * @return The reset editable instance
     */
    public static DeviceInfo resetEditableInstance(Context context) {
        // Drops the current instance entirely; callers still holding the old reference keep
        // editing an object that is no longer registered.
        editableInstance = new DeviceInfo();
        CacheMediator.getInstance().updateDeviceToRestore(editableInstance, context);
        return editableInstance;
    }

    /**
     * Sets the editable instance of this object.
     *
     * @param inInstance the in instance
     * @param context Context
     */
    public static void setEditableInstance(DeviceInfo inInstance, Context context) {
        editableInstance = inInstance;
        CacheMediator.getInstance().updateDeviceToRestore(editableInstance, context);
    }

    /**
     * equals
     * 
     * Tests whether this object is equal to another object.
     * 
     * @param obj The object to test
     * 
     * @return true if this object is equal to the other object. false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if(!(obj instanceof DeviceInfo)) return false;
        DeviceInfo other = (DeviceInfo)obj;
        // Identity rests only on the uid, and a null uid is never equal to anything, including
        // another device with a null uid. Two distinct objects that both lack a uid are therefore
        // unequal even though hashCode gives both 0.
        if(getUid() == null || other.getUid() == null) return false;
        return getUid().equals(other.getUid());
    }

    /**
     * getChecked
     *
     * @return checked
     */
    public boolean getChecked() { return mChecked; }

    /**
     * Gets the display name.
     *
     * @return the display name
     */
    public String getDisplayName() {
        // Null values are shown as "Unknown", so the getter never returns null, but this also
        // hides the difference between unset and a real "Unknown".
        return mDisplayName == null ? "Unknown" : mDisplayName;
    }

    /**
     * Gets the hostname.
     *
     * @return the hostname
     */
    public String getHostname() {
        return mHostname;
    }

    /**
     * Gets the ip.
     *
     * @return the ip
     */
    public String getIp() {
        return mIp;
    }

    /**
     * Gets the manufacturer.
     *
     * @return the manufacturer
     */
    public String getManufacturer() {
        return mManufacturer == null ? "Unknown" : mManufacturer;
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public String getMode() {
        return mMode;
    }

    /**
     * Gets the UID.
     *
     * @return the UID
     */
    public String getUid() {
        return mUid;
    }

    /**
     * Gets view type.
     *
     * @return the view type
     */
    public int getViewType() {
        return mViewType;
    }

    /**
     * Has pause timer track cached device pause timer if cache exists
     *
     * @return has device pause timer
     */
    public boolean hasPauseTimer() {
        // Reads only the cached pause timer, so the answer can be false when no cache has been
        // filled yet.
        PauseInfo cachedPauseTimer = CacheMediator.getInstance().getCachedDevicePauseTimer(getUid());
        return cachedPauseTimer != null && cachedPauseTimer.isActive();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same uid that equals compares, so equal devices always share a hash code.
        return getUid() != null ? getUid().hashCode() : 0;
    }

    /**
     * isPaused
     *
     * @return boolean whether a device is paused
     */
    public boolean isPaused() {
        // Pause state comes from the mode string alone, compared case-insensitively; a null mode
        // counts as not paused.
        return "Pause".equalsIgnoreCase(mMode);
    }

    /**
     * Checks if is removed.
     *
     * @return true, if is removed
     */
    public boolean isRemoved() {
        return mIsRemoved;
    }

    /**
     * Sets the checked.
     *
     * @param inChecked the new checked
     */
    public void setChecked(boolean inChecked) {
        mChecked = inChecked;
    }

    /**
     * Sets the display name.
     *
     * @param inDisplayName the new display name
     */
    public void setDisplayName(String inDisplayName) {
        mDisplayName = inDisplayName;
    }

    /**
     * Sets the hostname.
     *
     * @param inHostname the new hostname
     */
    public void setHostname(String inHostname) {
        mHostname = inHostname;
    }

    /**
     * Sets the ip.
     *
     * @param inIp the new ip
     */
    public void setIp(String inIp) {
        mIp = inIp;
    }

    /**
     * Sets the manufacturer.
     *
     * @param inManufacturer the new manufacturer
     */
    public void setManufacturer(String inManufacturer) {
        mManufacturer = inManufacturer;
    }

    /**
     * Sets the mode.
     *
     * @param inMode the new mode
     */
    public void setMode(String inMode) {
        mMode = inMode;
    }

    /**
     * Sets the removed.
     *
     * @param isRemoved the new removed
     */
    public void setRemoved(boolean isRemoved) {
        mIsRemoved = isRemoved;
    }

    /**
     * Sets the uid.
     *
     * @param inUid the new uid
     */
    public void setUid(String inUid) {
        mUid = inUid;
    }

    /**
     * Sets the view type.
     *
     * @param inViewType the new view type
     */
    public void setViewType(int inViewType) {
        mViewType = inViewType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String result = "Device Name: " + getDisplayName()
                + ", Uid: " + getUid()
                + ", IP: " + getIp()
                + ", Mode: " + getMode()
                + ", Hostname: " + getHostname()
                + ", Manufacturer: " + getManufacturer();
        return result;
    }
}
