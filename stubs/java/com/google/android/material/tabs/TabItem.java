package com.google.android.material.tabs;

// Stand-in for com.google.android.material.tabs.TabItem: a layout-only placeholder; TabLayout
// turns each one declared inside it into a tab (text, icon or custom layout).

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TabItem extends View {
    // sorted, as obtainStyledAttributes wants
    private static final int[] ATTRS = {android.R.attr.icon, android.R.attr.layout, android.R.attr.text};

    public final CharSequence text;
    public final Drawable icon;
    public final int customLayout;

    public TabItem(Context context) {
        this(context, null);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        icon = a.getDrawable(0);
        customLayout = a.getResourceId(1, 0);
        text = a.getText(2);
        a.recycle();
    }
}
