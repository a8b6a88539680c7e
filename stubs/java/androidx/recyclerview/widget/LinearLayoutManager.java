package androidx.recyclerview.widget;

// Stand-in for androidx.recyclerview.widget.LinearLayoutManager: stacks the RecyclerView's items
// in one row or column and scrolls along it.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int mOrientation;
    private boolean mReverseLayout;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        mReverseLayout = reverseLayout;
    }

    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // attrs are ignored, so an inflated manager is always vertical and not reversed; androidx
        // reads orientation, reverseLayout and stackFromEnd from them.
        this(context, VERTICAL, false);
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    public boolean getReverseLayout() {
        return mReverseLayout;
    }

    public void setReverseLayout(boolean reverseLayout) {
        mReverseLayout = reverseLayout;
        if (mRecyclerView != null) {
            mRecyclerView.requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation != VERTICAL || mRecyclerView == null) {
            return 0;
        }
        return mRecyclerView.offsetContent(dy, true);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation != HORIZONTAL || mRecyclerView == null) {
            return 0;
        }
        return mRecyclerView.offsetContent(dx, false);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (mRecyclerView == null) {
            return;
        }
        View v = findViewByPosition(position);
        if (v == null || mRecyclerView.isLayoutRequested()) {
            scrollToPosition(position);
            return;
        }
        boolean vertical = mOrientation == VERTICAL;
        int target = (vertical ? v.getTop() - mRecyclerView.getPaddingTop() : v.getLeft() - mRecyclerView.getPaddingLeft()) - offset;
        int cur = vertical ? mRecyclerView.getScrollY() : mRecyclerView.getScrollX();
        mRecyclerView.scrollByInternal(vertical ? 0 : target - cur, vertical ? target - cur : 0);
    }

    @Override
    public void scrollToPosition(int position) {
        if (mRecyclerView != null && !mRecyclerView.isLayoutRequested() && findViewByPosition(position) != null) {
            boolean vertical = mOrientation == VERTICAL;
            int cur = vertical ? mRecyclerView.getScrollY() : mRecyclerView.getScrollX();
            int target = Math.max(0, Math.min(scrollForPosition(position, cur), maxScroll()));
            mRecyclerView.scrollByInternal(vertical ? 0 : target - cur, vertical ? target - cur : 0);
            return;
        }
        super.scrollToPosition(position);
    }

    // ---- visibility queries ----

    public int findFirstVisibleItemPosition() {
        return find(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return find(true, true);
    }

    public int findLastVisibleItemPosition() {
        return find(false, false);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return find(false, true);
    }

    private int find(boolean first, boolean completely) {
        RecyclerView rv = mRecyclerView;
        if (rv == null) {
            return RecyclerView.NO_POSITION;
        }
        int n = rv.mHolders.size();
        int vpStart = viewportStart(), vpEnd = viewportEnd();
        for (int k = 0; k < n; k++) {
            int i = first ? k : n - 1 - k;
            View v = rv.mHolders.get(i).itemView;
            if (v.getVisibility() == View.GONE) {
                continue;
            }
            int s = start(v), e = end(v);
            boolean visible = completely ? (s >= vpStart && e <= vpEnd) : (e > vpStart && s < vpEnd);
            if (visible) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private int start(View v) {
        return mOrientation == VERTICAL ? v.getTop() : v.getLeft();
    }

    private int end(View v) {
        return mOrientation == VERTICAL ? v.getBottom() : v.getRight();
    }

    private int viewportStart() {
        RecyclerView rv = mRecyclerView;
        return mOrientation == VERTICAL ? rv.getScrollY() + rv.getPaddingTop() : rv.getScrollX() + rv.getPaddingLeft();
    }

    private int viewportEnd() {
        RecyclerView rv = mRecyclerView;
        return mOrientation == VERTICAL ? rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom()
                : rv.getScrollX() + rv.getWidth() - rv.getPaddingRight();
    }

    // ---- measure and layout ----

    @Override
    void onMeasure(int widthSpec, int heightSpec) {
        RecyclerView rv = mRecyclerView;
        boolean vertical = mOrientation == VERTICAL;
        int padH = rv.getPaddingLeft() + rv.getPaddingRight();
        int padV = rv.getPaddingTop() + rv.getPaddingBottom();
        int total = 0, cross = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) c.getLayoutParams();
            int mh = lp.leftMargin + lp.rightMargin, mv = lp.topMargin + lp.bottomMargin;
            int cw, ch;
            if (vertical) {
                cw = ViewGroup.getChildMeasureSpec(widthSpec, padH + mh, lp.width);
                ch = alongSpec(heightSpec, padV + mv, lp.height);
            } else {
                cw = alongSpec(widthSpec, padH + mh, lp.width);
                ch = ViewGroup.getChildMeasureSpec(heightSpec, padV + mv, lp.height);
            }
            c.measure(cw, ch);
            if (vertical) {
                total += c.getMeasuredHeight() + mv;
                cross = Math.max(cross, c.getMeasuredWidth() + mh);
            } else {
                total += c.getMeasuredWidth() + mh;
                cross = Math.max(cross, c.getMeasuredHeight() + mv);
            }
        }
        int w, h;
        if (vertical) {
            w = View.resolveSize(Math.max(cross + padH, rv.minWidth()), widthSpec);
            h = View.resolveSize(Math.max(total + padV, rv.minHeight()), heightSpec);
        } else {
            w = View.resolveSize(Math.max(total + padH, rv.minWidth()), widthSpec);
            h = View.resolveSize(Math.max(cross + padV, rv.minHeight()), heightSpec);
        }
        rv.setMeasuredDimensionInternal(w, h);
    }

    // measure spec along the scrolling axis: items may be as long as they like
    private static int alongSpec(int parentSpec, int used, int size) {
        if (size >= 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        int mode = View.MeasureSpec.getMode(parentSpec);
        int avail = Math.max(0, View.MeasureSpec.getSize(parentSpec) - used);
        if (size == ViewGroup.LayoutParams.MATCH_PARENT && mode != View.MeasureSpec.UNSPECIFIED) {
            return View.MeasureSpec.makeMeasureSpec(avail, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    void layoutChildren() {
        RecyclerView rv = mRecyclerView;
        boolean vertical = mOrientation == VERTICAL;
        int n = rv.getChildCount();
        int pos = vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        for (int k = 0; k < n; k++) {
            View c = rv.getChildAt(mReverseLayout ? n - 1 - k : k);
            if (c.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) c.getLayoutParams();
            int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
            if (vertical) {
                int l = rv.getPaddingLeft() + lp.leftMargin;
                int t = pos + lp.topMargin;
                c.layout(l, t, l + w, t + h);
                pos = t + h + lp.bottomMargin;
            } else {
                int l = pos + lp.leftMargin;
                int t = rv.getPaddingTop() + lp.topMargin;
                c.layout(l, t, l + w, t + h);
                pos = l + w + lp.rightMargin;
            }
        }
        mContentExtent = pos + (vertical ? rv.getPaddingBottom() : rv.getPaddingRight());
        if (mReverseLayout) {
            // reversed lists are anchored at their end
            int size = vertical ? rv.getHeight() : rv.getWidth();
            if (mContentExtent < size) {
                int shift = size - mContentExtent;
                for (int i = 0; i < n; i++) {
                    View c = rv.getChildAt(i);
                    if (vertical) {
                        c.offsetTopAndBottom(shift);
                    } else {
                        c.offsetLeftAndRight(shift);
                    }
                }
                mContentExtent = size;
            }
        }
    }

    @Override
    int maxScroll() {
        RecyclerView rv = mRecyclerView;
        int size = mOrientation == VERTICAL ? rv.getHeight() : rv.getWidth();
        return Math.max(0, mContentExtent - size);
    }

    @Override
    int scrollForPosition(int position, int current) {
        View v = findViewByPosition(position);
        if (v == null) {
            return current;
        }
        RecyclerView rv = mRecyclerView;
        boolean vertical = mOrientation == VERTICAL;
        int padStart = vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
        int padEnd = vertical ? rv.getPaddingBottom() : rv.getPaddingRight();
        int size = vertical ? rv.getHeight() : rv.getWidth();
        int s = start(v), e = end(v);
        if (s - current < padStart) {
            return s - padStart;
        }
        if (e - current > size - padEnd) {
            return Math.min(s - padStart, e - (size - padEnd));
        }
        return current;
    }
}
