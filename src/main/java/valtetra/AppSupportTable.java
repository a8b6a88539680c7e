/*
 * Stores app version ranges for a device and answers two questions: which range covers a given app
 * version, and whether some range starts beyond it. Both answers also require the caller's SOAP
 * version to meet the range's minimum, checked by isSoapSupported. Ranges sit in a TreeSet ordered
 * by AppRange.compareTo on start version, so scans go from the lowest start upward and the first
 * match wins. All version comparisons are delegated to CircleUiUtils.
 */
package valtetra;

import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.utils.Validation;

import java.util.Locale;
import java.util.TreeSet;

import app.support.Logger;

public class AppSupportTable {
    private static final String TAG = "x0.e";

    /**
     * TreeSet removes duplicates through compareTo, which returns 0 only when equals holds, so
     * ranges with the same start but a different end or minimum are both kept.
     */
    private TreeSet<AppRange> ranges = new TreeSet<>();

    public static class AppRange implements Comparable<AppRange> {

        public String startVersion = null;
        public String endVersion = null;
        /**
         * Null or blank means the range has no SOAP requirement.
         */
        public String minSoapVersion = null;

        public AppRange(String start, String end) {
            this();
            this.startVersion = start;
            this.endVersion = end;
        }

        public AppRange(String start, String end, String minSoapVersion) {
            this(start, end);
            this.minSoapVersion = minSoapVersion;
        }

        public AppRange() {
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof AppRange)) return false;
            // Compares the formatted strings ignoring case, so all three fields, including nulls
            // rendered as "null", must match.
            return toString().equalsIgnoreCase(((AppRange) other).toString());
        }

        @Override
        public int compareTo(AppRange other) {
            // A range with no start version orders before whatever it is compared with.
            if (startVersion == null) return -1;
            if (equals(other)) return 0;
            return CircleUiUtils.isVersionGreaterThan(startVersion, other.startVersion) ? 1 : -1;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "AppRange {%s, %s, %s}", startVersion, endVersion, minSoapVersion);
        }
    }

    public AppSupportTable() {
    }

    public void addRange(String start, String end, String minSoapVersion) {
        ranges.add(new AppRange(start, end, minSoapVersion));
    }

    /** Adds the other table's ranges to this one; identical ranges are kept once. */
    public void addRanges(AppSupportTable other) {
        if (other != null) {
            ranges.addAll(other.ranges);
        }
    }

    public boolean hasRanges() {
        return ranges != null && !ranges.isEmpty();
    }

    private boolean isSoapSupported(String soapVer, AppRange range) {
        if (range == null) return true;
        if (soapVer == null) return true;
        // Null range, null caller version and blank minimum all count as supported; otherwise the
        // caller's version is compared against the minimum.
        if (!Validation.isNotBlank(range.minSoapVersion)) {
            Logger.logDebug(TAG, "soapSupported: undefined min soap, returning true");
            return true;
        }
        boolean supported = CircleUiUtils.isVersionGreaterMaybeEqual(soapVer, range.minSoapVersion, true);
        Logger.logDebug(TAG, "soapSupported: " + soapVer + ", range: " + range + "? " + supported);
        return supported;
    }

    /**
     * A range matches when appVer passes the at-least check against its start, and either the end
     * is blank (open-ended) or the end passes the same check against appVer, and the SOAP check
     * succeeds. The first match in start order is returned; null means no range matched.
     */
    public AppRange getAppSupport(String appVer, String soapVer) {
        Logger.logDebug(TAG, "getAppSupport appVer: " + appVer);
        for (AppRange range : ranges) {
            Logger.logDebug(TAG, "getAppSupport checking range: " + range);
            if (CircleUiUtils.isVersionGreaterMaybeEqual(appVer, range.startVersion, true)) {
                if (!Validation.isNotBlank(range.endVersion)) {
                    if (isSoapSupported(soapVer, range)) {
                        Logger.logDebug(TAG, "getAppSupport true-range: " + range);
                        return range;
                    } else {
                        Logger.logDebug(TAG, "getAppSupport false (old soap)-range: " + range);
                        continue;
                    }
                } else if (CircleUiUtils.isVersionGreaterMaybeEqual(range.endVersion, appVer, true)) {
                    if (isSoapSupported(soapVer, range)) {
                        Logger.logDebug(TAG, "getAppSupport true-range: " + range);
                        return range;
                    } else {
                        Logger.logDebug(TAG, "getAppSupport false (old soap)-range: " + range);
                        continue;
                    }
                }
                // Reached when appVer is at or past the start but beyond a bounded end; the scan
                // moves to the next range.
                continue;
            }
            Logger.logDebug(TAG, "getAppSupport appVer < start");
        }
        return null;
    }

    /**
     * Returns true as soon as any range's start is strictly greater than appVer and its SOAP
     * minimum is met; range ends are not consulted.
     */
    public boolean hasNewAppSupport(String appVer, String soapVer) {
        Logger.logDebug(TAG, "getNewAppSupport appVer: " + appVer);
        for (AppRange range : ranges) {
            Logger.logDebug(TAG, "getNewAppSupport checking range: " + range);
            if (CircleUiUtils.isVersionGreaterThan(range.startVersion, appVer)) {
                if (isSoapSupported(soapVer, range)) {
                    Logger.logDebug(TAG, "getNewAppSupport true=range: " + range);
                    return true;
                } else {
                    Logger.logDebug(TAG, "getNewAppSupport false (old soap)-range: " + range);
                    continue;
                }
            }
            Logger.logDebug(TAG, "getNewAppSupport appVer < start");
        }
        return false;
    }

    @Override
    public String toString() {
        // Lists the ranges in TreeSet order, each formatted by AppRange.toString.
        return ranges.toString();
    }
}
