/*
 * A RecyclerView that turns a downward pull past the top of its list into pull-to-refresh, drawing
 * two floating icons, a background disc and a tinted refresh glyph, in a parent view group the
 * caller passes to addOverScrollViews. Overscroll is detected either by onOverScrolled or by the
 * layout manager seeing unconsumed upward scroll, which sets overScrolling and takes the last
 * touch point as the drag origin. The touch listener then moves and rotates the icons with the
 * finger and arms refreshPending once the drag reaches pullDistance. On release an armed pull runs
 * an async query under a spinning animation; otherwise the icons slide back above the top.
 */
package com.telleria.circlehome.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.InstanceRegistry;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NetworkUtils;
import app.support.Logger;

public class OverScrollRecyclerView extends RecyclerView {
    private static final String TAG = OverScrollRecyclerView.class.getCanonicalName();
    /**
     * Application context, used for the layout manager and for the session call in the refresh
     * failure path.
     */
    private Context appContext;

    private Point screenSize;
    private int iconSize;
    private int iconHalfSize;
    private int centerX;
    /**
     * Drag distance in pixels at which a refresh arms: two icon sizes plus a fifth of the screen
     * height.
     */
    private float pullDistance;

    private ImageView backgroundIcon;
    private ImageView refreshIcon;
    /**
     * True from the moment overscroll is detected until ACTION_UP; while true the touch listener
     * consumes events and moves the icons.
     */
    private boolean overScrolling;
    private boolean refreshPending;
    /**
     * Raw screen coordinates of the latest event, written by both the listener and
     * onInterceptTouchEvent, so whichever overscroll detector fires first can copy them into downX
     * and downY.
     */
    private float lastTouchX;
    private float lastTouchY;
    private float downX;
    private float downY;
    /**
     * Captured before each animation; cancelEvaluator starts its slide from iconStartY.
     */
    private float iconStartX;
    private float iconStartY;
    /**
     * Wall-clock start of the refresh spinner; refreshEvaluator times its phases from this rather
     * than from the animator's fraction.
     */
    private long animationStartTime;

    private RetryableCommand refreshListener;

    /**
     * The single running animation; each new animation calls cancelAnimation first so two
     * evaluators never move the icons at once.
     */
    private ObjectAnimator animator;
    private static final Object animationTarget = new Object();

    /**
     * Evaluators here position the icons as a side effect on every frame; the animated value
     * itself is not used for drawing. This one slides the icons from pullDistance up to iconSize
     * over 160 ms, then holds them there and spins the glyph one turn per 1200 ms while its alpha
     * pulses.
     */
    private TypeEvaluator<Float> refreshEvaluator = new TypeEvaluator<Float>() {
        long lastLogTime = 0;
        @Override
        public Float evaluate(float fraction, Float startValue, Float endValue) {
            long currentTime = System.currentTimeMillis();
            // evaluate runs every frame, so logging is throttled to once per 200 ms.
            if (currentTime - lastLogTime >= 200) {
                Logger.logDebug(TAG, "mRefreshEvaluator evaluate");
                lastLogTime = currentTime;
            }
            long elapsedTime = currentTime - animationStartTime;
            float elapsedFraction = elapsedTime;
            // Example: 80 ms elapsed gives fillFraction 0.5, so the icons sit halfway between
            // pullDistance and iconSize.
            float fillFraction = elapsedTime > 160 ? 1f : elapsedFraction / 160;
            float revertFraction = 1f - fillFraction;

            if (elapsedTime < 160) {
                backgroundIcon.setY(iconSize + (pullDistance - iconSize) * revertFraction);
                refreshIcon.setY(iconSize + (pullDistance - iconSize) * revertFraction);
            } else {
                backgroundIcon.setY(iconSize);
                refreshIcon.setY(iconSize);
                // Example: 760 ms elapsed gives (760 - 160) / 1200 = 0.5, so rotation 180 degrees
                // and alpha (sin(pi) + 1) / 2 = 0.5; at 460 ms it is 0.25, 90 degrees and full
                // alpha.
                float rotationFraction = (elapsedFraction - 160) / 1200;
                refreshIcon.setRotation(rotationFraction * 360);
                float fadeFraction = ((float) Math.sin(2 * Math.PI * rotationFraction) + 1) * 0.5f;
                refreshIcon.setAlpha(fadeFraction);
            }
            backgroundIcon.setX(centerX - iconHalfSize);
            refreshIcon.setX(centerX - iconHalfSize);
            backgroundIcon.setAlpha(1f);
            invalidate();
            return fraction;
        }
    };
    /**
     * Moves both icons linearly from iconStartY to -iconSize and fades only the glyph. Example
     * with iconStartY 300 and iconSize 108: currentY is 408, so fraction 0 gives 300, 0.5 gives 96
     * and 1 gives -108, just above the top.
     */
    private TypeEvaluator<Float> cancelEvaluator = new TypeEvaluator<Float>() {
        @Override
        public Float evaluate(float fraction, Float startValue, Float endValue) {
            Logger.logDebug(TAG, "mCancelEvaluator evaluate");
            float eased = 1f - fraction;
            float currentY = iconStartY + iconSize;

            float nextYPos = -iconSize + (currentY * eased);
            backgroundIcon.setY(nextYPos);
            refreshIcon.setY(nextYPos);
            backgroundIcon.setX(centerX - iconHalfSize);
            refreshIcon.setX(centerX - iconHalfSize);
            refreshIcon.setAlpha(eased);
            return fraction;
        }
    };

    public OverScrollRecyclerView(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();

        // The custom layout manager reports unconsumed upward scroll, a second path into
        // overscroll besides onOverScrolled.
        setLayoutManager(new OverScrollLayoutManager(appContext));

        this.refreshPending = false;
        this.screenSize = CircleUiUtils.getDisplaySize(context);
        this.iconSize = (int) CircleUiUtils.dpToPx(context, 36);
        this.iconHalfSize = iconSize / 2;
        this.centerX = screenSize.x / 2;
        this.backgroundIcon = new ImageView(context);
        backgroundIcon.setImageResource(R.drawable.avatarbg_white);
        // A fresh ImageView normally has no layout params yet; both branches end with a square of
        // iconSize.
        ViewGroup.LayoutParams bgLayoutParams = backgroundIcon.getLayoutParams();
        if (bgLayoutParams == null) {
            bgLayoutParams = new ViewGroup.LayoutParams(iconSize, iconSize);
        } else {
            bgLayoutParams.width = bgLayoutParams.height = iconSize;
        }
        backgroundIcon.setLayoutParams(bgLayoutParams);
        backgroundIcon.setX(centerX - iconHalfSize);
        // Icons start parked one icon height above the top edge, out of view.
        backgroundIcon.setY(-iconSize);

        this.refreshIcon = new ImageView(context);
        refreshIcon.setImageResource(R.drawable.ic_refresh_black_48dp);

        // Must run after refreshIcon is created, since setLoadIconColor tints that view.
        CircleProfile profile = CircleProfile.getEditableInstance(context);
        int color = profile.getColorForAgeCategory(getContext());
        this.setLoadIconColor(color);

        ViewGroup.LayoutParams iconLayoutParams = refreshIcon.getLayoutParams();
        if (iconLayoutParams == null) {
            iconLayoutParams = new ViewGroup.LayoutParams(iconSize, iconSize);
        } else {
            iconLayoutParams.width = iconLayoutParams.height = iconSize;
        }
        refreshIcon.setLayoutParams(iconLayoutParams);
        refreshIcon.setX(centerX - iconHalfSize);
        refreshIcon.setY(-iconSize);
        int padding = (int) CircleUiUtils.dpToPx(context, 4);
        refreshIcon.setPadding(padding, padding, padding, padding);

        // Example: 36 dp at density 3 is 108 px, so with a 2000 px screen height this is 216 + 400
        // = 616 px.
        this.pullDistance = iconSize * 2f + 0.2f * screenSize.y;

        overScrolling = false;
        // Keeps overscroll reporting on even when the content does not fill the list.
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);


        this.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                Logger.logDebug(TAG, "list onTouch action="+action+", overscroll? " + overScrolling);

                float touchX = motionEvent.getRawX();
                float touchY = motionEvent.getRawY();
                lastTouchX = touchX;
                lastTouchY = touchY;

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // Once refreshPending is set, further moves skip this block, so the icons
                        // stay at full pull and the refresh stays armed until release.
                        if (overScrolling && !refreshPending) {
                            float scrollX = touchX - downX;
                            float scrollY = touchY - downY;
                            // Clamps the drag to the range -iconSize to pullDistance; only
                            // reaching the upper bound arms a refresh.
                            if (scrollY >= pullDistance) {
                                scrollY = pullDistance;
                                refreshPending = true;
                            } else if (scrollY < -iconSize) {
                                scrollY = -iconSize;
                                refreshPending = false; // in case moved to top then back to lower
                            } else {
                                refreshPending = false;
                            }

                            // Example: a 308 px drag with pullDistance 616 gives fraction 0.5, a
                            // -180 degree spin, glyph alpha 0.5 and icon top -108 + 308 = 200.
                            float fraction =  scrollY / pullDistance ;
                            float rotation = -360 * fraction;
                            backgroundIcon.setX(centerX - iconHalfSize);
                            refreshIcon.setX(centerX - iconHalfSize);
                            backgroundIcon.setY(-iconSize + scrollY);
                            refreshIcon.setY(-iconSize + scrollY);
                            backgroundIcon.setAlpha(1f); // static
                            refreshIcon.setAlpha(fraction);
                            refreshIcon.setRotation(rotation);

                            Logger.logDebug(TAG, String.format("touch move down={%f, %f} move={%f, %f} fraction=%f rotate=%f deltaX=%f deltaY=%f",
                                    downX, downY, touchX, touchY, fraction, rotation, scrollX, scrollY));
                        }
                        break;
                    // The flag is cleared before returning, so the up event is not consumed and
                    // RecyclerView sees the gesture end.
                    case MotionEvent.ACTION_UP:
                        overScrolling = false;
                        if (refreshPending) {
                            startRefresh();
                        } else {
                            animateBackToStart();
                        }
                        break;
                }
                // Returning true while overscrolling consumes moves so the list does not scroll
                // under the pull.
                return overScrolling;
            }
        });
    }

    /**
     * Counterpart to addOverScrollViews, taking the icons out of the same parent.
     */
    public void removeOverScrollViews(ViewGroup parent) {
        parent.removeView(backgroundIcon);
        parent.removeView(refreshIcon);
    }

    /**
     * The second setDuration replaces the first, so with one repeat the spinner runs at most 30
     * seconds unless animateBackToStart cancels it when the query ends.
     */
    protected void startRefreshAnimation() {
        cancelAnimation();

        iconStartX = backgroundIcon.getX();
        iconStartY = backgroundIcon.getY();

        // Create a spinner while we're doing the refresh
        animationStartTime = System.currentTimeMillis();
        animator = ObjectAnimator.ofFloat(animationTarget, "foo", 0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(1);
        animator.setDuration(15000); // large value, cancelled when done
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setEvaluator(refreshEvaluator);
        animator.start();
    }

    /**
     * Read by OverScrollLayoutManager to seed the drag origin.
     */
    public float getLastTouchX() { return lastTouchX; }
    public float getLastTouchY() { return lastTouchY; }

    @Override
    public void invalidate() {
        super.invalidate();
        if (backgroundIcon != null) {
            backgroundIcon.invalidate();
        }
        if (refreshIcon != null) {
            refreshIcon.invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Logger.logDebug(TAG, "onInterceptTouchEvent");
        int action = motionEvent.getAction();
        Logger.logDebug(TAG, "list onInterceptTouchEvent action="+action+", overscroll? " + overScrolling);

        lastTouchX = motionEvent.getRawX();
        lastTouchY = motionEvent.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();

                // Reset views on every touch
                backgroundIcon.setY(-iconSize);
                refreshIcon.setY(-iconSize);
                refreshPending = false;
                break;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Logger.logDebug(TAG, "onOverScrolled");
        if (((LinearLayoutManager)getLayoutManager()).findFirstCompletelyVisibleItemPosition() != 0) {
            Logger.logDebug(TAG, "Canceling overscroll at end of list.");
            overScrolling = false;
            return;
        }

        // The origin is taken only on entry, so later callbacks during the same pull do not move
        // it and the drag keeps measuring from where it began.
        if (overScrolling) {
            Logger.logDebug(TAG, "Already overscrolling, not resetting down coords");
            return;
        } else {
            overScrolling = true;
            downX = lastTouchX;
            downY = lastTouchY;
        }
        Logger.logDebug(TAG, String.format("onOverScrolled(%d, %d, %b, %b) mIsOverScrolling=%b",
                scrollX, scrollY, clampedX, clampedY, overScrolling));
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * These setters let the inner layout manager start an overscroll the same way onOverScrolled
     * does.
     */
    public void setDownX(float downX) {
        this.downX = downX;
    }

    public void setDownY(float downY) {
        this.downY = downY;
    }

    public void setIsOverScrolling(boolean isOverScrolling) {
        this.overScrolling = isOverScrolling;
    }

    /**
     * SRC_IN recolours the glyph's opaque pixels with the given colour value; the constructor
     * passes the profile's age-category colour.
     */
    public void setLoadIconColor(int colorId) {
        refreshIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Receives the query result after this view has started its own reset animation.
     */
    public void setRefreshResultListener(RetryableCommand listener) {
        this.refreshListener = listener;
    }

    /**
     * The icons show only once added here; their X and Y are set absolutely in that parent,
     * centred on half the screen width.
     */
    public void addOverScrollViews(ViewGroup parent) {
        Logger.logDebug(TAG, "addOverScrollViewsToViewGroup");
        parent.addView(backgroundIcon);
        parent.addView(refreshIcon);
    }

    /**
     * Starts from wherever the icons currently are, whether mid-drag or at rest after a refresh.
     */
    protected void animateBackToStart() {
        cancelAnimation();

        iconStartX = backgroundIcon.getX();
        iconStartY = backgroundIcon.getY();

        animator = ObjectAnimator.ofFloat(animationTarget, "foo", 0f, 1f);
        animator.setDuration(160);
        animator.setEvaluator(cancelEvaluator);
        animator.start();
    }

    /**
     * post runs the reset animation on the view's UI thread, whichever thread delivers the
     * callback.
     */
    protected void startRefresh() {
        InstanceRegistry.resetAll();
        cancelAnimation();
        startRefreshAnimation();
        CircleMediator.queryAllAsync(getContext(), new RetryableCommand(){
            @Override
            public void onSuccess(String result) {
                Logger.logDebug(TAG, "onSuccess result="+result);
                post(new Runnable() {
                    @Override
                    public void run() {
                        animateBackToStart();
                    }
                });
                if (refreshListener != null) {
                    refreshListener.onSuccess(result);
                }

                Logger.logDebug(TAG, "onSuccess notify async update");
                // Only success broadcasts the update action; failure instead clears the session
                // address and sends nothing.
                Intent intent = new Intent();
                intent.setAction("com.telleria.circlehome.ACTION_ASYNCUPDATE_READY");
                LocalBroadcastManager.getInstance(CircleHomeApplication.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure(String error) {
                Logger.logDebug(TAG, "onFailure error="+error);
                NetworkUtils.invalidateSessionCircleIp(appContext);

                post(new Runnable() {
                    @Override
                    public void run() {
                        animateBackToStart();
                    }
                });

                if (refreshListener != null) {
                    refreshListener.onFailure(error);
                }
            }

        }, true);
    }

    /**
     * cancel leaves the icons where the last frame put them; the next animation or touch
     * repositions them.
     */
    public void cancelAnimation() {
        if (animator != null) {
            if (animator.isStarted()) {
                animator.cancel();
            }
        }
    }

    /**
     * Hides by alpha only; the views stay in their parent, and the next move or refresh frame sets
     * alpha again.
     */
    public void hideOverScrollViews() {
        Logger.logDebug(TAG, "hideOverScrollViews");
        if (backgroundIcon != null) {
            backgroundIcon.setAlpha(0.0f);
        }
        if (refreshIcon != null) {
            refreshIcon.setAlpha(0.0f);
        }
    }

    public boolean isOverScrolling() {
        return overScrolling;
    }

    /**
     * An inner class, so it can read and set the enclosing view's overscroll state.
     */
    public class OverScrollLayoutManager extends LinearLayoutManager {

        public OverScrollLayoutManager(Context context) {
            super(context);
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            Logger.logDebug(TAG, "scrollVerticallyBy");
            int consumed = super.scrollVerticallyBy(dy, recycler, state);
            int overScroll = dy - consumed;
            if (overScroll < 0) {
                Logger.logDebug(TAG, "overscroll" + overScroll);
                if (isOverScrolling()) {
                    Logger.logDebug(TAG, "Already overscrolling, not resetting down coords");
                } else {
                    setIsOverScrolling(true);
                    setDownX(getLastTouchX());
                    setDownY(getLastTouchY());
                }
            }
            return consumed;
        }
    }

}
