package com.telleria.circlehome.model;

import app.support.Logger;

import com.telleria.circlehome.utils.Validation;

/**
 * FilterSetting Class
 *
 * Base class for filtering on platforms and categories
 * 
 */
public class FilterSetting extends CategoryInfo {

    private static final String filterSettingClassName = FilterSetting.class.getCanonicalName();
    
    protected String[] mDefaultOffFor;
    protected String mTimeLimits;
    protected String mDescription;
    protected boolean mEnabled;
    protected String mState;
    protected String[] mVisibleFor;
    
    /**
     * Constructor
     */
    public FilterSetting() {
        // The default object has no id, starts enabled and is "On". The argument constructor also
        // starts "On", but leaves mEnabled false.
        mId = -1;
        mEnabled = true;
        mState = "On";
    }

    /**
     * FilterSetting
     * 
     * @param inId The Id for this category
     * @param inName The Name for this category
     * @param inVisibleFor String[] indicating which profile types this category is visible for
     * @param inDefaultOffFor String[] indicating which profile types this category is set off by default for
     * @param inTimeLimits The time limits for this filter setting
     * @param inDescription The description for this filter setting
     */
    public FilterSetting(int inId, String inName, String[] inVisibleFor, String[] inDefaultOffFor, String inTimeLimits, String inDescription) {
        super(inId, inName);
        mVisibleFor = inVisibleFor;
        mDefaultOffFor = inDefaultOffFor;
        mTimeLimits = inTimeLimits;
        mDescription = inDescription;
        mState = "On";
    }
    
    /**
     * Tests if the specified value is listed in the array of values.
     * 
     * @param inCompareArray String[] of comparison values
     * @param inCompare The compare value to look for in the comparison array.
     * @return true If the compare value is found in the comparison array. false otherwise.
     */
    private boolean containsIgnoreCase(String[] inCompareArray, String inCompare) {
        if(inCompareArray == null) {
            return false;
        }
        // inCompare must be non-null, and so must each array entry; both sides are trimmed, so "
        // Kid " matches "kid".
        inCompare = inCompare.trim();
        for(String currentVal : inCompareArray) {
            if(currentVal.trim().equalsIgnoreCase(inCompare)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the mDefaultOffFor
     */
    public String[] getDefaultOffFor() {
        return mDefaultOffFor;
    }
    
    /**
     * @return the mDescription
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the mEnabled
     */
    public boolean getEnabled() {
        return mEnabled;
    }
    
    /**
     * @return the mState
     */
    public String getState() {
        return mState;
    }
    
    /**
     * @return the mTimeLimits
     */
    public String getTimeLimits() {
        return mTimeLimits;
    }
    
    /**
     * @return the mVisibleFor
     */
    public String[] getVisibleFor() {
        return mVisibleFor;
    }
    
    /**
     * isActionableForAgeLevel
     * 
     * Test whether the filter is actionable for the specified age level. Note that this really
     * doesn't have anything to do with the filter setting having a State of "On".
     * 
     * @param inAgeLevel The age level for the filter.
     * @return true if the filter is actionable for the specified filter level. false otherwise.
     */
    public boolean isActionableForAgeLevel(String inAgeLevel) {
        // The checks run in a fixed order: empty, then "None", then OnRequest. An OnRequest filter
        // is therefore actionable for any real age level without consulting AgeLevel.
        if(! Validation.isNotBlank(inAgeLevel)) {
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel ageLevel null/empty");
            return false;
        }
        if(inAgeLevel.equalsIgnoreCase("None")) {
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel none age level retval=false");
            return false;
        }
        if(isVisibleOnRequest()) {
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel isVisibleOnRequest retval=true");
            return true;
        }
        String[] visibleFor = getVisibleFor();
        if(visibleFor == null) {
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel visibleFor[] null retval=false");
            return false;
        }
        // A level of -1 means AgeLevel did not recognize the string; such levels are never
        // actionable.
        AgeLevel ageLevelObject = new AgeLevel(inAgeLevel);
        int ageLevelInt = ageLevelObject.getLevel();
        if(ageLevelInt == -1) {
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel age level unknown retval=false");
            return false;
        }
        Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel ageLevelInt=" + ageLevelInt);
        for(int i = 0; i<visibleFor.length; i++) {
            AgeLevel compAgeLevelObject = new AgeLevel(visibleFor[i]);
            int compLevelInt = compAgeLevelObject.getLevel();
            Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel compLevelInt=" + compLevelInt);
            // Actionable once the requested level is at or above any recognized visible-for level.
            // Unrecognized entries, such as "OnRequest", are skipped.
            if(compLevelInt != -1 && ageLevelInt >= compLevelInt) {
                Logger.logDebug(filterSettingClassName, "isActionableForAgeLevel TRUE ageLevelInt=" + ageLevelInt + ", compLevelInt=" + compLevelInt);
                return true;
            }
        }
        return false;
    }
    
    /**
     * isDefaultOffForFilterLevel
     * 
     * Tests whether the filter should be default off for the specified filter level.
     * 
     * @param inAgeLevel The filter level
     * @return true If the category should be default off for the specified filter level. false otherwise.
     */
    public boolean isDefaultOffForFilterLevel(String inAgeLevel) {
        if(mDefaultOffFor == null) {
            return false;
        }
        return containsIgnoreCase(mDefaultOffFor, inAgeLevel);
    }

    /**
     * @return the isOff
     */
    public boolean isOff() {
        return mState.equalsIgnoreCase("Off");
    }
    
    /**
     * @return the mOn
     */
    public boolean isOn() {
        return mState.equalsIgnoreCase("On");
    }
    
    /**
     * @return the isUnmanaged
     */
    public boolean isUnmanaged() {
        return mState.equalsIgnoreCase("Unmanaged");
    }
    
    /**
     * isVisibleByDefault
     * 
     * Returns true if the filter is visible for any of the standard age levels
     * (Pre-K, Kid, Teen, Adult) and false otherwise.
     * 
     * @return If this category is visible by default
     */
    public boolean isVisibleByDefault() {
        if(mVisibleFor == null) {
            return false;
        }
        
        for(int i = 0; i<mVisibleFor.length; i++) {
            String current = mVisibleFor[i];
            // Only these four names count; "OnRequest" and other entries do not make a filter
            // visible by default. A null entry in the array would throw here.
            if(current.equalsIgnoreCase("Pre-K")
                    || current.equalsIgnoreCase("Kid")
                    || current.equalsIgnoreCase("Teen")
                    || current.equalsIgnoreCase("Adult")) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Tests whether the filter should be visible for the specified filter level.
     * 
     * @param inAgeLevel The filter level
     * @return true If the category should be visible for the specified filter level. false otherwise.
     */
    public boolean isVisibleForFilterLevel(String inAgeLevel) {
        boolean isVisible = false;
        if(mVisibleFor == null) {
            isVisible = false;
        } else {
            isVisible = containsIgnoreCase(mVisibleFor, inAgeLevel);
        }
        Logger.logDebug(filterSettingClassName, String.format("Category %d %s visible=%b for filter level %s", getId(), getName(), isVisible, inAgeLevel));
        return isVisible;
    }

    /**
     * Tests whether the filter is visible on request.
     * 
     * @return true If the category is visible on request. false otherwise.
     */
    public boolean isVisibleOnRequest() {
        if(mVisibleFor == null) {
            return false;
        }
        int size = mVisibleFor.length;
        for(int i = 0; i<size; i++) {
            // An exact case-insensitive match with no trimming, unlike containsIgnoreCase.
            if(mVisibleFor[i].equalsIgnoreCase("OnRequest")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * printConstructorCall
     * 
     * Logs a constructor call built from this object's id, name, time limits and description.
     * The parameters are not used.
     */
    public void printConstructorCall(int inId, String inName, String[] inVisibleFor, String[]  inDefaultOffFor, String inTimeLimits, String inDescription) {
        Logger.logDebug(filterSettingClassName, "visibleFor = new String[] {");
        Logger.logDebug(filterSettingClassName, String.format("new FilterSetting(%d, %s, visibleFor, defaultOffFor, %s, %s)", mId, mName, mTimeLimits, mDescription));
    }
    
    /**
     * @param inDefaultOffFor the mDefaultOffFor to set
     */
    public void setDefaultOffFor(String[] inDefaultOffFor) {
        mDefaultOffFor = inDefaultOffFor;
    }
    
    /**
     * @param inDescription the mDescription to set
     */
    public void setDescription(String inDescription) {
        mDescription = inDescription;
    }

    /**
     * @param inEnabled the mEnabled to set
     */
    public void setEnabled(boolean inEnabled) {
        mEnabled = inEnabled;
    }
    
    /**
     * @param inState the mState to set
     */
    public void setState(String inState) {
        mState = inState;
    }
    
    /**
     * @param inTimeLimits the mTimeLimits to set
     */
    public void setTimeLimits(String inTimeLimits) {
        mTimeLimits = inTimeLimits;
    }
    
    /**
     * @param inVisibleFor the mVisibleFor to set
     */
    public void setVisibleFor(String[] inVisibleFor) {
        mVisibleFor = inVisibleFor;
    }
}
