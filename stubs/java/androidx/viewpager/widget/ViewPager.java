/*
 * Keeps the library's flow of adapter, offscreen pages, listeners and transformer, but drops page
 * margins, decor views, edge glow, keyboard and accessibility paging, and saved state, so the
 * current page is not restored after recreation as it is in the library.
 */
package androidx.viewpager.widget;

// Stand-in for androidx.viewpager.widget.ViewPager: shows the pages of its PagerAdapter side by
// side, one screen wide each, and switches between them by swipe or setCurrentItem.

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static final class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter mAdapter;
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private boolean mFirstLayout = true;
    private boolean mPopulating;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private OnPageChangeListener mOnPageChangeListener;
    private PageTransformer mPageTransformer;
    private boolean mReverseDrawingOrder;
    private int mScrollState = SCROLL_STATE_IDLE;
    private final Scroller mScroller;
    private final int mTouchSlop, mMinFling, mMaxFling;
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private VelocityTracker mVelocity;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            } else {
                completeScroll();
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library settles pages with its own quintic ease-out curve; this stub uses
        // DecelerateInterpolator, so settle animations follow a different curve.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledPagingTouchSlop();
        // The library uses a fixed minimum fling speed of 400 dp/s plus a separate minimum fling
        // distance; here the platform's scaled minimum fling velocity is used, and the touch slop
        // serves as the distance check.
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    // ---- adapter ----

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            if (mFirstLayout) {
                requestLayout();
            } else {
                populate();
            }
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    private void dataSetChanged() {
        int count = mAdapter.getCount();
        boolean changed = false;
        for (int i = 0; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                if (ii.position < count) {
                    continue;
                }
                newPos = PagerAdapter.POSITION_NONE;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i--);
                mAdapter.startUpdate(this);
                mAdapter.destroyItem(this, ii.position, ii.object);
                mAdapter.finishUpdate(this);
                changed = true;
            } else if (newPos != ii.position) {
                if (ii.position == mCurItem) {
                    mCurItem = newPos;
                }
                ii.position = newPos;
                changed = true;
            }
        }
        int cur = Math.max(0, Math.min(mCurItem, count - 1));
        if (cur != mCurItem && count > 0) {
            setCurrentItemInternal(cur, false, true);
        } else {
            populate();
            requestLayout();
        }
        if (changed) {
            requestLayout();
        }
    }

    // Makes sure the pages near the current one exist and the others are destroyed.
    void populate() {
        if (mAdapter == null || mPopulating) {
            return;
        }
        mPopulating = true;
        try {
            int count = mAdapter.getCount();
            int start = Math.max(0, mCurItem - mOffscreenPageLimit);
            int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                ItemInfo ii = mItems.get(i);
                if (ii.position < start || ii.position > end) {
                    mItems.remove(i--);
                    mAdapter.destroyItem(this, ii.position, ii.object);
                }
            }
            for (int p = start; p <= end; p++) {
                if (infoForPosition(p) == null) {
                    ItemInfo ii = new ItemInfo();
                    ii.position = p;
                    ii.object = mAdapter.instantiateItem(this, p);
                    mItems.add(ii);
                }
            }
            ItemInfo cur = infoForPosition(mCurItem);
            mAdapter.setPrimaryItem(this, mCurItem, cur != null ? cur.object : null);
            mAdapter.finishUpdate(this);
        } finally {
            mPopulating = false;
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    // ---- current item ----

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !mFirstLayout, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (!always && mCurItem == item && !mItems.isEmpty()) {
            return;
        }
        boolean selected = mCurItem != item;
        mCurItem = item;
        if (mFirstLayout) {
            if (selected) {
                dispatchOnPageSelected(item);
            }
            requestLayout();
            return;
        }
        populate();
        int destX = clientWidth() * item;
        if (smoothScroll && getWidth() > 0) {
            if (selected) {
                dispatchOnPageSelected(item);
            }
            smoothScrollTo(destX);
        } else {
            mScroller.abortAnimation();
            removeCallbacks(mSettle);
            scrollTo(destX, 0);
            if (selected) {
                dispatchOnPageSelected(item);
            }
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void smoothScrollTo(int destX) {
        int sx = getScrollX();
        int dx = destX - sx;
        if (dx == 0) {
            completeScroll();
            return;
        }
        mScroller.abortAnimation();
        removeCallbacks(mSettle);
        setScrollState(SCROLL_STATE_SETTLING);
        int width = Math.max(1, clientWidth());
        // The library derives the duration from the release velocity when a fling ends a drag;
        // here the duration depends only on distance, capped at 600 ms.
        int duration = Math.min(600, (int) ((Math.abs(dx) / (float) width + 1) * 100));
        mScroller.startScroll(sx, 0, dx, 0, duration);
        postOnAnimation(mSettle);
    }

    private void completeScroll() {
        mScroller.abortAnimation();
        removeCallbacks(mSettle);
        int destX = clientWidth() * mCurItem;
        if (getScrollX() != destX) {
            scrollTo(destX, 0);
        }
        setScrollState(SCROLL_STATE_IDLE);
        populate();
    }

    // ---- listeners ----

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.remove(listener);
    }

    public void clearOnPageChangeListeners() {
        mListeners.clear();
    }

    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private List<OnPageChangeListener> listeners() {
        List<OnPageChangeListener> all = new ArrayList<>(mListeners);
        if (mOnPageChangeListener != null) {
            all.add(0, mOnPageChangeListener);
        }
        return all;
    }

    private void dispatchOnPageSelected(int position) {
        for (OnPageChangeListener l : listeners()) {
            l.onPageSelected(position);
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        for (OnPageChangeListener l : listeners()) {
            l.onPageScrollStateChanged(state);
        }
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        setPageTransformer(reverseDrawingOrder, transformer, View.LAYER_TYPE_HARDWARE);
    }

    /**
     * pageLayerType is ignored here; the library applies it to the pages as their layer type while
     * they scroll.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer, int pageLayerType) {
        mPageTransformer = transformer;
        mReverseDrawingOrder = reverseDrawingOrder;
        setChildrenDrawingOrderEnabled(transformer != null);
        if (!mFirstLayout) {
            transformPages();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // pages drawn in order of position, reversed when asked
        Integer[] order = new Integer[childCount];
        for (int k = 0; k < childCount; k++) {
            order[k] = k;
        }
        java.util.Arrays.sort(order, (a, b) -> Integer.compare(pagePosition(getChildAt(a)), pagePosition(getChildAt(b))));
        return mReverseDrawingOrder ? order[childCount - 1 - i] : order[i];
    }

    private int pagePosition(View child) {
        ItemInfo ii = mAdapter == null ? null : infoForChild(child);
        return ii == null ? Integer.MAX_VALUE : ii.position;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = clientWidth();
        if (width <= 0) {
            return;
        }
        int position = l / width;
        int offsetPixels = l - position * width;
        float offset = offsetPixels / (float) width;
        for (OnPageChangeListener li : listeners()) {
            li.onPageScrolled(position, offset, offsetPixels);
        }
        transformPages();
    }

    private void transformPages() {
        if (mPageTransformer == null) {
            return;
        }
        int width = clientWidth();
        if (width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float pos = (child.getLeft() - getPaddingLeft() - getScrollX()) / (float) width;
            mPageTransformer.transformPage(child, pos);
        }
    }

    private int clientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        populate();
        int w = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int h = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = clientWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            if (ii == null) {
                continue;
            }
            // Every page is one client width wide and the adapter's getPageWidth is never read,
            // unlike the library, which sizes and spaces pages by that factor and by the page
            // margin.
            int left = getPaddingLeft() + ii.position * width;
            int top = getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        boolean first = mFirstLayout;
        mFirstLayout = false;
        if (mScrollState != SCROLL_STATE_SETTLING && mScrollState != SCROLL_STATE_DRAGGING) {
            int destX = width * mCurItem;
            if (getScrollX() != destX) {
                scrollTo(destX, 0);
            } else if (first || changed) {
                transformPages();
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * The library's LayoutParams also carry isDecor and gravity for decor views pinned to an edge;
     * here every child is treated as a page, and a child the adapter does not claim is measured
     * but never positioned.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    // ---- touch ----

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mAdapter == null) {
            return false;
        }
        return direction < 0 ? getScrollX() > 0 : getScrollX() < clientWidth() * (mAdapter.getCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mDragging = mScrollState == SCROLL_STATE_SETTLING;
                if (mDragging) {
                    mScroller.abortAnimation();
                    removeCallbacks(mSettle);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
                // The library also declines to intercept when a child can scroll horizontally in
                // the drag direction, and it gives up the gesture once vertical movement passes
                // the slop; this stub checks neither.
                if (!mDragging && dx > mTouchSlop && dx * 0.5f > dy) {
                    startDrag(ev.getX());
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mScroller.abortAnimation();
                removeCallbacks(mSettle);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Only pointer index 0 is followed; the library tracks the active pointer id
                // across secondary pointer down and up, and shows edge glow when a drag hits
                // either end.
                float x = ev.getX();
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mDragging) {
                    int max = clientWidth() * (mAdapter.getCount() - 1);
                    int next = (int) Math.max(0, Math.min(max, getScrollX() + mLastX - x));
                    scrollTo(next, 0);
                    mLastX = x;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            // Cancel is handled like up here and can fling to a neighbouring page; the library
            // snaps a cancelled drag back to the current item.
            case MotionEvent.ACTION_CANCEL: {
                if (mDragging) {
                    mVelocity.computeCurrentVelocity(1000, mMaxFling);
                    float vx = mVelocity.getXVelocity();
                    int width = Math.max(1, clientWidth());
                    int page = getScrollX() / width;
                    float fraction = (getScrollX() - page * width) / (float) width;
                    int target;
                    if (Math.abs(vx) > mMinFling && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                        target = vx > 0 ? page : page + 1;
                    } else {
                        // The library truncates with a cutoff that depends on drag direction (0.4
                        // or 0.6 added before truncation) rather than a fixed half page.
                        target = fraction > 0.5f ? page + 1 : page;
                    }
                    mDragging = false;
                    target = Math.max(0, Math.min(target, mAdapter.getCount() - 1));
                    setCurrentItemInternal(target, true, true);
                }
                mVelocity.recycle();
                mVelocity = null;
                break;
            }
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSettle);
        mScroller.abortAnimation();
        super.onDetachedFromWindow();
    }
}
