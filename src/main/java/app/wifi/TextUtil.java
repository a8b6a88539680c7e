/*
 * Checks that a string is non-null and not just spaces or control characters.
 */
package app.wifi;

public class TextUtil {
    public static boolean isNonBlank(String str) {
        return(str != null) && (str.trim().length()>0);
    }
}
