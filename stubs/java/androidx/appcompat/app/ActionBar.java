// Stand-in for androidx.appcompat.app.ActionBar: wraps the window's framework ActionBar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

/**
 * Unlike androidx's abstract ActionBar, this one is concrete, built only in its package, and has
 * only these methods.
 */
public class ActionBar {
    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setBackgroundDrawable(Drawable d) { mBar.setBackgroundDrawable(d); }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) { mBar.setDisplayHomeAsUpEnabled(showHomeAsUp); }

    public void setElevation(float elevation) { mBar.setElevation(elevation); }

    public float getElevation() { return mBar.getElevation(); }

    public void setTitle(int resId) { mBar.setTitle(resId); }

    public void setTitle(CharSequence title) { mBar.setTitle(title); }

    public CharSequence getTitle() { return mBar.getTitle(); }

    public void show() { mBar.show(); }

    public void hide() { mBar.hide(); }

    public boolean isShowing() { return mBar.isShowing(); }
}
