/*
 * Decides whether two SSID strings name the same network, treating a value wrapped in double
 * quotes as equal to its unquoted form. A null or blank argument gives false, and every call
 * writes its inputs and result to the debug log.
 */
package app.wifi;

import java.util.Locale;

/**
 * Helpful methods for comparing SSIDs.
 */
public class SsidUtil {
    private static final String TAG = "z4.b";

    public static boolean areSsidsEqual(String ssidOne, String ssidTwo) {

        if( !(TextUtil.isNonBlank(ssidOne) && TextUtil.isNonBlank(ssidTwo)) ) {
            LogUtil.debug(TAG, "areSSIDsEqual invalid ssidOne="+ssidOne+", ssidTwo="+ssidTwo);
            return(false);
        }

        int length;
        // Stays empty when the SSID is unquoted; since both inputs are nonblank, an empty string
        // can never match in the checks below.
        String ssidOneStripped = "";
        String ssidTwoStripped = "";
        boolean retval;

        length = ssidOne.length();
        // A one-character "\"" is not treated as quoted and stays unstripped.
        if (length > 1 && ssidOne.charAt(0) == '\"' && ssidOne.charAt(length-1) == '\"') {
            ssidOneStripped = ssidOne.substring(1, length-1);
        }

        length = ssidTwo.length();
        if (length > 1 && ssidTwo.charAt(0) == '\"' && ssidTwo.charAt(length-1) == '\"') {
            ssidTwoStripped = ssidTwo.substring(1, length-1);
        }

        // Example: "Home" with quotes against Home gives ssidOneStripped Home, which equals
        // ssidTwo, so true; the direct equals alone would fail.
        retval = ssidOne.equals(ssidTwo) ||
                 ssidOne.equals(ssidTwoStripped) ||
                 ssidTwo.equals(ssidOneStripped);

        LogUtil.debug(TAG, String.format(Locale.ENGLISH,
                "areSSIDsEqual ssidOne=%s, ssidOneStripped=%s, ssidTwo=%s, ssidTwoStripped=%s retval=%b",
                ssidOne, ssidOneStripped, ssidTwo, ssidTwoStripped, retval));

        return (retval);
    }
}
