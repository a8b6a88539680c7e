// Stand-in for androidx.fragment.app.FragmentActivity: an Activity that owns the FragmentManager
// stand-in, moves its fragments with its own lifecycle, pops the back stack on Back, and routes
// activity and permission results to the fragment that asked for them.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this);
    /** Fragments waiting for a result, by the upper 16 bits of the request code sent. */
    private final SparseArray<Fragment> mResultTargets = new SparseArray<>();
    private int mNextResultSlot = 1;

    public FragmentActivity() {
    }

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.dispatchCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.executePendingTransactions();
        mFragments.dispatchActivityCreated();
        mFragments.dispatchStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Resumes the fragments; runs after the activity's own onResume. */
    protected void onResumeFragments() {
        mFragments.executePendingTransactions();
        mFragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        // Fragments are paused, stopped and destroyed before the activity's super call here;
        // AndroidX FragmentActivity calls super first and dispatches to its fragments after.
        mFragments.dispatchPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFragments.dispatchSaveState();
    }

    @Override
    protected void onStop() {
        mFragments.dispatchStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.dispatchDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    int requestCodeFor(Fragment fragment, int requestCode) {
        if (requestCode < 0) {
            return -1;
        }
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int slot = mNextResultSlot;
        mNextResultSlot = mNextResultSlot >= 0x7ffe ? 1 : mNextResultSlot + 1;
        mResultTargets.put(slot, fragment);
        return (slot << 16) | requestCode;
    }

    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        startActivityFromFragment(fragment, intent, requestCode, null);
    }

    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1, options);
            return;
        }
        startActivityForResult(intent, requestCodeFor(fragment, requestCode), options);
    }

    /** The fragment that asked with this code, removed from the waiting list; null if none. */
    private Fragment takeTarget(int requestCode) {
        int slot = requestCode >>> 16;
        if (slot == 0) {
            return null;
        }
        Fragment f = mResultTargets.get(slot);
        mResultTargets.remove(slot);
        return f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFragments.noteStateNotSaved();
        Fragment f = takeTarget(requestCode);
        if (f != null) {
            f.onActivityResult(requestCode & 0xffff, resultCode, data);
            return;
        }
        // A code whose upper bits name no waiting fragment falls through to super with its full
        // value here; AndroidX logs a warning and returns without calling super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment f = takeTarget(requestCode);
        if (f != null) {
            f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
