// Stand-in for androidx.fragment.app.Fragment: a plain class whose lifecycle the FragmentManager
// stand-in drives with its FragmentActivity; results of startActivityForResult and
// requestPermissions come back to this fragment.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    Bundle mArguments;
    View mView;
    ViewGroup mContainer;
    int mContainerId;
    String mTag;
    boolean mAdded;
    boolean mRemoving;
    boolean mDetached;
    boolean mHidden;
    int mBackStackNesting;
    boolean mUserVisibleHint = true;
    boolean mCalled;

    public Fragment() {
    }

    public final FragmentActivity getActivity() { return mHost; }

    public Context getContext() { return mHost; }

    public final FragmentActivity requireActivity() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return mHost;
    }

    public final Context requireContext() { return requireActivity(); }

    public final Object getHost() { return mHost; }

    public final FragmentManager getFragmentManager() { return mFragmentManager; }

    public final FragmentManager getParentFragmentManager() {
        if (mFragmentManager == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return mFragmentManager;
    }

    /**
     * Throws as soon as the fragment is added, even before any state is saved; AndroidX throws
     * only when the fragment manager has already saved its state.
     */
    public void setArguments(Bundle args) {
        if (mFragmentManager != null && mAdded) {
            throw new IllegalStateException("Fragment already added");
        }
        mArguments = args;
    }

    public final Bundle getArguments() { return mArguments; }

    public final Bundle requireArguments() {
        if (mArguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return mArguments;
    }

    public final Resources getResources() { return requireContext().getResources(); }

    public final CharSequence getText(int resId) { return getResources().getText(resId); }

    public final String getString(int resId) { return getResources().getString(resId); }

    public final String getString(int resId, Object... formatArgs) { return getResources().getString(resId, formatArgs); }

    public final String getTag() { return mTag; }

    public final int getId() { return mContainerId; }

    public View getView() { return mView; }

    public final View requireView() {
        View v = getView();
        if (v == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return v;
    }

    public final boolean isAdded() { return mHost != null && mAdded; }

    public final boolean isDetached() { return mDetached; }

    public final boolean isRemoving() { return mRemoving; }

    public final boolean isResumed() { return mState >= RESUMED; }

    public final boolean isHidden() { return mHidden; }

    public final boolean isVisible() {
        return isAdded() && !isHidden() && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) { mUserVisibleHint = isVisibleToUser; }

    public boolean getUserVisibleHint() { return mUserVisibleHint; }

    public final LayoutInflater getLayoutInflater() { return onGetLayoutInflater(null); }

    public LayoutInflater getLayoutInflater(Bundle savedFragmentState) { return onGetLayoutInflater(savedFragmentState); }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return requireActivity().getLayoutInflater().cloneInContext(mHost);
    }

    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    public void startActivity(Intent intent, Bundle options) {
        requireActivity().startActivity(intent, options);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        requireActivity().startActivityFromFragment(this, intent, requestCode, options);
    }

    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        FragmentActivity a = requireActivity();
        a.startIntentSenderForResult(intent, a.requestCodeFor(this, requestCode), fillInIntent,
                flagsMask, flagsValues, extraFlags, options);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        FragmentActivity a = requireActivity();
        a.requestPermissions(permissions, a.requestCodeFor(this, requestCode));
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return mHost != null && mHost.shouldShowRequestPermissionRationale(permission);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // Lifecycle callbacks, overridden by the app.

    public void onAttach(Context context) {
        mCalled = true;
        if (mHost != null) {
            mCalled = false;
            onAttach((Activity) mHost);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) { mCalled = true; }

    public void onCreate(Bundle savedInstanceState) { mCalled = true; }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) { mCalled = true; }

    public void onStart() { mCalled = true; }

    public void onResume() { mCalled = true; }

    public void onPause() { mCalled = true; }

    public void onStop() { mCalled = true; }

    public void onDestroyView() { mCalled = true; }

    public void onDestroy() { mCalled = true; }

    public void onDetach() { mCalled = true; }

    public void onHiddenChanged(boolean hidden) {
    }

    // Steps the FragmentManager runs; DialogFragment adds its dialog to some of them.

    void performAttach() {
        mCalled = false;
        onAttach((Context) mHost);
        checkCalled("onAttach");
    }

    void performCreate() {
        mCalled = false;
        // Every perform step passes null as the saved state, so restored state never reaches
        // onCreate, onCreateView or onActivityCreated here; AndroidX passes the saved Bundle.
        onCreate(null);
        checkCalled("onCreate");
    }

    View performCreateView(LayoutInflater inflater, ViewGroup container) {
        return onCreateView(inflater, container, null);
    }

    void performActivityCreated() {
        mCalled = false;
        onActivityCreated(null);
        checkCalled("onActivityCreated");
    }

    void performStart() { mCalled = false; onStart(); checkCalled("onStart"); }

    void performResume() { mCalled = false; onResume(); checkCalled("onResume"); }

    void performPause() { mCalled = false; onPause(); checkCalled("onPause"); }

    void performStop() { mCalled = false; onStop(); checkCalled("onStop"); }

    void performDestroyView() { mCalled = false; onDestroyView(); checkCalled("onDestroyView"); }

    void performDestroy() { mCalled = false; onDestroy(); checkCalled("onDestroy"); }

    void performDetach() { mCalled = false; onDetach(); checkCalled("onDetach"); }

    /**
     * Throws IllegalStateException when a callback skipped super; AndroidX throws
     * SuperNotCalledException, an AndroidRuntimeException, so code catching either type behaves
     * differently.
     */
    private void checkCalled(String what) {
        if (!mCalled) {
            throw new IllegalStateException("Fragment " + this + " did not call through to super." + what + "()");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('{').append(Integer.toHexString(System.identityHashCode(this)));
        if (mContainerId != 0) {
            sb.append(" id=0x").append(Integer.toHexString(mContainerId));
        }
        if (mTag != null) {
            sb.append(" tag=").append(mTag);
        }
        return sb.append('}').toString();
    }
}
