package com.telleria.circlehome.model;

import app.support.Logger;

import java.io.Serializable;

/**
 * DaysInfo Class
 *
 * Class to contain information about which days of the week apply.
 *
 */
public class DaysInfo implements Serializable {

    protected static final String TAG = DaysInfo.class.getCanonicalName();

    /**
     * The version id comes from the class name's String hash, so renaming or moving the class
     * changes it and makes previously serialized instances unreadable.
     */
    protected static final long serialVersionUID = TAG.hashCode();

    protected boolean[] mApplicableDays;
    
    public DaysInfo() {
        // Seven slots, one per day of the week, indexed 0 to 6; every other method assumes this
        // length.
        mApplicableDays = new boolean[7];
        for(int i = 0; i<mApplicableDays.length; i++) {
            mApplicableDays[i] = false;
        }
    }
    
    /**
     * Gets the number of days set as applicable
     * 
     * @return The number of days set as applicable
     */
    public int getApplicableDayCount() {
        // Counts true flags, so the result ranges from 0 to 7.
        int dayCount = 0;
        for(int i = 0; i<mApplicableDays.length; i++) {
            if(mApplicableDays[i]) {
                dayCount++;
            }
        }
        return dayCount;
    }
    
    /**
     * getApplicableDays
     * 
     * Populates the specified out param array with boolean values indicating which days are applicable.
     * 
     * @param outValues The out param array into which to place the returned values
     */
    public void getApplicableDays(boolean[] outValues) {
        Logger.logDebug(TAG, "getApplicableDays");
        if(outValues == null) {
            Logger.logWarn(TAG, "Tried to get applicable days with null out param");
            return;
        }
        // Arrays of any other length are ignored with a warning, and the out param is left
        // untouched.
        if(outValues.length != mApplicableDays.length) {
            Logger.logWarn(TAG, "Tried to get applicable days with out param without matching length");
            return;
        }
        for(int i = 0; i<mApplicableDays.length; i++) {
            outValues[i] = mApplicableDays[i];
        }
    }

    /**
     * getDaysString
     * 
     * Gets a string made of the indexes of the applicable days.
     * 
     * @return String of the indexes of the applicable days.
     */
    public String getDaysString() {
        String daysString = "";
        for(int i = 0; i<mApplicableDays.length; i++) {
            if(mApplicableDays[i]) {
                // Each applicable day adds one digit, so days 1, 3 and 5 give "135"; no days at
                // all gives an empty string.
                daysString += String.valueOf(i);
            }
        }
        return daysString;
    }

    /**
     * setApplicableDays
     * 
     * Sets the applicable days based on the input array of boolean flags.
     * 
     * @param inValues The values to use to populate the applicable days array
     */
    public void setApplicableDays(boolean[] inValues) {
        Logger.logDebug(TAG, "setApplicableDays");
        if(inValues == null) {
            Logger.logWarn(TAG, "Tried to set applicable days with null out param");
            return;
        }
        // A wrong-length input is ignored, so the previous days stay set instead of being partly
        // overwritten.
        if(inValues.length != mApplicableDays.length) {
            Logger.logWarn(TAG, "Tried to set applicable days with out param without matching length");
            return;
        }
        for(int i = 0; i<mApplicableDays.length; i++) {
            mApplicableDays[i] = inValues[i];
        }
    }

    /**
     * setApplicableDays
     * 
     * Sets the applicable days based on the input string which holds the
     * indexes of the days.
     * 
     * @param inDaysString The input string holding the indexes of the applicable days.
     */
    public void setApplicableDays(String inDaysString) {
        if(inDaysString == null) {
            return;
        }
        Logger.logDebug(TAG, String.format("setApplicableDays(%s)", inDaysString));
        // All days are cleared first, so the string fully replaces the selection; an empty string
        // leaves no days applicable.
        for(int i = 0; i<mApplicableDays.length; i++) {
            mApplicableDays[i] = false;
        }
        int inputLen = inDaysString.length();
        for(int i = 0; i<inputLen; i++) {
            int dayValue = -1;
            // The string is read one character at a time, so "12" means days 1 and 2, never day
            // twelve.
            String currentDayValue = inDaysString.substring(i,i+1);
            try {
                dayValue = Integer.parseInt(currentDayValue);
            } catch(NumberFormatException e) {
                Logger.logWarn(TAG, "Skipping invalid character in day string: " + currentDayValue);
            }
            if(dayValue != -1) {
                // Digits 7 to 9 are logged and skipped; a minus sign fails to parse as a single
                // character, so negatives never reach the array.
                if(dayValue > 6) {
                    Logger.logWarn(TAG, "Invalid day, greater than 6: " + dayValue);
                } else {
                    mApplicableDays[dayValue] = true;
                }
            }
        }
    }
}
