/*
 * Lays out children as a FrameLayout and slides each child whose horizontal gravity is left or
 * right over the content by translationX, settling it with a fixed 200 ms ValueAnimator; the
 * AndroidX DrawerLayout extends ViewGroup, places drawers during layout and settles them with
 * ViewDragHelper. Back key presses and saved instance state are not handled here, while the
 * AndroidX class closes a visible drawer on Back and restores the open drawer after recreation.
 */
package androidx.drawerlayout.widget;

// Stand-in for androidx.drawerlayout.widget.DrawerLayout: a FrameLayout whose child with
// layout_gravity start/end (or left/right) is a drawer that slides in over the content.

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;
    public static final int LOCK_MODE_UNDEFINED = 3;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public abstract static class SimpleDrawerListener implements DrawerListener {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private static final int SCRIM_COLOR = 0x99000000;
    private final List<DrawerListener> mListeners = new ArrayList<>();
    private final Map<View, Float> mOffsets = new HashMap<>();
    private final Map<View, ValueAnimator> mAnimators = new HashMap<>();
    private final Map<View, Boolean> mOpen = new HashMap<>();
    private int mLockModeLeft = LOCK_MODE_UNLOCKED, mLockModeRight = LOCK_MODE_UNLOCKED;
    private int mState = STATE_IDLE;
    private final int mTouchSlop, mEdgeSize;
    private float mDownX, mDownY;
    private View mEdgeDrawer;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    // absolute gravity (LEFT or RIGHT) of a drawer child, or 0 for content
    private int drawerGravity(View child) {
        int g = ((LayoutParams) child.getLayoutParams()).gravity;
        if (g == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return Gravity.getAbsoluteGravity(g, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawerView(View child) {
        int g = drawerGravity(child);
        return g == Gravity.LEFT || g == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int abs = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (drawerGravity(c) == abs) {
                return c;
            }
        }
        return null;
    }

    private float offset(View drawer) {
        Float f = mOffsets.get(drawer);
        return f == null ? 0f : f;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            applyOffset(child, 0f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (isDrawerView(c)) {
                applyOffset(c, offset(c));
            }
        }
    }

    // places the drawer: 0 hidden off the edge, 1 fully shown
    private void applyOffset(View drawer, float offset) {
        mOffsets.put(drawer, offset);
        int w = drawer.getWidth();
        boolean left = drawerGravity(drawer) == Gravity.LEFT;
        drawer.setTranslationX(left ? -w * (1 - offset) : w * (1 - offset));
        drawer.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void animateTo(final View drawer, final float target) {
        ValueAnimator old = mAnimators.remove(drawer);
        if (old != null) {
            old.cancel();
        }
        float from = offset(drawer);
        if (from == target) {
            finish(drawer, target);
            return;
        }
        setState(STATE_SETTLING);
        ValueAnimator a = ValueAnimator.ofFloat(from, target);
        a.setDuration(200);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                applyOffset(drawer, v);
                for (DrawerListener l : new ArrayList<>(mListeners)) {
                    l.onDrawerSlide(drawer, v);
                }
                if (animation.getAnimatedFraction() >= 1f && mAnimators.get(drawer) == animation) {
                    mAnimators.remove(drawer);
                    finish(drawer, target);
                }
            }
        });
        mAnimators.put(drawer, a);
        a.start();
    }

    private void finish(View drawer, float target) {
        applyOffset(drawer, target);
        boolean open = target >= 1f;
        Boolean was = mOpen.get(drawer);
        mOpen.put(drawer, open);
        if (was == null ? open : was != open) {
            for (DrawerListener l : new ArrayList<>(mListeners)) {
                if (open) {
                    l.onDrawerOpened(drawer);
                } else {
                    l.onDrawerClosed(drawer);
                }
            }
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            for (DrawerListener l : new ArrayList<>(mListeners)) {
                l.onDrawerStateChanged(state);
            }
        }
    }

    public void openDrawer(int gravity) {
        openDrawer(gravity, true);
    }

    public void openDrawer(int gravity, boolean animate) {
        View d = findDrawer(gravity);
        if (d == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        openDrawer(d, animate);
    }

    public void openDrawer(View drawerView) {
        openDrawer(drawerView, true);
    }

    /**
     * Any child view is accepted here, drawer or not; the AndroidX openDrawer(View) and
     * closeDrawer(View) throw IllegalArgumentException for a view that is not a sliding drawer.
     */
    public void openDrawer(View drawerView, boolean animate) {
        if (animate && isLaidOut()) {
            animateTo(drawerView, 1f);
        } else {
            finish(drawerView, 1f);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(gravity, true);
    }

    public void closeDrawer(int gravity, boolean animate) {
        View d = findDrawer(gravity);
        if (d == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        closeDrawer(d, animate);
    }

    public void closeDrawer(View drawerView) {
        closeDrawer(drawerView, true);
    }

    public void closeDrawer(View drawerView, boolean animate) {
        if (animate && isLaidOut()) {
            animateTo(drawerView, 0f);
        } else {
            finish(drawerView, 0f);
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (isDrawerView(c) && offset(c) > 0) {
                closeDrawer(c);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View d = findDrawer(gravity);
        return d != null && isDrawerOpen(d);
    }

    /**
     * A view that is not a drawer just gives false here and in isDrawerVisible(View); AndroidX
     * throws IllegalArgumentException for it.
     */
    public boolean isDrawerOpen(View drawer) {
        Boolean open = mOpen.get(drawer);
        return open != null && open;
    }

    public boolean isDrawerVisible(int gravity) {
        View d = findDrawer(gravity);
        return d != null && isDrawerVisible(d);
    }

    public boolean isDrawerVisible(View drawer) {
        return offset(drawer) > 0;
    }

    public void setDrawerLockMode(int lockMode) {
        setDrawerLockMode(lockMode, Gravity.LEFT);
        setDrawerLockMode(lockMode, Gravity.RIGHT);
    }

    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        int abs = Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (abs == Gravity.LEFT) {
            mLockModeLeft = lockMode;
        } else if (abs == Gravity.RIGHT) {
            mLockModeRight = lockMode;
        }
        View d = findDrawer(abs);
        if (d != null) {
            if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
                closeDrawer(d);
            } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
                openDrawer(d);
            }
        }
    }

    public int getDrawerLockMode(int edgeGravity) {
        int abs = Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return abs == Gravity.RIGHT ? mLockModeRight : mLockModeLeft;
    }

    /**
     * A null listener is stored here; AndroidX ignores a null listener in addDrawerListener and
     * removeDrawerListener.
     */
    public void addDrawerListener(DrawerListener listener) {
        mListeners.add(listener);
    }

    public void removeDrawerListener(DrawerListener listener) {
        mListeners.remove(listener);
    }

    @Deprecated
    public void setDrawerListener(DrawerListener listener) {
        // Clears every listener, including ones from addDrawerListener; AndroidX removes only the
        // listener set by the previous setDrawerListener call.
        mListeners.clear();
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    // ---- scrim and touch ----

    private View openDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (isDrawerView(c) && offset(c) > 0) {
                return c;
            }
        }
        return null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean r = super.drawChild(canvas, child, drawingTime);
        if (!isDrawerView(child)) {
            View d = openDrawerView();
            if (d != null) {
                int alpha = (int) (((SCRIM_COLOR >>> 24) & 0xff) * offset(d));
                canvas.drawColor((alpha << 24) | (SCRIM_COLOR & 0xffffff));
            }
        }
        return r;
    }

    private boolean inside(View v, float x, float y) {
        float l = v.getLeft() + v.getTranslationX();
        return x >= l && x < l + v.getWidth() && y >= v.getTop() && y < v.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View open = openDrawerView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mEdgeDrawer = null;
                // While a drawer is visible, a touch can only close it by tapping outside; unlike
                // AndroidX, the open drawer cannot be dragged shut.
                if (open != null) {
                    // a tap outside an open drawer closes it
                    return !inside(open, ev.getX(), ev.getY());
                }
                View left = findDrawer(Gravity.LEFT), right = findDrawer(Gravity.RIGHT);
                if (left != null && mLockModeLeft == LOCK_MODE_UNLOCKED && ev.getX() < mEdgeSize) {
                    mEdgeDrawer = left;
                } else if (right != null && mLockModeRight == LOCK_MODE_UNLOCKED && ev.getX() > getWidth() - mEdgeSize) {
                    mEdgeDrawer = right;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeDrawer != null && Math.abs(ev.getX() - mDownX) > mTouchSlop
                        && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
                    setState(STATE_DRAGGING);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return openDrawerView() != null || mEdgeDrawer != null;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeDrawer != null && mEdgeDrawer.getWidth() > 0) {
                    float dx = ev.getX() - mDownX;
                    if (drawerGravity(mEdgeDrawer) == Gravity.RIGHT) {
                        dx = -dx;
                    }
                    float off = Math.max(0f, Math.min(1f, dx / mEdgeDrawer.getWidth()));
                    applyOffset(mEdgeDrawer, off);
                    for (DrawerListener l : new ArrayList<>(mListeners)) {
                        l.onDrawerSlide(mEdgeDrawer, off);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mEdgeDrawer != null) {
                    animateTo(mEdgeDrawer, offset(mEdgeDrawer) > 0.5f ? 1f : 0f);
                    mEdgeDrawer = null;
                    return true;
                }
                View open = openDrawerView();
                if (open != null && !inside(open, ev.getX(), ev.getY())) {
                    int lock = drawerGravity(open) == Gravity.LEFT ? mLockModeLeft : mLockModeRight;
                    if (lock != LOCK_MODE_LOCKED_OPEN) {
                        closeDrawer(open);
                    }
                }
                return true;
            }
        }
        return true;
    }
}
