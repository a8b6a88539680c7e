// Stand-in for androidx.fragment.app.FragmentTransaction: a queued list of add/replace/remove/
// attach/detach/hide/show operations that its FragmentManager runs on commit.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;
    static final int OP_HIDE = 4;
    static final int OP_SHOW = 5;
    static final int OP_DETACH = 6;
    static final int OP_ATTACH = 7;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        final int enterAnim;
        final int exitAnim;
        final int popEnterAnim;
        final int popExitAnim;
        /** For a replace: the fragments it removed, put back when the back stack pops it. */
        final List<Fragment> removed = new ArrayList<>();

        Op(int cmd, Fragment fragment, int enter, int exit, int popEnter, int popExit) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.enterAnim = enter;
            this.exitAnim = exit;
            this.popEnterAnim = popEnter;
            this.popExitAnim = popExit;
        }
    }

    final FragmentManager mManager;
    final List<Op> mOps = new ArrayList<>();
    boolean mAddToBackStack;
    String mName;
    boolean mCommitted;
    int mIndex = -1;
    private int mEnterAnim;
    private int mExitAnim;
    private int mPopEnterAnim;
    private int mPopExitAnim;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, Fragment f) {
        mOps.add(new Op(cmd, f, mEnterAnim, mExitAnim, mPopEnterAnim, mPopExitAnim));
        return this;
    }

    private FragmentTransaction doAdd(int containerViewId, Fragment fragment, String tag, int cmd) {
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment + ": was " + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        // Any non-zero id is taken as a container here, while androidx rejects View.NO_ID with
        // IllegalArgumentException.
        if (containerViewId != 0) {
            if (fragment.mContainerId != 0 && fragment.mContainerId != containerViewId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment);
            }
            fragment.mContainerId = containerViewId;
        }
        return op(cmd, fragment);
    }

    public FragmentTransaction add(Fragment fragment, String tag) { return doAdd(0, fragment, tag, OP_ADD); }

    public FragmentTransaction add(int containerViewId, Fragment fragment) { return doAdd(containerViewId, fragment, null, OP_ADD); }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) { return doAdd(containerViewId, fragment, tag, OP_ADD); }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) { return replace(containerViewId, fragment, null); }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return doAdd(containerViewId, fragment, tag, OP_REPLACE);
    }

    /**
     * remove, hide, show and detach accept a fragment from any FragmentManager in this stub;
     * androidx throws IllegalStateException when the fragment is attached to a different one.
     */
    public FragmentTransaction remove(Fragment fragment) { return op(OP_REMOVE, fragment); }

    public FragmentTransaction hide(Fragment fragment) { return op(OP_HIDE, fragment); }

    public FragmentTransaction show(Fragment fragment) { return op(OP_SHOW, fragment); }

    public FragmentTransaction detach(Fragment fragment) { return op(OP_DETACH, fragment); }

    public FragmentTransaction attach(Fragment fragment) { return op(OP_ATTACH, fragment); }

    public FragmentTransaction setCustomAnimations(int enter, int exit) { return setCustomAnimations(enter, exit, 0, 0); }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        mEnterAnim = enter;
        mExitAnim = exit;
        mPopEnterAnim = popEnter;
        mPopExitAnim = popExit;
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }

    public boolean isEmpty() { return mOps.isEmpty(); }

    public int commit() { return mManager.enqueue(this, false); }

    public int commitAllowingStateLoss() { return mManager.enqueue(this, true); }

    public void commitNow() { mManager.runNow(this); }

    public void commitNowAllowingStateLoss() { mManager.runNow(this); }
}
