package com.google.android.material.navigation;

// Stand-in for com.google.android.material.navigation.NavigationView: the drawer panel, a
// FrameLayout holding the drawer's rows as declared in the layout.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NavigationView extends FrameLayout {
    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A fixed white background stands in for the real class's themed background.
        if (getBackground() == null) {
            setBackgroundColor(0xFFFFFFFF);
        }
        setClickable(true);
    }
}
