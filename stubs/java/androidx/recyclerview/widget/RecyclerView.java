/*
 * Adapter notifications are queued as pending operations, or mark the whole data set as changed,
 * and are applied only on the next measure or layout pass. The layout manager places the children
 * and reports its scrollable extent. Touch drags, flings and scrollToPosition all move the content
 * through that layout manager.
 */
package androidx.recyclerview.widget;

// Stand-in for androidx.recyclerview.widget.RecyclerView: a small list view that lays out every
// item of its adapter as a direct child (no recycling) and scrolls them through its layout manager.

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int INVALID_TYPE = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    // one holder per adapter position, in the same order as the children
    final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final ArrayList<int[]> mPendingOps = new ArrayList<>();
    private boolean mDataSetChanged = true;
    private boolean mInLayout;
    private OnScrollListener mScrollListener;
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    private int mScrollState = SCROLL_STATE_IDLE;
    private final int mTouchSlop;
    private final int mMinFling, mMaxFling;
    private float mLastX, mLastY, mDownX, mDownY;
    private VelocityTracker mVelocity;
    private final OverScroller mScroller;
    private int mFlingLastX, mFlingLastY;
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX(), y = mScroller.getCurrY();
                int dx = x - mFlingLastX, dy = y - mFlingLastY;
                mFlingLastX = x;
                mFlingLastY = y;
                int[] used = scrollByInternal(dx, dy);
                if ((dx != 0 && used[0] == 0) || (dy != 0 && used[1] == 0)) {
                    mScroller.abortAnimation();
                    setScrollState(SCROLL_STATE_IDLE);
                } else {
                    postOnAnimation(this);
                }
            } else {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setWillNotDraw(false);
        setVerticalScrollBarEnabled(true);
    }

    // ---- adapter and layout manager ----

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(this);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mObservers.add(this);
        }
        for (ViewHolder h : mHolders) {
            h.mOwner = null;
        }
        mHolders.clear();
        removeAllViews();
        mPendingOps.clear();
        mDataSetChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /**
     * The body is empty, so the flag is ignored. RecyclerView stores it and uses it to skip
     * relayout on some item changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    // ---- adapter notifications ----

    void onDataSetChanged() {
        mDataSetChanged = true;
        mPendingOps.clear();
        requestLayout();
    }

    // op: 0 change, 1 insert, 2 remove, 3 move
    void onItemOp(int op, int a, int b) {
        if (!mDataSetChanged) {
            mPendingOps.add(new int[]{op, a, b});
        }
        requestLayout();
    }

    @Override
    public void requestLayout() {
        if (!mInLayout) {
            super.requestLayout();
        }
    }

    private void processUpdates() {
        if (mAdapter == null) {
            if (!mHolders.isEmpty()) {
                mHolders.clear();
                removeAllViewsInLayout();
            }
            return;
        }
        if (!mDataSetChanged) {
            for (int[] op : mPendingOps) {
                switch (op[0]) {
                    case 0:
                        for (int p = op[1]; p < op[1] + op[2] && p < mHolders.size(); p++) {
                            rebind(p);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < op[2]; i++) {
                            int p = Math.min(op[1] + i, mHolders.size());
                            ViewHolder h = createHolder(mAdapter.getItemViewType(p));
                            mHolders.add(p, h);
                            addItemView(h, p);
                            bind(h, p);
                        }
                        break;
                    case 2:
                        for (int i = 0; i < op[2] && op[1] < mHolders.size(); i++) {
                            ViewHolder h = mHolders.remove(op[1]);
                            h.mOwner = null;
                            h.mPosition = NO_POSITION;
                            removeViewInLayout(h.itemView);
                        }
                        break;
                    case 3:
                        if (op[1] < mHolders.size() && op[2] < mHolders.size()) {
                            ViewHolder h = mHolders.remove(op[1]);
                            removeViewInLayout(h.itemView);
                            mHolders.add(op[2], h);
                            addItemView(h, op[2]);
                        }
                        break;
                }
                renumber();
            }
            mPendingOps.clear();
            if (mHolders.size() != mAdapter.getItemCount()) {
                mDataSetChanged = true;
            }
        }
        if (mDataSetChanged) {
            mDataSetChanged = false;
            int count = mAdapter.getItemCount();
            for (int p = 0; p < count; p++) {
                if (p < mHolders.size()) {
                    rebind(p);
                } else {
                    ViewHolder h = createHolder(mAdapter.getItemViewType(p));
                    mHolders.add(h);
                    addItemView(h, p);
                    bind(h, p);
                }
            }
            while (mHolders.size() > count) {
                ViewHolder h = mHolders.remove(mHolders.size() - 1);
                h.mOwner = null;
                h.mPosition = NO_POSITION;
                removeViewInLayout(h.itemView);
            }
        }
        mState.mItemCount = mHolders.size();
    }

    private void renumber() {
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.get(i).mPosition = i;
        }
    }

    private void rebind(int p) {
        int type = mAdapter.getItemViewType(p);
        ViewHolder h = mHolders.get(p);
        if (h.mItemViewType != type) {
            removeViewInLayout(h.itemView);
            h.mOwner = null;
            h = createHolder(type);
            mHolders.set(p, h);
            addItemView(h, p);
        }
        bind(h, p);
    }

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int type) {
        ViewHolder h = mAdapter.onCreateViewHolder(this, type);
        h.mItemViewType = type;
        h.mOwner = this;
        return h;
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder h, int p) {
        h.mPosition = p;
        h.mOwner = this;
        h.mItemId = mAdapter.hasStableIds() ? mAdapter.getItemId(p) : NO_ID;
        mAdapter.onBindViewHolder(h, p);
    }

    private void addItemView(ViewHolder h, int index) {
        View v = h.itemView;
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(lp)) {
            lp = generateLayoutParams(lp);
        }
        addViewInLayout(v, index, lp, true);
    }

    // ---- queries ----

    public ViewHolder getChildViewHolder(View child) {
        // This searches only the holder list and gives null for any unknown view. RecyclerView
        // instead throws IllegalArgumentException when the view has a parent other than this list.
        for (ViewHolder h : mHolders) {
            if (h.itemView == child) {
                return h;
            }
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.getAdapterPosition();
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.getLayoutPosition();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        if (!mDataSetChanged && position >= 0 && position < mHolders.size()) {
            return mHolders.get(position);
        }
        return null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        if (position >= 0 && position < mHolders.size()) {
            return mHolders.get(position);
        }
        return null;
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            float l = c.getLeft() - getScrollX() + c.getTranslationX();
            float t = c.getTop() - getScrollY() + c.getTranslationY();
            if (x >= l && x <= l + c.getWidth() && y >= t && y <= t + c.getHeight()) {
                return c;
            }
        }
        return null;
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        mInLayout = true;
        try {
            processUpdates();
        } finally {
            mInLayout = false;
        }
        if (mLayout == null) {
            setMeasuredDimension(resolveSize(getPaddingLeft() + getPaddingRight(), widthSpec),
                    resolveSize(getPaddingTop() + getPaddingBottom(), heightSpec));
            return;
        }
        mLayout.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        try {
            processUpdates();
            if (mLayout != null) {
                mLayout.layoutChildren();
                int max = mLayout.maxScroll();
                boolean vertical = mLayout.canScrollVertically();
                int cur = vertical ? getScrollY() : getScrollX();
                if (mLayout.mPendingPosition != NO_POSITION) {
                    cur = mLayout.scrollForPosition(mLayout.mPendingPosition, cur);
                    mLayout.mPendingPosition = NO_POSITION;
                }
                cur = Math.max(0, Math.min(cur, max));
                if (vertical) {
                    scrollTo(0, cur);
                } else {
                    scrollTo(cur, 0);
                }
            }
        } finally {
            mInLayout = false;
        }
    }

    void setMeasuredDimensionInternal(int w, int h) {
        setMeasuredDimension(w, h);
    }

    int minWidth() {
        return getSuggestedMinimumWidth();
    }

    int minHeight() {
        return getSuggestedMinimumHeight();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (mLayout != null) {
            return mLayout.generateDefaultLayoutParams();
        }
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- scrolling ----

    public void scrollToPosition(int position) {
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
        }
    }

    /**
     * This jumps to the position at once through the same pending-position layout. RecyclerView
     * animates the scroll with its layout manager's smooth scroller.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    @Deprecated
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public int getScrollState() {
        return mScrollState;
    }

    void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(this, state);
        }
        for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
            l.onScrollStateChanged(this, state);
        }
    }

    // Moves the content by (dx, dy) through the layout manager; returns the amounts consumed.
    int[] scrollByInternal(int dx, int dy) {
        int[] used = new int[2];
        if (mLayout == null) {
            return used;
        }
        if (dx != 0 && mLayout.canScrollHorizontally()) {
            used[0] = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
        }
        if (dy != 0 && mLayout.canScrollVertically()) {
            used[1] = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
        }
        boolean clampedX = mLayout.canScrollHorizontally() && used[0] != dx;
        boolean clampedY = mLayout.canScrollVertically() && used[1] != dy;
        if (clampedX || clampedY) {
            onOverScrolled(getScrollX(), getScrollY(), clampedX, clampedY);
        }
        if (used[0] != 0 || used[1] != 0) {
            dispatchOnScrolled(used[0], used[1]);
        }
        return used;
    }

    // Called by the layout manager: moves the content, clamped to its extent.
    int offsetContent(int delta, boolean vertical) {
        // The content moves with View.scrollTo, so getScrollX and getScrollY track the offset
        // here. RecyclerView offsets its children instead, leaves those values at zero and ignores
        // scrollTo.
        int max = mLayout == null ? 0 : mLayout.maxScroll();
        int cur = vertical ? getScrollY() : getScrollX();
        int next = Math.max(0, Math.min(cur + delta, max));
        if (next != cur) {
            if (vertical) {
                scrollTo(getScrollX(), next);
            } else {
                scrollTo(next, getScrollY());
            }
        }
        return next - cur;
    }

    void dispatchOnScrolled(int dx, int dy) {
        onScrolled(dx, dy);
        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, dx, dy);
        }
        for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
            l.onScrolled(this, dx, dy);
        }
        awakenScrollBars();
    }

    public void onScrolled(int dx, int dy) {
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.mContentExtent : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.mContentExtent : super.computeHorizontalScrollRange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mLayout == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = e.getX();
                mDownY = mLastY = e.getY();
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    mScroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    float dx = Math.abs(e.getX() - mDownX), dy = Math.abs(e.getY() - mDownY);
                    if ((mLayout.canScrollVertically() && dy > mTouchSlop)
                            || (mLayout.canScrollHorizontally() && dx > mTouchSlop)) {
                        mLastX = e.getX();
                        mLastY = e.getY();
                        startDrag();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                break;
        }
        return mScrollState == SCROLL_STATE_DRAGGING;
    }

    private void startDrag() {
        setScrollState(SCROLL_STATE_DRAGGING);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mLayout == null || !isEnabled()) {
            return false;
        }
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = e.getX();
                mDownY = mLastY = e.getY();
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = e.getX(), y = e.getY();
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    if ((mLayout.canScrollVertically() && Math.abs(y - mDownY) > mTouchSlop)
                            || (mLayout.canScrollHorizontally() && Math.abs(x - mDownX) > mTouchSlop)) {
                        startDrag();
                    }
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    scrollByInternal(mLayout.canScrollHorizontally() ? (int) (mLastX - x) : 0,
                            mLayout.canScrollVertically() ? (int) (mLastY - y) : 0);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                mVelocity.computeCurrentVelocity(1000, mMaxFling);
                int vx = mLayout.canScrollHorizontally() ? (int) -mVelocity.getXVelocity() : 0;
                int vy = mLayout.canScrollVertically() ? (int) -mVelocity.getYVelocity() : 0;
                mVelocity.recycle();
                mVelocity = null;
                if (mScrollState == SCROLL_STATE_DRAGGING && (Math.abs(vx) > mMinFling || Math.abs(vy) > mMinFling)) {
                    fling(vx, vy);
                } else {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mVelocity.recycle();
                mVelocity = null;
                setScrollState(SCROLL_STATE_IDLE);
                break;
        }
        return true;
    }

    /**
     * This always starts a fling and returns true when a layout manager is set, even for tiny
     * velocities. RecyclerView returns false without flinging when both velocities are below the
     * minimum fling velocity or the layout cannot scroll that way.
     */
    public boolean fling(int velocityX, int velocityY) {
        if (mLayout == null) {
            return false;
        }
        mFlingLastX = mFlingLastY = 0;
        mScroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(mFlingRunnable);
        return true;
    }

    public void stopScroll() {
        mScroller.abortAnimation();
        removeCallbacks(mFlingRunnable);
        setScrollState(SCROLL_STATE_IDLE);
    }

    // ---- nested types ----

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mObservers = new ArrayList<>();
        private boolean mHasStableIds;

        public Adapter() {
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /**
         * There is no observer check here. RecyclerView throws IllegalStateException if this is
         * called while the adapter has registered observers.
         */
        public void setHasStableIds(boolean hasStableIds) {
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public boolean onFailedToRecycleView(VH holder) {
            return false;
        }

        /**
         * Nothing in this stub calls this, since holders are never recycled. RecyclerView calls it
         * when a holder goes back to the recycled pool.
         */
        public void onViewRecycled(VH holder) {
        }

        /**
         * setAdapter here never calls this or onDetachedFromRecyclerView. RecyclerView calls them
         * when an adapter is attached to or detached from the list.
         */
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onDataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            op(0, positionStart, itemCount);
        }

        public final void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            op(1, positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            op(2, positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            op(3, fromPosition, toPosition);
        }

        private void op(int op, int a, int b) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemOp(op, a, b);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType = INVALID_TYPE;
        long mItemId = NO_ID;
        RecyclerView mOwner;
        private boolean mRecyclable = true;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        @Deprecated
        public final int getAdapterPosition() {
            return mOwner == null ? NO_POSITION : mPosition;
        }

        public final int getBindingAdapterPosition() {
            return getAdapterPosition();
        }

        public final int getAbsoluteAdapterPosition() {
            return getAdapterPosition();
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        @Deprecated
        public final int getPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mItemId;
        }

        public final void setIsRecyclable(boolean recyclable) {
            mRecyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return mRecyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{position=" + mPosition + " type=" + mItemViewType + "}";
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public final class Recycler {
        public List<ViewHolder> getScrapList() {
            // This always returns a new empty list. RecyclerView returns a read-only view of the
            // holders currently held as attached scrap.
            return new ArrayList<>();
        }
    }

    public static class State {
        int mItemCount;

        public int getItemCount() {
            return mItemCount;
        }
    }

    // The layout manager measures and places the children and scrolls them.
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        int mContentExtent;
        int mPendingPosition = NO_POSITION;

        public abstract RecyclerView.LayoutParams generateDefaultLayoutParams();

        public boolean canScrollVertically() {
            return false;
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public void scrollToPosition(int position) {
            mPendingPosition = position;
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        public int getChildCount() {
            return mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView == null ? null : mRecyclerView.getChildAt(index);
        }

        public int getItemCount() {
            Adapter a = mRecyclerView == null ? null : mRecyclerView.getAdapter();
            return a == null ? 0 : a.getItemCount();
        }

        public View findViewByPosition(int position) {
            ViewHolder h = mRecyclerView == null ? null : mRecyclerView.findViewHolderForLayoutPosition(position);
            return h == null ? null : h.itemView;
        }

        public int getPosition(View view) {
            return mRecyclerView == null ? NO_POSITION : mRecyclerView.getChildLayoutPosition(view);
        }

        public int getWidth() {
            return mRecyclerView == null ? 0 : mRecyclerView.getWidth();
        }

        public int getHeight() {
            return mRecyclerView == null ? 0 : mRecyclerView.getHeight();
        }

        abstract void onMeasure(int widthSpec, int heightSpec);

        abstract void layoutChildren();

        // largest scroll offset along the scrolling axis
        abstract int maxScroll();

        // scroll offset that brings the item at position into view, from the current one
        abstract int scrollForPosition(int position, int current);
    }
}
