/*
 * Places one profile photo on a circle for each animation frame: a fixed offset point is rotated
 * about the origin by an angle derived from the animated values, then added to a screen-based
 * center to give the view's margins. init must run before evaluate, because it creates the matrix,
 * point arrays and layout params that evaluate reuses on every frame. evaluate works through side
 * effects, updating alpha, margins and the view holder stored in the target's tag, and it returns
 * null.
 */
package com.telleria.circlehome.ui;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.support.Logger;

public class ProfilePhotoAnimEvaluator  implements TypeEvaluator<Float> {
	
	private static final String TAG = ProfilePhotoAnimEvaluator.class.getCanonicalName();

	private View targetView;
	private ArrayList<View> views;
	private Context context;
	private int centerX;
	private int centerY;
	private float angleStep;
	private RelativeLayout.LayoutParams layoutParams;
	private DisplayMetrics displayMetrics;
	private boolean fadeEnabled;
	private boolean relayout;
	private float[] originalPoints;
	private float[] rotatedPoints;
	private Matrix matrix;
	private int diameter;

	@Override
	public Float evaluate(float fraction, Float startValue, Float endValue) {
		// angle = start − fraction·(end − start) + angleStep; for start 0, end 90, fraction 0.5
		// and four views (a 90-degree step) it is −45 + 90 = 45 degrees.
		float diff = -(endValue - startValue);
		float angle = startValue + fraction * diff + angleStep;
		// The rotated points are reset from the originals on every frame, so rotations never
		// accumulate.
		rotatedPoints[0] = originalPoints[0];
		rotatedPoints[1] = originalPoints[1];
		matrix.reset();
		matrix.setRotate(angle);
		matrix.mapPoints(rotatedPoints);
		float x = rotatedPoints[0];
		float y = rotatedPoints[1];
		layoutParams.leftMargin = centerX + (int) x;
		layoutParams.topMargin = centerY + (int) y;
		layoutParams.rightMargin = 0;
		layoutParams.bottomMargin = 0;
		// diameter, 100 dp in pixels, replaces the 100 px set in init.
		layoutParams.height = layoutParams.width = diameter;
		float newAlpha = (!fadeEnabled) ? 1f : fraction;
		targetView.setAlpha(newAlpha);
		if (relayout) {
			targetView.setLayoutParams(layoutParams);
			targetView.requestLayout();
		}
		if (fraction >= 0.99f) {
			Logger.logDebug(TAG, "evaluate " + targetView.hashCode() + ", d=" + diameter + ", angle=" + angle
					+ ", mLP=" + layoutParams.leftMargin + "," + layoutParams.topMargin + "," + layoutParams.rightMargin + "," + layoutParams.bottomMargin);
		}
		// The target's tag must be a HomeFragment.ProfileViewHolder, or this cast throws.
		HomeFragment.ProfileViewHolder vh = (HomeFragment.ProfileViewHolder) targetView.getTag();
		targetView.bringToFront();
		vh.bindView(layoutParams, newAlpha);
		return null;
	}

	public ProfilePhotoAnimEvaluator init(FragmentActivity activity, 
			View imageView, ArrayList<View> imageViews, boolean doAlpha, boolean doLayout) 
	{
		targetView = imageView;
		views = imageViews;
		context = activity.getApplicationContext();
		fadeEnabled = doAlpha;
		relayout = doLayout;
		displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getRealMetrics(displayMetrics);
		int count = views.size();
		// An empty list counts as one view, which avoids a division by zero; six views give a
		// 60-degree step.
		if (count == 0) count = 1;
		angleStep = 360f / (float) count;

		int d = (int) CircleUiUtils.dpToPx(context, 100);
		// Subtracting half of the 100 dp photo size makes centerX the left margin that centers the
		// photo horizontally.
		centerX = (displayMetrics.widthPixels / 2) - (d / 2);
		int displayHeight = displayMetrics.heightPixels
				- CircleUiUtils.getStatusBarHeight(context);
		int actionBarHeight = (int) CircleUiUtils.dpToPx(context, 64);
		int bottomBarHeight = (int) CircleUiUtils.dpToPx(context, 100);
		int radius = (int) CircleUiUtils.dpToPx(context, 150);
		displayHeight -= actionBarHeight;
		displayHeight -= bottomBarHeight;
		displayHeight -= radius;
		float thirdPos = 0.2f * displayHeight;
		
		// Example at 1 px per dp with an 800 px screen and a 24 px status bar: 800 − 24 − 64 − 100
		// − 150 = 462, and 0.2·462 gives 92, so centerY = 92 + 100 + 25 − 8 = 209.
		centerY = (int) thirdPos + bottomBarHeight;
		centerY += (radius - bottomBarHeight) / 2;
		centerY -= (int) CircleUiUtils.dpToPx(context, 8);

		float yStart = CircleUiUtils.getCachedDpToPx(context, 120);
		// With relayout the photo starts 120 dp above the center, so rotation moves it along a 120
		// dp circle; without relayout the offset is zero and rotation leaves it at the center.
		if (relayout) {
			originalPoints = new float[] { 0f, -yStart };
			rotatedPoints = new float[] { 0f, -yStart };
		} else {
			originalPoints = new float[] { 0f, 0f };
			rotatedPoints = new float[] { 0f, 0f };
		}
		Logger.logDebug(TAG, "ProfilePhotoAnimEvaluator init center=" + centerX
				+ ", " + centerY);

		matrix = new Matrix();
		diameter = (int) CircleUiUtils.getCachedDpToPx(context, 100);
		layoutParams = new RelativeLayout.LayoutParams(targetView.getLayoutParams());
		layoutParams.width = 100;
		layoutParams.height = 100;
		return this;
	}
}
