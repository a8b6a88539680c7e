package com.telleria.circlehome.model;

import java.io.Serializable;

/**
 * Model for off time rewards
 */
public class OffTimeRewardInfo implements Serializable {

    int mOffTimeId;
    int mStartExtension;
    int mEndExtension;
    String mDate;

    /**
     * Instantiates a new off time reward info.
     */
    public OffTimeRewardInfo() {
        mOffTimeId = -1;
        mStartExtension = 0;
        mEndExtension = 0;
        // The default date is the string "0", not null.
        mDate = "0";
    }

    /**
     * Gets date.
     * @return the date
     */
    public String getDate() {
        return mDate;
    }

    /**
     * Getter for end extension time period
     * @return end extension
     */
    public int getEndExtension() {
        return mEndExtension;
    }

    /**
     * Getter for off time model's ID
     * @return id
     */
    public int getOffTimeId() {
        return mOffTimeId;
    }

    /**
     * Getter for start extension time period
     * @return start extension
     */
    public int getStartExtension() {
        return mStartExtension;
    }

    /**
     * Instantiates a new off time reward info.
     * @param inOffTimeId the in off time id
     * @param inStartExtension the in start extension
     * @param outEndExtension the in end extension
     * @param inDate the in date
     */
    public OffTimeRewardInfo(int inOffTimeId, int inStartExtension, int outEndExtension, String inDate) {
        mOffTimeId = inOffTimeId;
        mStartExtension = inStartExtension;
        mEndExtension = outEndExtension;
        mDate = inDate;
    }

    /**
     * Instantiates a new off time reward info.
     * @param inOffTimeId the in off time id
     * @param inOffTimeExtension the in start extension
     * @param inDate the in date
     */
    public OffTimeRewardInfo(int inOffTimeId, int inOffTimeExtension, String inDate) {
        mOffTimeId = inOffTimeId;
        mStartExtension = inOffTimeExtension;
        mEndExtension = 0;
        mDate = inDate;
    }

    /**
     * Setter for date string
     * @param inDate date
     */
    public void setDate(String inDate) {
        mDate = inDate;
    }

    /**
     * Setter for end extension time period
     * @param extension end extension
     */
    public void setEndExtension(int extension) {
        mEndExtension = extension;
    }

    /**
     * Setter for off time model's ID
     * @param id id
     */
    public void setOffTimeId(int id) {
        mOffTimeId = id;
    }

    /**
     * Setter for start extension time period
     * @param extension start extension
     */
    public void setStartExtension(int extension) {
        mStartExtension = extension;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "offTimeId: " + mOffTimeId + ", " +
                "start extension: " + mStartExtension + ", " +
                "end extension: " + mEndExtension + ", " +
                "date: " + mDate;
    }

}
