package com.google.android.material.bottomsheet;

// Stand-in for com.google.android.material.bottomsheet.BottomSheetBehavior. With no
// CoordinatorLayout here, it is kept per sheet view: the sheet is laid out at its expanded place
// and slid down by translationY for the collapsed and hidden states; it can be dragged down.

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;
    public static final int PEEK_HEIGHT_AUTO = -1;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private static final Map<View, BottomSheetBehavior<?>> BEHAVIORS = new WeakHashMap<>();

    private final V mView;
    private int mState = STATE_COLLAPSED;
    private boolean mHideable;
    private boolean mSkipCollapsed;
    private int mPeekHeight = PEEK_HEIGHT_AUTO;
    private final ArrayList<BottomSheetCallback> mCallbacks = new ArrayList<>();
    private ValueAnimator mAnimator;
    private float mDownY, mStartTranslation;
    private boolean mDragging;
    private VelocityTracker mVelocity;

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        // Any view gets a behavior, made on the first call and kept weakly per view, whereas
        // Material's from throws unless the view is a CoordinatorLayout child whose layout params
        // hold a BottomSheetBehavior.
        BottomSheetBehavior<?> b = BEHAVIORS.get(view);
        if (b == null) {
            b = new BottomSheetBehavior<>(view);
            BEHAVIORS.put(view, b);
        }
        return (BottomSheetBehavior<V>) b;
    }

    @SuppressLint("ClickableViewAccessibility")
    private BottomSheetBehavior(V view) {
        mView = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (mState != STATE_DRAGGING && mState != STATE_SETTLING) {
                    mView.setTranslationY(translationFor(mState));
                }
            }
        });
        final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // This replaces any touch listener already set on the sheet view, which Material's
        // behavior leaves alone because it takes touches through CoordinatorLayout instead.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return onSheetTouch(ev, slop);
            }
        });
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            throw new IllegalArgumentException("STATE_" + (state == STATE_DRAGGING ? "DRAGGING" : "SETTLING")
                    + " should not be set externally.");
        }
        if (state == STATE_HIDDEN && !mHideable) {
            return;
        }
        // Material's behavior can rest half expanded when it is not fitted to contents, but here
        // that state always becomes expanded.
        if (state == STATE_HALF_EXPANDED) {
            state = STATE_EXPANDED;
        }
        if (state == mState) {
            return;
        }
        if (!mView.isLaidOut()) {
            // applied when the sheet is laid out
            mState = state;
            return;
        }
        settleTo(state);
    }

    public void setHideable(boolean hideable) {
        mHideable = hideable;
        if (!hideable && mState == STATE_HIDDEN) {
            setState(STATE_COLLAPSED);
        }
    }

    public boolean isHideable() {
        return mHideable;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        mSkipCollapsed = skipCollapsed;
    }

    public boolean getSkipCollapsed() {
        return mSkipCollapsed;
    }

    public void setPeekHeight(int peekHeight) {
        mPeekHeight = peekHeight;
        if (mState == STATE_COLLAPSED && mView.isLaidOut()) {
            mView.setTranslationY(translationFor(STATE_COLLAPSED));
        }
    }

    public int getPeekHeight() {
        return mPeekHeight;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeBottomSheetCallback(BottomSheetCallback callback) {
        mCallbacks.remove(callback);
    }

    @Deprecated
    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallbacks.clear();
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    // ---- positions ----

    private int hiddenTranslation() {
        View parent = mView.getParent() instanceof View ? (View) mView.getParent() : null;
        int h = parent != null ? parent.getHeight() - mView.getTop() : mView.getHeight();
        return Math.max(h, mView.getHeight());
    }

    private int peekHeight() {
        if (mPeekHeight != PEEK_HEIGHT_AUTO) {
            return mPeekHeight;
        }
        float dp = mView.getResources().getDisplayMetrics().density;
        View parent = mView.getParent() instanceof View ? (View) mView.getParent() : null;
        int auto = parent == null ? 0 : parent.getHeight() - parent.getWidth() * 9 / 16;
        return Math.max((int) (64 * dp), auto);
    }

    private float translationFor(int state) {
        switch (state) {
            case STATE_HIDDEN:
                return hiddenTranslation();
            case STATE_COLLAPSED:
                return Math.max(0, mView.getHeight() - peekHeight());
            default:
                return 0;
        }
    }

    // 1 expanded, 0 collapsed, -1 hidden
    private float slideOffset(float translation) {
        float collapsed = translationFor(STATE_COLLAPSED);
        if (translation <= collapsed) {
            return collapsed == 0 ? 1f : 1f - translation / collapsed;
        }
        float hidden = hiddenTranslation() - collapsed;
        return hidden == 0 ? 0f : -(translation - collapsed) / hidden;
    }

    private void setStateInternal(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        for (BottomSheetCallback c : new ArrayList<>(mCallbacks)) {
            c.onStateChanged(mView, state);
        }
    }

    /**
     * The sheet settles in a fixed 200 ms animation, whereas Material's behavior settles through
     * ViewDragHelper at a speed set by the fling.
     */
    private void settleTo(final int state) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = translationFor(state);
        setStateInternal(STATE_SETTLING);
        mAnimator = ValueAnimator.ofFloat(mView.getTranslationY(), target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                mView.setTranslationY(t);
                for (BottomSheetCallback c : new ArrayList<>(mCallbacks)) {
                    c.onSlide(mView, slideOffset(t));
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    mAnimator = null;
                    setStateInternal(state);
                }
            }
        });
        mAnimator.start();
    }

    // ---- dragging ----

    private boolean onSheetTouch(MotionEvent ev, int slop) {
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        MotionEvent raw = MotionEvent.obtain(ev);
        raw.setLocation(ev.getRawX(), ev.getRawY());
        mVelocity.addMovement(raw);
        raw.recycle();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mStartTranslation = mView.getTranslationY();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getRawY() - mDownY;
                // Only a downward move past the touch slop starts a drag, so the sheet cannot be
                // pulled up from collapsed the way Material's behavior allows.
                if (!mDragging && dy > slop && !mView.canScrollVertically(-1)) {
                    mDragging = true;
                    mDownY = ev.getRawY();
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    mStartTranslation = mView.getTranslationY();
                    setStateInternal(STATE_DRAGGING);
                    dy = 0;
                }
                if (mDragging) {
                    float max = mHideable ? hiddenTranslation() : translationFor(STATE_COLLAPSED);
                    float t = Math.max(0, Math.min(max, mStartTranslation + dy));
                    mView.setTranslationY(t);
                    for (BottomSheetCallback c : new ArrayList<>(mCallbacks)) {
                        c.onSlide(mView, slideOffset(t));
                    }
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mVelocity.computeCurrentVelocity(1000);
                float vy = mVelocity.getYVelocity();
                mVelocity.recycle();
                mVelocity = null;
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                float t = mView.getTranslationY();
                float collapsed = translationFor(STATE_COLLAPSED);
                int target;
                if (vy > 1000 || t > collapsed + (hiddenTranslation() - collapsed) / 2f) {
                    target = mHideable ? STATE_HIDDEN : STATE_COLLAPSED;
                } else if (t > collapsed / 2f) {
                    target = mSkipCollapsed && mHideable ? STATE_HIDDEN : STATE_COLLAPSED;
                } else {
                    target = STATE_EXPANDED;
                }
                settleTo(target);
                return true;
            }
        }
        return false;
    }
}
