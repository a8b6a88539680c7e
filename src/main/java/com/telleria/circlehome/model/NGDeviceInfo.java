package com.telleria.circlehome.model;

import app.support.Logger;

/**
 * NGDeviceInfo Class
 *
 * Device information extended with a model and a type id
 *
 */
public class NGDeviceInfo extends DeviceInfo {

    private static final String ngDeviceClassName = NGDeviceInfo.class.getCanonicalName();

    /**
     * A type id of -1 means it has not been set.
     */
    String mModel = null;
    int mTypeId = -1;

    /**
     * Gets the model.
     *
     * @return the model
     */
    public String getModel() {
        return mModel;
    }

    /**
     * Gets the type id.
     *
     * @return the type id
     */
    public int getTypeId() {
        return mTypeId;
    }

    /**
     * Sets the model.
     *
     * @param inModel the new model
     */
    public void setModel(String inModel) {
        mModel = inModel;
    }

    /**
     * Sets the type id.
     *
     * @param inTypeId the new type id
     */
    public void setTypeId(int inTypeId) {
        Logger.logDebug(ngDeviceClassName,"setTypeId " + inTypeId);
        mTypeId = inTypeId;
    }

}
