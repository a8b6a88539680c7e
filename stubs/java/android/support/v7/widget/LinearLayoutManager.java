package android.support.v7.widget;

// Stand-in for the old support library's android.support.v7.widget.LinearLayoutManager: the
// androidx one.

import android.content.Context;

/**
 * Unlike the support library's class, there is no (Context, AttributeSet, int, int) constructor.
 */
public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
