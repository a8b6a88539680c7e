package com.google.android.material.tabs;

// Stand-in for com.google.android.material.tabs.TabLayout: a row of tabs (fixed, filling the
// width) with a selection indicator; a tap selects a tab and tells the listeners.

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface BaseOnTabSelectedListener<T extends Tab> {
        void onTabSelected(T tab);

        void onTabUnselected(T tab);

        void onTabReselected(T tab);
    }

    public interface OnTabSelectedListener extends BaseOnTabSelectedListener<Tab> {
    }

    public static class Tab {
        public static final int INVALID_POSITION = -1;

        TabLayout parent;
        TabView view;
        private CharSequence text;
        private Drawable icon;
        private View customView;
        private Object tag;
        private CharSequence contentDesc;
        private int position = INVALID_POSITION;

        public Tab() {
        }

        public int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        public CharSequence getText() {
            return text;
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            updateView();
            return this;
        }

        public Tab setText(int resId) {
            if (parent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            return setText(parent.getResources().getText(resId));
        }

        public Drawable getIcon() {
            return icon;
        }

        public Tab setIcon(Drawable icon) {
            this.icon = icon;
            updateView();
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public Tab setCustomView(View view) {
            customView = view;
            updateView();
            return this;
        }

        public Tab setCustomView(int resId) {
            if (parent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            return setCustomView(LayoutInflater.from(parent.getContext()).inflate(resId, view, false));
        }

        public Object getTag() {
            return tag;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Tab setContentDescription(CharSequence contentDesc) {
            this.contentDesc = contentDesc;
            updateView();
            return this;
        }

        public CharSequence getContentDescription() {
            return contentDesc;
        }

        public void select() {
            if (parent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            parent.selectTab(this);
        }

        public boolean isSelected() {
            return parent != null && parent.getSelectedTabPosition() == position && position != INVALID_POSITION;
        }

        void updateView() {
            if (view != null) {
                view.update();
            }
        }
    }

    // the view of one tab: its text and icon, or its custom view
    final class TabView extends LinearLayout {
        final Tab tab;
        private final TextView textView;
        private final ImageView iconView;
        private View custom;

        TabView(Context context, Tab tab) {
            super(context);
            this.tab = tab;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
            int pad = dp(12);
            setPadding(pad, 0, pad, 0);
            setMinimumHeight(dp(48));
            iconView = new ImageView(context);
            addView(iconView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView = new TextView(context);
            textView.setAllCaps(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(2);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TabLayout.this.isEnabled()) {
                        TabView.this.tab.select();
                    }
                }
            });
            update();
        }

        void update() {
            if (custom != tab.getCustomView()) {
                if (custom != null) {
                    removeView(custom);
                }
                custom = tab.getCustomView();
                if (custom != null) {
                    if (custom.getParent() instanceof ViewGroup) {
                        ((ViewGroup) custom.getParent()).removeView(custom);
                    }
                    addView(custom);
                }
            }
            boolean hasCustom = custom != null;
            textView.setText(tab.getText());
            textView.setTextColor(mTabTextColors);
            textView.setVisibility(!hasCustom && tab.getText() != null ? VISIBLE : GONE);
            iconView.setImageDrawable(tab.getIcon());
            iconView.setVisibility(!hasCustom && tab.getIcon() != null ? VISIBLE : GONE);
            setContentDescription(tab.getContentDescription() != null ? tab.getContentDescription() : tab.getText());
        }
    }

    // the row of tab views, drawing the indicator under the selected one
    private final class SlidingTabStrip extends LinearLayout {
        private final Paint paint = new Paint();

        SlidingTabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            int sel = getSelectedTabPosition();
            if (sel >= 0 && sel < getChildCount()) {
                View v = getChildAt(sel);
                paint.setColor(mIndicatorColor);
                canvas.drawRect(v.getLeft(), getHeight() - mIndicatorHeight, v.getRight(), getHeight(), paint);
            }
        }
    }

    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final ArrayList<BaseOnTabSelectedListener> mListeners = new ArrayList<>();
    private final SlidingTabStrip mStrip;
    private Tab mSelected;
    private ColorStateList mTabTextColors;
    private int mIndicatorColor;
    private final int mIndicatorHeight;
    private int mMode = MODE_FIXED;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Layout attributes such as tabMode, tabTextColor or tabIndicatorColor are not read here,
     * unlike the real class; the indicator takes the theme's colorAccent and the text colors are
     * fixed.
     */
    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mIndicatorHeight = dp(2);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        mIndicatorColor = a.getColor(0, 0xFF008577);
        a.recycle();
        mTabTextColors = colors(0x8A000000, 0xDE000000);
        mStrip = new SlidingTabStrip(context);
        super.addView(mStrip, 0, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static ColorStateList colors(int normal, int selected) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{selected, normal});
    }

    // ---- tabs ----

    public Tab newTab() {
        Tab tab = new Tab();
        tab.parent = this;
        tab.view = new TabView(getContext(), tab);
        return tab;
    }

    public void addTab(Tab tab) {
        addTab(tab, mTabs.isEmpty());
    }

    public void addTab(Tab tab, boolean setSelected) {
        addTab(tab, mTabs.size(), setSelected);
    }

    public void addTab(Tab tab, int position) {
        addTab(tab, position, mTabs.isEmpty());
    }

    public void addTab(Tab tab, int position, boolean setSelected) {
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        mTabs.add(position, tab);
        for (int i = position; i < mTabs.size(); i++) {
            mTabs.get(i).setPosition(i);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                mMode == MODE_FIXED ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = mMode == MODE_FIXED ? 1f : 0f;
        mStrip.addView(tab.view, position, lp);
        tab.view.setEnabled(isEnabled());
        if (setSelected) {
            tab.select();
        }
    }

    /**
     * Removed tabs keep their parent and view here, so one can be added back; the real class
     * resets them, so re-adding one throws.
     */
    public void removeAllTabs() {
        mStrip.removeAllViews();
        for (Tab t : mTabs) {
            t.setPosition(Tab.INVALID_POSITION);
        }
        mTabs.clear();
        mSelected = null;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= mTabs.size() ? null : mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mSelected != null ? mSelected.getPosition() : -1;
    }

    @SuppressWarnings("unchecked")
    public void selectTab(Tab tab) {
        Tab current = mSelected;
        ArrayList<BaseOnTabSelectedListener> listeners = new ArrayList<>(mListeners);
        if (current == tab) {
            if (current != null) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    listeners.get(i).onTabReselected(tab);
                }
            }
            return;
        }
        mSelected = tab;
        for (Tab t : mTabs) {
            t.view.setSelected(t == tab);
        }
        // The indicator jumps to the new tab on the next draw; the real class slides it over with
        // an animation.
        mStrip.invalidate();
        if (tab != null && tab.view.getWidth() > 0) {
            smoothScrollTo(Math.max(0, tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2), 0);
        }
        if (current != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabUnselected(current);
            }
        }
        if (tab != null) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTabSelected(tab);
            }
        }
    }

    // ---- listeners ----

    public void addOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        addOnTabSelectedListener((BaseOnTabSelectedListener) listener);
    }

    public void removeOnTabSelectedListener(BaseOnTabSelectedListener listener) {
        mListeners.remove(listener);
    }

    public void clearOnTabSelectedListeners() {
        mListeners.clear();
    }

    // ---- look ----

    public void setTabTextColors(int normalColor, int selectedColor) {
        setTabTextColors(colors(normalColor, selectedColor));
    }

    public void setTabTextColors(ColorStateList textColor) {
        mTabTextColors = textColor;
        for (Tab t : mTabs) {
            t.updateView();
        }
    }

    public ColorStateList getTabTextColors() {
        return mTabTextColors;
    }

    public void setSelectedTabIndicatorColor(int color) {
        mIndicatorColor = color;
        mStrip.invalidate();
    }

    public void setTabMode(int mode) {
        mMode = mode;
        for (Tab t : mTabs) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.view.getLayoutParams();
            lp.width = mode == MODE_FIXED ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.weight = mode == MODE_FIXED ? 1f : 0f;
            t.view.setLayoutParams(lp);
        }
    }

    public int getTabMode() {
        return mMode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Tab t : mTabs) {
            t.view.setEnabled(enabled);
        }
    }

    // ---- TabItem children from XML ----

    @Override
    public void addView(View child) {
        addViewInternal(child);
    }

    @Override
    public void addView(View child, int index) {
        addViewInternal(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addViewInternal(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addViewInternal(child);
    }

    private void addViewInternal(View child) {
        if (!(child instanceof TabItem)) {
            throw new IllegalArgumentException("Only TabItem instances can be added to TabLayout");
        }
        TabItem item = (TabItem) child;
        Tab tab = newTab();
        if (item.text != null) {
            tab.setText(item.text);
        }
        if (item.icon != null) {
            tab.setIcon(item.icon);
        }
        if (item.customLayout != 0) {
            tab.setCustomView(item.customLayout);
        }
        if (!android.text.TextUtils.isEmpty(item.getContentDescription())) {
            tab.setContentDescription(item.getContentDescription());
        }
        addTab(tab);
    }
}
