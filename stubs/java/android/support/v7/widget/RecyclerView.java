package android.support.v7.widget;

// Stand-in for the old support library's android.support.v7.widget.RecyclerView: the androidx one.

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the support library's RecyclerView, there is no (Context, AttributeSet, int) constructor.
 */
public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
