/*
 * Extends a category entry with a daily time limit, stored both as minutes and as a display label.
 * Both are taken from the parallel Constants.timeLimitMinutes and Constants.timeLimitLabels arrays
 * by picker index. A days string decides whether the limit is weekday-only. setTimeLimit and the
 * copy constructor set minutes and label together, which keeps them paired.
 */
package com.telleria.circlehome.model;

import app.support.Logger;

import com.telleria.circlehome.Constants;

public class TimeLimitInfo extends CategoryInfo {
    
    protected String mTimeLimitStr; // String representation for time limit
    protected int mTimeLimit; // Time limit in minutes
    protected String mTimeLimitDaysStr; // Time limit days 
    
    private static final String TAG = TimeLimitInfo.class.getCanonicalName();
    private static final long serialVersionUID = TimeLimitInfo.class.getCanonicalName().hashCode();
    
    /**
     * Starts with id -1; minutes stay 0 and the label stays null, so getTimeLimitStr returns "-".
     */
    public TimeLimitInfo() {
        super();
        mId = -1;
    }
    
    /**
     * Copies its own and inherited fields one by one; any CategoryInfo field not listed here keeps
     * the value set by super().
     */
    public TimeLimitInfo(TimeLimitInfo tli) {
        super();
        mId = tli.mId;
        mTimeLimitStr = tli.mTimeLimitStr;
        mTimeLimit = tli.mTimeLimit;
        mTimeLimitId = tli.mTimeLimitId; 
        mName = tli.mName;
        mViewType = tli.mViewType;
        mParentCategoryId = tli.mParentCategoryId;
        mTimeLimitDaysStr = tli.mTimeLimitDaysStr;
    }
    
    /**
     * The third argument is used as a picker index, not as minutes, and the days string defaults
     * to "weekdays".
     */
    public TimeLimitInfo(int categoryId, String name, int timeLimit) {
        super(categoryId,name);
        setTimeLimit(timeLimit);
        mTimeLimitDaysStr = "weekdays";
    }

    public String getTimeLimitDaysStr() {
        return mTimeLimitDaysStr;
    }

    public int getTimeLimitMinutesInt() {
        return mTimeLimit;
    }

    public String getTimeLimitMinutesStr() {
        return String.valueOf(mTimeLimit);
    }

    public int getTimeLimitNPIdx() {
        return Constants.indexOfTimeLimit(mTimeLimit);
    }

    public String getTimeLimitStr() {
        return getTimeLimitMinutesInt() == 0 ? "-" : mTimeLimitStr;
    }

    /**
     * Was the time limit set for a weekdays only?
     *
     * @return
     *         true if the days string is missing, blank or equal to "weekdays"
     */
    public boolean isWeekday() {
        boolean isWeekday = false;
        if (mTimeLimitDaysStr == null) {
            isWeekday = true;
        } else {
            // The trim applies only to the blank check: "Weekdays" counts as a weekday limit, but
            // " weekdays " with spaces gives false.
            isWeekday |= mTimeLimitDaysStr.trim().isEmpty();
            isWeekday |= "weekdays".equalsIgnoreCase(mTimeLimitDaysStr);
        }
        
        Logger.logDebug(TAG, this.toString() + " isWeekday? " + isWeekday);
        return isWeekday;
    }

    /**
     * Out-of-range indexes fall back to index 0 after a warning, so -3 and an index equal to the
     * array length both select the first entry.
     */
    public void setTimeLimit(int selectedTLIdx) {
        int idx = selectedTLIdx;
        if (idx < 0) {
            Logger.logWarn(TAG, "Tried setting invalid selectNPIdx=" + idx);
            idx = 0;
        }
        if (idx >= Constants.timeLimitMinutes.length) {
            Logger.logWarnThrowable(TAG, "invalid np index for time limit picker",
                    new Exception());
            idx = 0;
        }
        mTimeLimit = Constants.timeLimitMinutes[idx];
        mTimeLimitStr = Constants.timeLimitLabels[idx];
    }

    public void setTimeLimitDaysStr(String timeLimitDaysStr) {
        mTimeLimitDaysStr = timeLimitDaysStr;
    }

    @Override
    public String toString() {
        return "TimeLimitInfo: getName: " + getName() +
                " getTimeLimitStr: " + getTimeLimitStr() +
                " getId: " + getId() +
                " getParentCatId: " + getParentCatId() +
                " getTimeLimitId: " + getTimeLimitId() +
                " getTimeLimitDaysStr: " + getTimeLimitDaysStr();
    }

}
