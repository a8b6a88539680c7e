/*
 * Loads the country and calling-code table once from an app string array and answers lookups
 * against it, by ISO code or by dial prefix. getCountries builds the table lazily under a lock and
 * keeps it in sCountries. lookup scans it in resource order, so the order of the array decides
 * which country wins a shared prefix. parseCountryCode adds a United States fallback on top of
 * lookup.
 */
package app.support;

import android.content.Context;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleHomeApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Countries and their calling codes, from the string-array country_calling_codes
 * (res/values/helpers4_country_codes.xml, items "iso:code").
 */
public final class CountryCodes {
    private static final String TAG = CountryCodes.class.getCanonicalName();

    /**
     * Null until the first successful load; after that the same list is returned to every caller.
     */
    private static List<CountryCode> sCountries = null;

    private CountryCodes() {}

    public static final class CountryCode {
        private final String countryIso;
        private final int callingCode;

        CountryCode(String countryIso, int callingCode) {
            this.countryIso = countryIso;
            this.callingCode = callingCode;
        }

        /** Lower-case ISO 3166 code, e.g. "us". */
        public String getCountryIso() {
            return countryIso;
        }

        /** Calling code without "+", e.g. 44. */
        public int getCallingCode() {
            return callingCode;
        }

        /** The flag drawable named by the ISO code (as R.drawable.us), or flag_unknown when there is none. */
        public int getFlagResId() {
            // The drawable is resolved by name at run time, so a country without a matching
            // drawable gets the placeholder instead of failing. With no application context the id
            // stays 0, and the placeholder is used too.
            Context context = CircleHomeApplication.context;
            int id = (context == null) ? 0
                    : context.getResources().getIdentifier(countryIso, "drawable", context.getPackageName());
            return (id != 0) ? id : R.drawable.flag_unknown;
        }

        @Override
        public String toString() {
            return countryIso + ":+" + callingCode;
        }
    }

    /**
     * Finds a country by ISO code ("us", any case) or by a dial prefix ("+44"). A prefix shared by
     * several countries gives the first one in the table ("+1" gives us). Returns null when nothing
     * matches.
     */
    public static CountryCode lookup(String key) {
        if (key == null) {
            return null;
        }
        // Lower-casing with a fixed locale makes "US" match "us" whatever the device language is.
        String k = key.toLowerCase(Locale.US);
        int dialCode = -1;
        if (k.startsWith("+")) {
            // Only "+" followed by digits: "+1 " or "+1-" match nothing.
            if (!k.substring(1).matches("[0-9]{1,4}")) {
                return null;
            }
            // At most four digits are allowed, so parseInt cannot overflow; "+044" parses to 44.
            dialCode = Integer.parseInt(k.substring(1));
        }
        for (CountryCode c : getCountries()) {
            if (dialCode >= 0 ? c.callingCode == dialCode : c.countryIso.equals(k)) {
                return c;
            }
        }
        return null;
    }

    /** Like lookup(iso), but falls back to the United States when the code is unknown. */
    public static CountryCode parseCountryCode(String iso) {
        CountryCode c = lookup(iso);
        if (c == null) {
            Logger.logDebug(TAG, "parseCountryCode unknown country " + iso + ", using us");
            c = lookup("us");
        }
        // This last resort covers a table that lacks "us", such as an empty one, so this method
        // never returns null.
        return (c != null) ? c : new CountryCode("us", 1);
    }

    private static synchronized List<CountryCode> getCountries() {
        if (sCountries != null) {
            return sCountries;
        }
        Context context = CircleHomeApplication.context;
        if (context == null) {
            Logger.logWarn(TAG, "getCountries no context");
            // The empty list is not cached, so a later call retries the load once a context
            // exists.
            return new ArrayList<>();
        }
        List<CountryCode> list = new ArrayList<>();
        for (String item : context.getResources().getStringArray(R.array.country_calling_codes)) {
            // Each item is split as "iso:code". An item without a colon, or with a non-numeric
            // code, throws here and ends the load.
            String[] parts = item.split(":");
            list.add(new CountryCode(parts[0], Integer.parseInt(parts[1])));
        }
        sCountries = list;
        return list;
    }
}
