/*
 * Holds the integer resource identifier of one layout as a compile-time constant.
 */
package app.res;

public final class LayoutIds {
    public static final int layoutId = 0x7f0d0000;
}
