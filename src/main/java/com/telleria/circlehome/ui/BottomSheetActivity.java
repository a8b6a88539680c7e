/*
 * Hosts one bottom sheet holding a list. The sheet is hideable, skips the collapsed state and
 * opens expanded, and the callback finishes the screen as soon as the sheet reaches collapsed or
 * hidden. dispatchTouchEvent checks each first touch against the sheet's on-screen rectangle
 * before any view receives it.
 */
package com.telleria.circlehome.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.telleria.circlehome.R;

import app.support.Logger;

/**
 * A list of options in a bottom sheet over the previous screen. The sheet opens expanded;
 * dragging it down, back or a touch outside it closes the screen.
 */
public abstract class BottomSheetActivity extends FadeTransitionActivity {
    private static final String TAG = BottomSheetActivity.class.getCanonicalName();

    protected RecyclerView recyclerView;
    protected View bottomSheet;
    private BottomSheetBehavior<View> bottomSheetBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottomsheet);
        bottomSheet = findViewById(R.id.bottomsheetcontainer);
        recyclerView = (RecyclerView) findViewById(R.id.rvBottomSheet);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // With hiding allowed and collapse skipped, dragging the sheet down takes it straight to
        // hidden.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                Logger.logDebug(TAG, "onStateChanged newState=" + newState);
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    // Collapsed is handled like hidden, so either state ends the screen.
                    case BottomSheetBehavior.STATE_HIDDEN:
                        finish();
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float slideOffset) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the expanded sheet closes the screen.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && bottomSheetBehavior != null
                && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            Rect outRect = new Rect();
            // Raw coordinates are relative to the screen, matching the global rectangle they are
            // compared with.
            bottomSheet.getGlobalVisibleRect(outRect);
            if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                finish();
                // Returning true consumes the touch, so the views beneath do not react to it.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
