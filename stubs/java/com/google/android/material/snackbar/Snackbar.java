package com.google.android.material.snackbar;

// Stand-in for com.google.android.material.snackbar.Snackbar: a dark bar with a message and an
// optional action button, shown at the bottom of the nearest content frame above the given view.

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int SHORT_MS = 1500;
    private static final int LONG_MS = 2750;

    public abstract static class Callback {
        /**
         * DISMISS_EVENT_SWIPE is never sent here, since this stub has no swipe-to-dismiss, unlike
         * the real Snackbar inside a CoordinatorLayout.
         */
        public static final int DISMISS_EVENT_SWIPE = 0;
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onShown(Snackbar sb) {
        }

        public void onDismissed(Snackbar transientBottomBar, int event) {
        }
    }

    // the one shown now, so a new one replaces it
    private static Snackbar sCurrent;

    private final ViewGroup mTargetParent;
    private final LinearLayout mView;
    private final TextView mMessageView;
    private final Button mActionView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mDuration;
    private boolean mShown;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            dispatchDismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };

    private Snackbar(ViewGroup parent) {
        mTargetParent = parent;
        Context context = parent.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xFF323232);
        mView.setMinimumHeight((int) (48 * dp));
        int pad = (int) (16 * dp);
        mView.setPadding(pad, 0, (int) (8 * dp), 0);
        mView.setClickable(true);

        mMessageView = new TextView(context);
        mMessageView.setId(id(context, "snackbar_text"));
        mMessageView.setTextColor(0xDEFFFFFF);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mMessageView.setMaxLines(2);
        mMessageView.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
        mView.addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mActionView = new Button(context);
        mActionView.setId(id(context, "snackbar_action"));
        mActionView.setBackgroundColor(Color.TRANSPARENT);
        mActionView.setTextColor(0xFF03DAC5);
        mActionView.setVisibility(View.GONE);
        mView.addView(mActionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static int id(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Snackbar snackbar = new Snackbar(parent);
        snackbar.setText(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    // the window's content frame, else the outermost FrameLayout above the view
    private static ViewGroup findSuitableParent(View view) {
        // CoordinatorLayout gets no preference here; the real class stops at the first
        // CoordinatorLayout it meets and only then falls back to the content frame.
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    return (ViewGroup) v;
                }
                fallback = (ViewGroup) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        if (fallback == null && view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        return fallback;
    }

    public Snackbar setText(CharSequence message) {
        mMessageView.setText(message);
        return this;
    }

    public Snackbar setText(int resId) {
        return setText(mView.getResources().getText(resId));
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (text == null || text.length() == 0 || listener == null) {
            mActionView.setVisibility(View.GONE);
            mActionView.setOnClickListener(null);
        } else {
            mActionView.setVisibility(View.VISIBLE);
            mActionView.setText(text);
            mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dispatchDismiss(Callback.DISMISS_EVENT_ACTION);
                }
            });
        }
        return this;
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        return setAction(mView.getResources().getText(resId), listener);
    }

    public Snackbar setActionTextColor(int color) {
        mActionView.setTextColor(color);
        return this;
    }

    public Snackbar setActionTextColor(ColorStateList colors) {
        mActionView.setTextColor(colors);
        return this;
    }

    public Snackbar setTextColor(int color) {
        mMessageView.setTextColor(color);
        return this;
    }

    public Snackbar setBackgroundTint(int color) {
        mView.setBackgroundColor(color);
        return this;
    }

    public Snackbar setDuration(int duration) {
        mDuration = duration;
        if (mShown) {
            scheduleTimeout();
        }
        return this;
    }

    public int getDuration() {
        return mDuration;
    }

    public View getView() {
        return mView;
    }

    public Context getContext() {
        return mView.getContext();
    }

    public Snackbar addCallback(Callback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
        return this;
    }

    public Snackbar removeCallback(Callback callback) {
        mCallbacks.remove(callback);
        return this;
    }

    /**
     * The bar is added at once with no slide-in animation, and onShown runs before show() returns;
     * the real class animates and calls onShown afterwards.
     */
    public void show() {
        if (sCurrent != null && sCurrent != this) {
            sCurrent.dispatchDismiss(Callback.DISMISS_EVENT_CONSECUTIVE);
        }
        sCurrent = this;
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            mTargetParent.addView(mView, lp);
        }
        mShown = true;
        scheduleTimeout();
        for (Callback c : new ArrayList<>(mCallbacks)) {
            c.onShown(this);
        }
    }

    private void scheduleTimeout() {
        mHandler.removeCallbacks(mTimeout);
        if (mDuration != LENGTH_INDEFINITE) {
            mHandler.postDelayed(mTimeout, mDuration == LENGTH_SHORT ? SHORT_MS : mDuration == LENGTH_LONG ? LONG_MS : mDuration);
        }
    }

    public void dismiss() {
        dispatchDismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    public boolean isShown() {
        return mShown;
    }

    /**
     * With no queue in this stub this is the same as isShown; the real class also returns true for
     * a snackbar still waiting its turn.
     */
    public boolean isShownOrQueued() {
        return mShown;
    }

    /**
     * The view is removed at once and onDismissed runs synchronously, with no exit animation as in
     * the real class.
     */
    private void dispatchDismiss(int event) {
        mHandler.removeCallbacks(mTimeout);
        if (sCurrent == this) {
            sCurrent = null;
        }
        if (mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (mShown) {
            mShown = false;
            for (Callback c : new ArrayList<>(mCallbacks)) {
                c.onDismissed(this, event);
            }
        }
    }
}
