/*
 * Adds a pull-to-refresh indicator to a list: a white round background and a tinted refresh icon,
 * which the host must place in a parent view with addViewsTo. onInterceptTouchEvent records where
 * each gesture starts, and onOverScrolled marks the pull as active only while the list is at its
 * top. The touch listener then moves, fades and turns the icon with the finger. On release, a pull
 * of at least pullDistance runs startRefresh, which spins the icon and queries through
 * CircleMediator; anything shorter runs animateBack. Both animations share the one animator field,
 * so starting either cancels the other.
 */
package com.telleria.circlehome.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NetworkUtils;

import app.support.Logger;

public class RefreshListView extends ListView {

	private static final String TAG = RefreshListView.class.getCanonicalName();

	/**
	 * The animators target this bare object, so the evaluators, not a property setter, move the
	 * icons; the animated value itself is ignored.
	 */
	private static final Object ANIM_TARGET = new Object(); 

	private Context appContext;
	private boolean refreshTriggered;
	private ImageView avatarBg;
	private ImageView refreshIcon;
	private int iconSize;
	private int iconRadius;
    private float downX;
    private float downY;
    private float rawTouchX;
    private float rawTouchY;
    private int centerX;
	private Point screenSize;
	private float pullDistance;
	private float savedX, savedY;
	private ObjectAnimator animator;
	private long animStartTime;
	private boolean overscrolling;
	private RetryableCommand refreshListener;
	
	private TypeEvaluator<Float> refreshEvaluator = new TypeEvaluator<Float>() {
		long lastLogTime = 0;

		@Override
		public Float evaluate(float fraction, Float startValue, Float endValue) {
			long now = System.currentTimeMillis();
			if (now - lastLogTime >= 200) {
				Logger.logDebug(TAG, "mRefreshEvaluator evaluate");
				lastLogTime = now;
			}
			// The spin is timed by the wall clock from animStartTime, not by fraction. For the
			// first 160 ms the icon slides from pullDistance up to iconSize, sitting halfway at
			// delta 80. After that it turns once per 1200 ms and its alpha follows (sin + 1) / 2;
			// at delta 460, f is 0.25, giving 90 degrees and full opacity.
			long delta = (now - animStartTime);
			float fracBack = (delta > 160) ? 1.0f : (float) delta / 160L;
			fracBack = 1.0f - fracBack;
			if (delta < 160) {
				avatarBg.setY(iconSize + fracBack * (pullDistance - iconSize));
				refreshIcon.setY(iconSize + fracBack * (pullDistance - iconSize));
			} else {
				avatarBg.setY(iconSize);
				refreshIcon.setY(iconSize);
				float f = (delta - 160f) / 1200f;
				refreshIcon.setRotation(360f * f);
				f = (float) Math.sin(2f * Math.PI * f);
				refreshIcon.setAlpha((f + 1f) * 0.5f); // fade in/out
			}
			avatarBg.setX(centerX - iconRadius);
			refreshIcon.setX(centerX - iconRadius);

			avatarBg.setAlpha(1f);
			invalidate();
			return fraction;
		}
	};

	private TypeEvaluator<Float> cancelEvaluator = new TypeEvaluator<Float>() {
		@Override
		public Float evaluate(float fraction, Float startValue, Float endValue) {
			Logger.logDebug(TAG, "mCancelEvaluator evaluate");
			float reverse = 1.0f - fraction;
			// At fraction 0, y is savedY; at fraction 1 it is −iconSize, which puts the icons just
			// above the parent's top edge. Only the refresh icon fades.
			float y = -iconSize + reverse * (savedY + iconSize);
			avatarBg.setY(y);
			refreshIcon.setY(y);
			avatarBg.setX(centerX - iconRadius);
			refreshIcon.setX(centerX - iconRadius);
			refreshIcon.setAlpha(reverse);
			return fraction;
		}
	};

	public RefreshListView(final Context context) {
		super(context);
		appContext = context.getApplicationContext();
		refreshTriggered = false;
		screenSize = CircleUiUtils.getDisplaySize(context);

		iconSize = (int) CircleUiUtils.dpToPx(context, 36);
		iconRadius = iconSize / 2;
		centerX = screenSize.x / 2;
		
		avatarBg = new ImageView(context);
		avatarBg.setImageResource(R.drawable.avatarbg_white);
		{
			ViewGroup.LayoutParams lp = avatarBg.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(iconSize, iconSize);
			} else {
				lp.width = lp.height = iconSize;
			}
			avatarBg.setLayoutParams(lp);
			avatarBg.setX(centerX - iconRadius);
			avatarBg.setY(-iconSize);
		}

		refreshIcon = new ImageView(context);
		refreshIcon.setImageResource(R.drawable.ic_refresh_black_48dp);
		setLoadIconColor(CircleProfile.getEditableInstance(context)
				.getColorForAgeCategory(getContext()));
		
		{
			ViewGroup.LayoutParams lp = refreshIcon.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(iconSize, iconSize);
			} else {
				lp.width = lp.height = iconSize;
			}
			refreshIcon.setLayoutParams(lp);
			refreshIcon.setX(centerX - iconRadius);
			refreshIcon.setY(-iconSize);
			int p = (int) CircleUiUtils.dpToPx(context, 4);
			refreshIcon.setPadding(p, p, p, p);
		}
		// At 1 px per dp and an 800 px tall screen this is 72 + 160 = 232 px, the drag needed to
		// trigger a refresh.
		pullDistance = iconSize * 2f + 0.2f * screenSize.y;

		overscrolling = false;
		// Always allowing overscroll keeps onOverScrolled firing, and that callback is what starts
		// a pull.
		setOverScrollMode(RefreshListView.OVER_SCROLL_ALWAYS);

		// To get up data during drag/fling
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				Logger.logDebug(TAG, "list onTouch action=" + action + ", overscroll? " + overscrolling);
				// track raw coordinates in case we're in the middle of drag
				float ex = event.getRawX();
				float ey = event.getRawY();
				rawTouchX = ex;
				rawTouchY = ey;
				
				if (action == MotionEvent.ACTION_MOVE) {
					// Only an active, untriggered pull moves the icons; once a refresh is
					// triggered they stay put until the finger lifts.
					if (overscrolling && !refreshTriggered) {
						float deltaX = ex - downX;
						float deltaY = ey - downY;
						// deltaY is clamped to [−iconSize, pullDistance]; with pullDistance 232
						// and 36 px icons, a 116 px drag gives fraction 0.5, rotation −180, alpha
						// 0.5 and y = −36 + 116 = 80.
						if (deltaY >= pullDistance) {
							deltaY = pullDistance;
							refreshTriggered = true;
						} else if (deltaY < -iconSize) {
							deltaY = -iconSize;
							refreshTriggered = false;
						} else {
							// between -iconSize and pullDistance exclusive
							refreshTriggered = false;
						}
						float fraction = deltaY / pullDistance;
						float rotation = -360f * fraction;
						avatarBg.setX(centerX - iconRadius);
						refreshIcon.setX(centerX - iconRadius);
						avatarBg.setY(-iconSize + deltaY);
						refreshIcon.setY(-iconSize + deltaY);
						avatarBg.setAlpha(1f);
						refreshIcon.setAlpha(fraction);
						refreshIcon.setRotation(rotation);
						Logger.logDebug(
								TAG,
								String.format(
										"touch move down={%f, %f} move={%f, %f} fraction=%f rotate=%f deltaX=%f deltaY=%f",
										downX, downY, ex, ey, fraction,
										rotation, deltaX, deltaY));
					}
				} else if (action == MotionEvent.ACTION_UP) {
					// overscrolling is cleared before deciding, so the lift itself is not consumed
					// and the next gesture must overscroll again to pull.
					overscrolling = false;
					if (refreshTriggered) {
						startRefresh();
					} else {
						animateBack();
					}
				}
				// Consuming moves during a pull keeps the list from scrolling under the finger.
				return overscrolling;
			}
		});
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// The icons live in another parent, so they are redrawn explicitly; the null checks cover
		// calls made before the constructor has created them.
		if (avatarBg != null) avatarBg.invalidate();
		if (refreshIcon != null) refreshIcon.invalidate();
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	int action = ev.getAction();
		Logger.logDebug(TAG, "list onInterceptTouchEvent action=" + action + ", overscroll? " + overscrolling);
		rawTouchX = ev.getRawX();
		rawTouchY = ev.getRawY();
		// Each new gesture resets the trigger, records its start point and hides the icons, while
		// super still decides interception as usual.
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getRawX();
			downY = ev.getRawY();
			avatarBg.setY(-iconSize);
			refreshIcon.setY(-iconSize);
			refreshTriggered = false;
		}
		return super.onInterceptTouchEvent(ev);
    }

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// Overscroll counts as a pull only at the top of the list; at any other position the pull
		// is dropped.
		if (getFirstVisiblePosition() != 0) {
			Logger.logDebug(TAG, "Canceling overscroll at end of list.");
			overscrolling = false;
			return;
		} else if (overscrolling) {
			Logger.logDebug(TAG,
					"Already overscrolling, not resetting down coords");
			return;
		}

		overscrolling = true;
		// The pull is measured from the touch position at the moment overscroll began, not from
		// ACTION_DOWN, so the list's own scroll distance does not count.
		downX = rawTouchX;
		downY = rawTouchY;
		Logger.logDebug(
				TAG,
				String.format(
						"onOverScrolled(%d, %d, %b, %b) mIsOverScrolling=%b",
						scrollX, scrollY, clampedX, clampedY, overscrolling));
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Tints the refresh icon with the given color.
	 */
	public void setLoadIconColor(final int loadIndicatorColor) {
		refreshIcon.setColorFilter(loadIndicatorColor, PorterDuff.Mode.SRC_IN);
	}

	public void setRefreshResultListener(RetryableCommand listener) {
		refreshListener = listener;
	}
	
	public void addViewsTo(ViewGroup parent) {
		parent.addView(avatarBg);
		parent.addView(refreshIcon);
	}
	
	protected void animateBack() {
		cancelAnimation();
		savedX = avatarBg.getX();
		savedY = avatarBg.getY();
		animator = ObjectAnimator.ofFloat(ANIM_TARGET, "foo", 0f, 1f);
		animator.setDuration(160);
		animator.setEvaluator(cancelEvaluator);
		animator.start();
	}

	protected void startRefresh() {
		cancelAnimation();
		startSpinAnimation();

		// The callbacks post animateBack to this view's UI thread but call refreshListener
		// directly on whichever thread delivers the result; on failure,
		// NetworkUtils.invalidateSessionCircleIp runs first.
		CircleMediator.queryAll(getContext(), new RetryableCommand() {
			@Override
			public void onFailure(String err) {
				Logger.logDebug(TAG, "onFailure error=" + err);
				NetworkUtils.invalidateSessionCircleIp(appContext);
				post(new Runnable() {
					@Override
					public void run() {
						animateBack();
					}
				});
				if (refreshListener != null) {
					refreshListener.onFailure(err);
				}
			}

			@Override
			public void onSuccess(String result) {
				Logger.logDebug(TAG, "onSuccess result=" + result);
				post(new Runnable() {
					@Override
					public void run() {
						animateBack();
					}
				});
				if (refreshListener != null) {
					refreshListener.onSuccess(result);
				}
			}
		});
	}

	public void cancelAnimation() {
		// Only a started animator is cancelled; a null one means nothing has run yet.
		if (animator != null && animator.isStarted()) {
			animator.cancel();
		}
	}

	public void hideIcons() {
		if (avatarBg != null) {
			// Only alpha is zeroed; a running spin sets the icon's alpha again on its next frame.
			avatarBg.setAlpha(0f);
		}
		if (refreshIcon != null) {
			refreshIcon.setAlpha(0f);
		}
	}

	public void removeViewsFrom(ViewGroup parent) {
		parent.removeView(avatarBg);
		parent.removeView(refreshIcon);
	}

	protected void startSpinAnimation() {
		cancelAnimation();
		savedX = avatarBg.getX();
		savedY = avatarBg.getY();
		animStartTime = System.currentTimeMillis();
		animator = ObjectAnimator.ofFloat(ANIM_TARGET, "foo", 0f, 1f);
		animator.setDuration(1000);
		animator.setRepeatCount(1);
		// The later 15000 ms duration is the one in effect; with one repeat the spin lasts up to
		// 30 s unless animateBack cancels it first.
		animator.setDuration(15000);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setEvaluator(refreshEvaluator);
		animator.start();
	}

	 @Override
	    public void setAdapter(ListAdapter adapter) {super.setAdapter(adapter);}
}
