// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity whose support
// action bar wraps the framework one.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Unlike androidx, there is no setSupportActionBar, and no Theme.AppCompat theme is required.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public AppCompatActivity() {
    }

    /** The window's action bar, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mSupportActionBar == null) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }
}
