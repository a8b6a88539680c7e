/*
 * Holds one recurring nightly window: a bed time and an awake time of which only the hour and
 * minute are used, seven day flags indexed 0 for Sunday through 6 for Saturday, an enabled flag, a
 * name, a type and two ids. Times come from age-level defaults, "HH:mm" strings or Date objects,
 * and days come from a digit string such as "N015" or from boolean arrays copied in and out.
 * Duration and overlap with another instance are worked out in minutes since midnight, and an
 * awake time earlier than the bed time is read as the next morning.
 */
package com.telleria.circlehome.model;

import android.content.Context;
import android.content.res.Resources;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BedTimeInfo implements Serializable {
    protected static final String TAG = BedTimeInfo.class.getCanonicalName();
    /**
     * The hash of the canonical class name, so moving or renaming the class changes this value,
     * and instances serialized before the change can no longer be read back.
     */
    protected static final long serialVersionUID = TAG.hashCode();

    protected Date mBedTime;
    protected Date mAwakeTime;
    /**
     * Always seven entries; the array-based day setter and getter reject arrays of any other
     * length.
     */
    protected boolean[] mApplicableDays;
    protected String mName = "BedTime";
    protected String mType = "bedtime_weekday";
    protected boolean mEnabled = false;
    protected int mId;
    protected String mIdStr;

    /**
     * Starts with both times at the current moment, all seven days applicable, disabled, id -1 and
     * id string "N"; the public constructors run this first and then overwrite the times or every
     * field.
     */
    protected BedTimeInfo() {
        mBedTime = new Date();
        mAwakeTime = new Date();
        mApplicableDays = new boolean[7];
        for (int i = 0; i < mApplicableDays.length; ++i) {
            mApplicableDays[i] = true;
        }
        mId = -1;
        mIdStr = "N";
    }

    public BedTimeInfo(Context appContext, String ageLevel) {
        this();
        setDefaultTimeForAgeLevel(appContext, ageLevel);
    }

    public BedTimeInfo(BedTimeInfo copyMe) {
        this();
        Logger.logDebug(TAG, "public BedTimeInfo(BedTimeInfo copyMe) + " + super.toString());
        copy(copyMe);
    }

    /**
     * Puts the parsed hour and minute onto today's date, keeping the current seconds and
     * milliseconds, so "21:30" gives today at 21:30. A string with no colon throws
     * ArrayIndexOutOfBoundsException and non-digit parts throw NumberFormatException; out-of-range
     * values roll over under the default lenient calendar, so "24:00" becomes 00:00 the next day.
     */
    protected Date getDateFromTimeStr(String timeStr) {
        String[] timeStrParts = timeStr.split(":");
        int hour = Integer.parseInt(timeStrParts[0]);
        int minute = Integer.parseInt(timeStrParts[1]);
        Calendar c = new GregorianCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    /**
     * Copies all fields of the given info into this one.
     *
     * @param info the info to copy from; ignored if null
     */
    public void copy(BedTimeInfo info) {
        // A null source leaves this object unchanged.
        if (info == null) return;
        // getName and getType turn null into "", so a null name or type is copied as an empty
        // string.
        mName = info.getName();
        mType = info.getType();
        mEnabled = info.isEnabled();
        // New Date objects are made so that in-place changes to this copy's times, as
        // setDefaultTimeForAgeLevel makes, do not reach the source.
        mBedTime = new Date(info.getBedTime().getTime());
        mAwakeTime = new Date(info.getAwakeTime().getTime());
        if (mApplicableDays == null) mApplicableDays = new boolean[7];
        // Copies the source's flags into this object's own array instead of sharing the source's
        // array.
        info.getApplicableDays(mApplicableDays);
        mIdStr = info.mIdStr;
        mId = info.mId;
    }

    /**
     * Changes only the hour and minute of the existing Date objects in place, so their date and
     * seconds stay as they were. The age level is matched, ignoring case, against resource
     * strings; for example, the kid level gives 19:00 to 08:00.
     */
    public void setDefaultTimeForAgeLevel(Context context, String ageLevel) {
        // just in case things go wrong set a default
        mBedTime.setHours(22);
        mBedTime.setMinutes(0);
        mAwakeTime.setHours(5);
        mAwakeTime.setMinutes(0);
        // Returns before any resource lookup, so the 22:00 to 05:00 fallback set above remains.
        if (context == null) {Logger.logWarn(TAG, "Tried setting default bed time info with null context"); return;}
        Resources res = context.getResources();
        String prek = res.getString(R.string.filterprek_notranslate);
        String kid = res.getString(R.string.filterkid_notranslate);
        String teen = res.getString(R.string.filterteen_notranslate);
        String adult = res.getString(R.string.filteradult_notranslate);
        String none = res.getString(R.string.filternone_notranslate);
        if (prek.equalsIgnoreCase(ageLevel)) {
            mBedTime.setHours(18);
            mBedTime.setMinutes(30);

            mAwakeTime.setHours(8);
            mAwakeTime.setMinutes(0);
        } else if (kid.equalsIgnoreCase(ageLevel)) {
            mBedTime.setHours(19);
            mBedTime.setMinutes(0);

            mAwakeTime.setHours(8);
            mAwakeTime.setMinutes(0);
        } else if (teen.equalsIgnoreCase(ageLevel)) {
            mBedTime.setHours(21);
            mBedTime.setMinutes(0);

            mAwakeTime.setHours(8);
            mAwakeTime.setMinutes(0);
        } else if (adult.equalsIgnoreCase(ageLevel)) {
            mBedTime.setHours(22);
            mBedTime.setMinutes(0);

            mAwakeTime.setHours(7);
            mAwakeTime.setMinutes(0);
        } else if (none.equalsIgnoreCase(ageLevel)) {
            mBedTime.setHours(22);
            mBedTime.setMinutes(0);

            mAwakeTime.setHours(5);
            mAwakeTime.setMinutes(0);
        } else {
            // An unknown or null level keeps the 22:00 to 05:00 fallback.
            Logger.logWarn(TAG, "Cannot get default bed time for invalid age level: " + ageLevel);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public void setAwakeTime(String awakeTimeStr) {
        if (awakeTimeStr == null) {
            Logger.logWarn(TAG, "Tried to set awake time from null time string");
            return;
        }
        // Replaces the Date instead of changing it, so a Date handed out earlier by getAwakeTime
        // keeps the old time.
        this.mAwakeTime = getDateFromTimeStr(awakeTimeStr);
    }

    public void setAwakeTime(Date awakeTime) {
        // Stores the caller's Date itself, so a later in-place change such as
        // setDefaultTimeForAgeLevel also changes the caller's object.
        this.mAwakeTime = awakeTime;
    }

    public void setBedTime(String bedTimeStr) {
        if (bedTimeStr == null) {
            Logger.logWarn(TAG, "Tried to set bed time from null time string");
            return;
        }
        this.mBedTime = getDateFromTimeStr(bedTimeStr);
    }

    public void setBedTime(Date bedTime) {
        // Shares the caller's Date in the same way as setAwakeTime(Date).
        this.mBedTime = bedTime;
    }

    public Date getAwakeTime() {
        return this.mAwakeTime;
    }

    public Calendar getAwakeTimeCalendarObject() {
        Calendar obj = Calendar.getInstance();
        obj.setTime(mAwakeTime);
        return obj;
    }

    public String getAwakeTimeString() {
        // Uses the 24-hour form.
        return getAwakeTimeString(true);
    }

    public String getAwakeTimeString(boolean is24Hr) {
        Calendar obj = Calendar.getInstance();
        obj.setTime(mAwakeTime);
        // In 12-hour mode HOUR runs 0 to 11 and 0 is shown as 12, with no AM or PM marker, so
        // 00:15 gives "12:15" and 13:05 gives "01:05". Locale.US keeps the digits ASCII.
        int hour = (is24Hr ? obj.get(Calendar.HOUR_OF_DAY) : obj.get(Calendar.HOUR));
        hour = (!is24Hr && hour == 0 ? 12 : hour);
        int minutes = obj.get(Calendar.MINUTE);
        return String.format(Locale.US, "%02d:%02d", hour, minutes);
    }

    public Date getBedTime() {
        return this.mBedTime;
    }

    public Calendar getBedTimeCalendarObject() {
        Calendar obj = Calendar.getInstance();
        obj.setTime(mBedTime);
        return obj;
    }

    public String getBedTimeSecondaryString(Context appContext) {
        Calendar obj = Calendar.getInstance();
        obj.setTime(mBedTime);
        String result = CircleUiUtils.formatTimeStamp(obj, appContext);
        Logger.logDebug(TAG, "getBedTimeSecondaryString=" + result);
        return result;
    }

    public String getBedTimeString() {
        return getBedTimeString(true);
    }

    public String getBedTimeString(boolean is24Hr) {
        Calendar obj = Calendar.getInstance();
        obj.setTime(mBedTime);
        // Converts the hour in the same way as getAwakeTimeString, for example 12-hour 22:00 gives
        // "10:00".
        int hour = (is24Hr ? obj.get(Calendar.HOUR_OF_DAY) : obj.get(Calendar.HOUR));
        hour = (!is24Hr && hour == 0 ? 12 : hour);
        int minutes = obj.get(Calendar.MINUTE);
        return String.format(Locale.US, "%02d:%02d", hour, minutes);
    }

    /**
     * Return a string of the applicable day indices, prefixed
     * with "N" when this bedtime is disabled.
     */
    public String getDaysString() {
        // Example: a disabled bedtime for Sunday, Monday and Friday gives "N015", and an enabled
        // one with no days gives "".
        String result = (isEnabled() ? "" : "N");
        for (int i = 0; i < mApplicableDays.length; ++i) {
            if (mApplicableDays[i]) result += i;
        }
        return result;
    }

    /**
     * Set applicable days from a string representation that only
     * contains the integer indices of applicable days SEE ALSO:
     * {@link BedTimeInfo#getDaysString()}
     *
     * @param daysStr
     */
    public void setApplicableDays(String daysStr) {
        if (daysStr == null) return;
        Logger.logDebug(TAG, String.format("setApplicableDays(%s)", daysStr));
        // Any 'n' or 'N' anywhere in the string disables the bedtime and its absence enables it,
        // so this call also sets the enabled state.
        setEnabled(!daysStr.contains("n") && !daysStr.contains("N"));
        // All days are cleared first, so the string gives the full set of days and does not add to
        // the old one.
        for (int i = 0; i < mApplicableDays.length; ++i) {
            mApplicableDays[i] = false;
        }
        for (int i = 0, len = daysStr.length(); i < len; ) {
            // Reads one character at a time; the ++i inside substring is the only thing that
            // advances the loop. For "N015" the N is logged and skipped and days 0, 1 and 5 are
            // set; a digit from 7 to 9 is rejected below.
            String dayToken = daysStr.substring(i, ++i);
            int day = -1;
            try {
                day = Integer.parseInt(dayToken);
            } catch (NumberFormatException e) {
                Logger.logWarn(TAG, "Skipping invalid character in day string: " + dayToken);
            }
            if (day == -1) continue;
            if (day > 6) {
                Logger.logWarn(TAG, "Invalid day, greater than 6: " + day);
                continue;
            }
            mApplicableDays[day] = true;
        }
    }

    /**
     * Copies the values; a null or wrong-length array is logged and leaves the days unchanged.
     */
    public void setApplicableDays(boolean[] days) {
        Logger.logDebug(TAG, "setApplicableDays");
        if (days == null) {
            Logger.logWarn(TAG, "Tried to set applicable days with null out param"); return;
        }
        if (days.length != mApplicableDays.length) {
            Logger.logWarn(TAG, "Tried to set applicable days with out param without matching length"); return;
        }
        for (int i = 0; i < mApplicableDays.length; ++i) {
            mApplicableDays[i] = days[i];
        }
    }

    /**
     * Fills the caller's array; when it is null or not seven long, only a warning is logged and
     * the array is left as it was.
     */
    public void getApplicableDays(boolean[] outApplicableDays) {
        Logger.logDebug(TAG, "getApplicableDays");
        if (outApplicableDays == null) {
            Logger.logWarn(TAG, "Tried to get applicable days with null out param"); return;
        }
        if (outApplicableDays.length != mApplicableDays.length) {
            Logger.logWarn(TAG, "Tried to get applicable days with out param without matching length"); return;
        }
        for (int i = 0; i < mApplicableDays.length; ++i) {
            outApplicableDays[i] = mApplicableDays[i];
        }
    }

    /**
     * Returns the number of applicable days where a day is 0-6 starting
     * from Sunday to Saturday
     */
    public int getApplicableDayCount() {
        int count = 0;
        for (int i = 0; i < mApplicableDays.length; ++i) {
            if (mApplicableDays[i]) ++count;
        }
        return count;
    }

    public static int getCurrentDayOfWeekIdx() {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives the same 0 to 6
        // index as the day flags.
        return (c.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * Assuming this is a daily bedtime, then this function
     * checks if it occurs today.
     */
    public boolean occursToday() {
        int today = getCurrentDayOfWeekIdx();
        boolean[] daysArrToPopulate = new boolean[7];
        // Works on a filled copy and indexes it with today's index.
        getApplicableDays(daysArrToPopulate);
        StringBuilder logStr = new StringBuilder();
        logStr.append("occursToday today: " + today + ", ");
        logStr.append("daysArrToPopulate: ");
        for (int i = 0; i < 7; ++i) {
            if (mApplicableDays[i]) logStr.append(i);
        }
        Logger.logDebug(TAG, logStr.toString());
        return daysArrToPopulate[today];
    }

    /**
     * Get the duration of this bed time
     *
     * @return duration of bedtime in minutes
     */
    public int getDurationMinutes() {
        // work on a copy so the stored awake time is not modified
        Calendar awakeTime = Calendar.getInstance();
        awakeTime.setTime(this.getAwakeTime());
        Calendar bedTime = getBedTimeCalendarObject();
        // Adding a day to the awake minute, then taking the result mod 24 hours, handles windows
        // that cross midnight. Example: bed 21:00, awake 08:00 gives 11 hours, 660 minutes. Only
        // the hour and minute of each date are used; a zero-length window gives 0.
        int bt = bedTime.get(Calendar.HOUR_OF_DAY) * 60 + bedTime.get(Calendar.MINUTE);
        int at = awakeTime.get(Calendar.HOUR_OF_DAY) * 60 + awakeTime.get(Calendar.MINUTE);
        long duration = (at + 24 * 60 - bt) % (24 * 60);
        Logger.logDebug(TAG, "getDurationMinutes: at: " + awakeTime.toString() + ", bt: " + bedTime.toString() + ", durationMins: " + duration);
        return (int) duration;
    }

    public String getName() {
        // Never returns null; a null name comes back as "".
        return (mName != null ? mName : "");
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getType() {
        return (mType != null ? mType : "");
    }

    public void setType(String type) {
        this.mType = type;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getIdString() {
        return mIdStr;
    }

    public void setIdString(String id) {
        this.mIdStr = id;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Enabled=" + mEnabled);
        result.append("\nId=" + mIdStr);
        result.append("\nName=" + mName);
        result.append("\nType=" + mType);
        result.append("\nBedTime=" + mBedTime);
        result.append("\nAwakeTime=" + mAwakeTime);
        result.append("\nApplicableDays=");
        for (int i = 0; i < mApplicableDays.length; ++i) {
            if (mApplicableDays[i]) result.append(i);
        }
        result.append("\n" + super.toString());
        // Shows only the remainder of the hash for the log, which is negative when the hash is
        // negative.
        result.append("\nhashCode=" + hashCode() % 1000);
        return result.toString();
    }

    /**
     * Determines if this bedtime intersects with the bedtime passed in to toCompareTo.
     * <p/>
     * For every day this bedtime applies to, the other bedtime is checked on the
     * same day, the previous day and the next day.
     *
     * @param toCompareTo given compare object
     * @return whether or not the bedtimes overlap
     */
    public boolean intersects(BedTimeInfo toCompareTo) {
        // toCompareTo must not be null, since its days are read without a check.
        boolean appliesThisDay[] = new boolean[7];
        boolean appliesOtherDay[] = new boolean[7];

        getApplicableDays(appliesThisDay);
        toCompareTo.getApplicableDays(appliesOtherDay);
        // if any of the days already intersect in applicability
        // then we continue on to check time range intersection
        // otherwise there is no time range intersection
        for (int i = 0; i < 7; ++i) {
            // Wraps around the week: day 0, Sunday, gets 6 as its previous day, and day 6 gets 0
            // as its next day.
            int prevDayIdx = (i + 6) % 7;
            boolean theirPrevDayApplies = appliesOtherDay[prevDayIdx];
            boolean theirCurrDayApplies = appliesOtherDay[i];
            boolean theirNextDayApplies = appliesOtherDay[(i + 1) % 7];
            // Skips days this bedtime does not cover, and days where the other bedtime covers none
            // of the previous, same or next day.
            if (!appliesThisDay[i]) continue;
            if (!theirPrevDayApplies && !theirCurrDayApplies && !theirNextDayApplies) continue;
            // since the day groups intersect we can check
            // the time ranges of bed and awake times to
            // see if there is any overlap

            // align start before end
            int bt = getBedTimeCalendarObject().get(Calendar.HOUR_OF_DAY) * 60 + getBedTimeCalendarObject().get(Calendar.MINUTE);
            // Both windows become minute ranges from midnight, and an awake time before the bed
            // time is moved to the next day, so 21:00 to 08:00 becomes 1260 to 1920.
            int at = getAwakeTimeCalendarObject().get(Calendar.HOUR_OF_DAY) * 60 + getAwakeTimeCalendarObject().get(Calendar.MINUTE);
            if (at < bt) at += (24 * 60);
            int oBT = toCompareTo.getBedTimeCalendarObject().get(Calendar.HOUR_OF_DAY) * 60 + toCompareTo.getBedTimeCalendarObject().get(Calendar.MINUTE);
            int oAT = toCompareTo.getAwakeTimeCalendarObject().get(Calendar.HOUR_OF_DAY) * 60 + toCompareTo.getAwakeTimeCalendarObject().get(Calendar.MINUTE);
            if (oAT < oBT) oAT += (24 * 60);

            // Compares both windows as starting on the same day.
            if (theirCurrDayApplies) {
                boolean rangesIntersect = minuteRangesIntersect(bt, at, oBT, oAT);
                Logger.logDebug(TAG, String.format("intersects() %d {%d, %d, %d, %d} %b ", i, bt / 60, at / 60, oBT / 60, oAT / 60, rangesIntersect));
                if (rangesIntersect) {
                    Logger.logDebug(TAG, "intersects() intersection found on day " + i);
                    return true;
                }
            }
            if (theirPrevDayApplies) {
                // Moves the other window back one day so that its night starting the previous
                // evening is checked; its Saturday 21:00 to 08:00 becomes -180 to 480 against a
                // Sunday window.
                int prevBT = oBT - 24 * 60;
                int prevAT = oAT - 24 * 60;
                if (prevAT < prevBT) prevAT += (24 * 60);
                boolean rangesIntersect = minuteRangesIntersect(bt, at, prevBT, prevAT);
                Logger.logDebug(TAG, String.format("intersects() %d {%d, %d, %d, %d} %b ", i, bt / 60, at / 60, oBT / 60, oAT / 60, rangesIntersect));
                if (rangesIntersect) {
                    Logger.logDebug(TAG, "intersects() intersection found on day " + prevDayIdx);
                    return true;
                }
            }
            if (theirNextDayApplies) {
                // Moves the other window forward one day, so a window of this one that runs past
                // midnight is checked against its next night; 22:00 to 09:00 (1320 to 1980) meets
                // their 07:00 to 12:00 of the next day at 1860 to 2160.
                int nextBT = oBT + 24 * 60;
                int nextAT = oAT + 24 * 60;
                if (nextAT < oBT) nextAT += (24 * 60);
                boolean rangesIntersect = minuteRangesIntersect(bt, at, nextBT, nextAT);
                Logger.logDebug(TAG, String.format("intersects() %d {%d, %d, %d, %d} %b ", i, bt / 60, at / 60, oBT / 60, oAT / 60, rangesIntersect));
                if (rangesIntersect) {
                    Logger.logDebug(TAG, "intersects() intersection found on day " + prevDayIdx);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the second range lies entirely at or before bt1 or entirely at or
     * after at1, so ranges that only touch, such as 1260 to 1920 and 1920 to 2400, do not count as
     * overlapping.
     */
    private boolean minuteRangesIntersect(long bt1, long at1, long obt2, long oat2) {
        boolean result = true;
        if (obt2 <= bt1 && oat2 <= bt1) {
            result = false;
        } else if (obt2 >= at1 && oat2 >= at1) {
            result = false;
        }
        Logger.logDebug(TAG, String.format("minuteRangesIntersect(%d, %d, %d, %d)=%b", bt1, at1, obt2, oat2, result));
        return result;
    }
}
