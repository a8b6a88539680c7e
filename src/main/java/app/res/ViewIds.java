/*
 * Holds integer resource identifiers for two views as compile-time constants.
 */
package app.res;

public final class ViewIds {
    public static final int firstViewId = 0x7f090002;
    public static final int secondViewId = 0x7f090018;
}
