/*
 * Holds integer resource identifiers for four drawable icons as compile-time constants.
 */
package app.res;

public final class DrawableIds {
    public static final int firstIconId = 0x7f020001;
    public static final int secondIconId = 0x7f020002;
    public static final int thirdIconId = 0x7f02000d;
    public static final int fourthIconId = 0x7f02000e;
}
