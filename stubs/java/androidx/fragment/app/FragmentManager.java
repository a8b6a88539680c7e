// Stand-in for androidx.fragment.app.FragmentManager: runs transactions (posted on the main
// looper, or at once with executePendingTransactions/commitNow), puts fragment views into their
// container views, moves fragments through their lifecycle with the host activity and keeps the
// back stack.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mHost;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Fragment> mAdded = new ArrayList<>();
    /** Fragments that exist in this manager: added, detached or kept by the back stack. */
    private final List<Fragment> mActive = new ArrayList<>();
    private final List<FragmentTransaction> mPending = new ArrayList<>();
    private final List<FragmentTransaction> mBackStack = new ArrayList<>();
    private int mCurState = Fragment.INITIALIZING;
    private boolean mExecuting;
    private boolean mStateSaved;
    private boolean mDestroyed;
    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };

    FragmentManager(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    int enqueue(FragmentTransaction t, boolean allowStateLoss) {
        if (t.mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        // Nothing here checks mDestroyed, so a commit after dispatchDestroy is still queued and
        // run later drops it without a word; androidx throws IllegalStateException for a plain
        // commit on a destroyed FragmentManager.
        if (!allowStateLoss && mStateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        t.mCommitted = true;
        t.mIndex = t.mAddToBackStack ? mBackStack.size() + mPending.size() : -1;
        mPending.add(t);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
        return t.mIndex;
    }

    /**
     * No saved-state check is made, so commitNow and commitNowAllowingStateLoss behave the same in
     * this stub; in androidx, commitNow after onSaveInstanceState throws IllegalStateException.
     */
    void runNow(FragmentTransaction t) {
        if (t.mAddToBackStack) {
            throw new IllegalStateException("This transaction is already being added to the back stack");
        }
        t.mCommitted = true;
        run(t);
    }

    public boolean executePendingTransactions() {
        // A nested call made while a transaction is running just returns false here, whereas
        // androidx throws IllegalStateException because the FragmentManager is already executing
        // transactions.
        if (mExecuting) {
            return false;
        }
        boolean did = false;
        while (!mPending.isEmpty()) {
            FragmentTransaction t = mPending.remove(0);
            run(t);
            did = true;
        }
        return did;
    }

    private void run(FragmentTransaction t) {
        if (mDestroyed) {
            return;
        }
        mExecuting = true;
        try {
            for (FragmentTransaction.Op op : t.mOps) {
                Fragment f = op.fragment;
                switch (op.cmd) {
                    case FragmentTransaction.OP_ADD:
                        addFragment(f, op.enterAnim);
                        break;
                    case FragmentTransaction.OP_REPLACE:
                        for (Fragment old : new ArrayList<>(mAdded)) {
                            if (old != f && old.mContainerId == f.mContainerId) {
                                op.removed.add(old);
                                if (t.mAddToBackStack) {
                                    old.mBackStackNesting++;
                                }
                                removeFragment(old, op.exitAnim);
                            }
                        }
                        addFragment(f, op.enterAnim);
                        break;
                    case FragmentTransaction.OP_REMOVE:
                        if (t.mAddToBackStack) {
                            f.mBackStackNesting++;
                        }
                        removeFragment(f, op.exitAnim);
                        break;
                    case FragmentTransaction.OP_HIDE:
                        setHidden(f, true);
                        break;
                    case FragmentTransaction.OP_SHOW:
                        setHidden(f, false);
                        break;
                    case FragmentTransaction.OP_DETACH:
                        detachFragment(f);
                        break;
                    case FragmentTransaction.OP_ATTACH:
                        attachFragment(f);
                        break;
                    default:
                        break;
                }
                if (t.mAddToBackStack && (op.cmd == FragmentTransaction.OP_ADD || op.cmd == FragmentTransaction.OP_REPLACE)) {
                    f.mBackStackNesting++;
                }
            }
            if (t.mAddToBackStack) {
                mBackStack.add(t);
            }
        } finally {
            mExecuting = false;
        }
    }

    private void addFragment(Fragment f, int enterAnim) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        mAdded.add(f);
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        f.mAdded = true;
        f.mRemoving = false;
        f.mDetached = false;
        if (f.mView == null) {
            moveToState(f, mCurState);
            animate(f.mView, enterAnim);
        } else {
            // Kept by the back stack with its view gone; a fresh view is made on the way up.
            moveToState(f, mCurState);
        }
    }

    private void removeFragment(Fragment f, int exitAnim) {
        if (!mAdded.remove(f)) {
            return;
        }
        f.mAdded = false;
        f.mRemoving = true;
        if (f.mView != null && f.mContainer != null && exitAnim != 0) {
            animateOut(f.mContainer, f.mView, exitAnim);
        }
        if (f.mBackStackNesting > 0) {
            moveToState(f, Math.min(mCurState, Fragment.CREATED));
        } else {
            moveToState(f, Fragment.INITIALIZING);
            mActive.remove(f);
        }
    }

    private void detachFragment(Fragment f) {
        if (f.mDetached) {
            return;
        }
        f.mDetached = true;
        if (mAdded.remove(f)) {
            f.mAdded = false;
        }
        moveToState(f, Math.min(mCurState, Fragment.CREATED));
    }

    private void attachFragment(Fragment f) {
        if (!f.mDetached) {
            return;
        }
        f.mDetached = false;
        if (!mAdded.contains(f)) {
            mAdded.add(f);
            f.mAdded = true;
        }
        moveToState(f, mCurState);
    }

    private void setHidden(Fragment f, boolean hidden) {
        if (f.mHidden == hidden) {
            return;
        }
        f.mHidden = hidden;
        if (f.mView != null) {
            f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
        f.onHiddenChanged(hidden);
    }

    private void animate(View view, int anim) {
        if (view != null && anim != 0) {
            view.startAnimation(AnimationUtils.loadAnimation(mHost, anim));
        }
    }

    private void animateOut(final ViewGroup container, final View view, int anim) {
        Animation a = AnimationUtils.loadAnimation(mHost, anim);
        container.startViewTransition(view);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.endViewTransition(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(a);
    }

    /** Moves one fragment up or down its lifecycle, one step at a time. */
    void moveToState(Fragment f, int newState) {
        if (f.mDetached || !f.mAdded) {
            newState = Math.min(newState, f.mDetached || f.mBackStackNesting > 0 && f.mRemoving
                    ? Fragment.CREATED : Fragment.INITIALIZING);
        }
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = mHost;
                    f.mFragmentManager = this;
                    f.performAttach();
                    f.performCreate();
                    f.mState = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    createView(f);
                    f.performActivityCreated();
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performStart();
                    f.mState = Fragment.STARTED;
                    break;
                default:
                    f.performResume();
                    f.mState = Fragment.RESUMED;
                    break;
            }
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.performPause();
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.performStop();
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.performDestroyView();
                    if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    }
                    f.mView = null;
                    f.mContainer = null;
                    f.mState = Fragment.CREATED;
                    break;
                default:
                    f.performDestroy();
                    f.performDetach();
                    f.mState = Fragment.INITIALIZING;
                    f.mHost = null;
                    f.mFragmentManager = null;
                    break;
            }
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mContainerId != 0) {
            View v = mHost.findViewById(f.mContainerId);
            if (!(v instanceof ViewGroup)) {
                String name;
                try {
                    name = mHost.getResources().getResourceName(f.mContainerId);
                } catch (RuntimeException e) {
                    name = "unknown";
                }
                throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                        + " (" + name + ") for fragment " + f);
            }
            container = (ViewGroup) v;
        }
        f.mContainer = container;
        View view = f.performCreateView(f.getLayoutInflater(null), container);
        f.mView = view;
        if (view != null) {
            if (container != null) {
                container.addView(view);
            }
            if (f.mHidden) {
                view.setVisibility(View.GONE);
            }
            // The saved-state Bundle is always null in this stub; androidx passes the fragment's
            // saved state when the fragment is being restored.
            f.onViewCreated(view, null);
        }
    }

    private void moveAll(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mAdded)) {
            moveToState(f, state);
        }
        for (Fragment f : new ArrayList<>(mActive)) {
            if (!mAdded.contains(f)) {
                moveToState(f, Math.min(state, Fragment.CREATED));
            }
        }
    }

    // Back stack.

    public int getBackStackEntryCount() { return mBackStack.size(); }

    public void popBackStack() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                popBackStackImmediate();
            }
        });
    }

    public boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        FragmentTransaction t = mBackStack.remove(mBackStack.size() - 1);
        List<FragmentTransaction.Op> ops = new ArrayList<>(t.mOps);
        Collections.reverse(ops);
        for (FragmentTransaction.Op op : ops) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    f.mBackStackNesting--;
                    removeFragment(f, op.popExitAnim);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    f.mBackStackNesting--;
                    removeFragment(f, op.popExitAnim);
                    for (Fragment old : op.removed) {
                        old.mBackStackNesting--;
                        addFragment(old, op.popEnterAnim);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    f.mBackStackNesting--;
                    addFragment(f, op.popEnterAnim);
                    break;
                case FragmentTransaction.OP_HIDE:
                    setHidden(f, false);
                    break;
                case FragmentTransaction.OP_SHOW:
                    setHidden(f, true);
                    break;
                case FragmentTransaction.OP_DETACH:
                    attachFragment(f);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    detachFragment(f);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    // Lookups.

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) {
                return mAdded.get(i);
            }
        }
        for (Fragment f : mActive) {
            if (f.mContainerId == id) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        for (Fragment f : mActive) {
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(mAdded));
    }

    public boolean isStateSaved() { return mStateSaved; }

    public boolean isDestroyed() { return mDestroyed; }

    // Driven by FragmentActivity.

    void dispatchCreate() { mStateSaved = false; moveAll(Fragment.CREATED); }

    void dispatchActivityCreated() { mStateSaved = false; moveAll(Fragment.ACTIVITY_CREATED); }

    void dispatchStart() { mStateSaved = false; moveAll(Fragment.STARTED); }

    void dispatchResume() { mStateSaved = false; moveAll(Fragment.RESUMED); }

    void dispatchPause() { moveAll(Fragment.STARTED); }

    void dispatchStop() { mStateSaved = true; moveAll(Fragment.ACTIVITY_CREATED); }

    void dispatchSaveState() { mStateSaved = true; }

    /** A result is coming in: transactions may be committed again (as the real one does). */
    void noteStateNotSaved() { mStateSaved = false; }

    void dispatchDestroy() {
        executePendingTransactions();
        mCurState = Fragment.INITIALIZING;
        for (Fragment f : new ArrayList<>(mActive)) {
            f.mBackStackNesting = 0;
            moveToState(f, Fragment.INITIALIZING);
        }
        mAdded.clear();
        mActive.clear();
        mBackStack.clear();
        mDestroyed = true;
        mHandler.removeCallbacks(mExecCommit);
    }

    boolean contains(Fragment f) { return mActive.contains(f); }
}
