/*
 * Applies each animated value to the X and Y scale of both buttons, so the two grow and shrink
 * together.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;

/** Back does not leave this screen: both buttons bounce to show the way on. */
final class ConfirmAddProfileBounceUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	private final GoConfirmAddProfileActivity activity;

	ConfirmAddProfileBounceUpdateListener(GoConfirmAddProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The animator must produce floats, since the value is cast to Float; 1.0 leaves the
		// buttons at normal size.
		float scale = (Float) animation.getAnimatedValue();
		activity.addAnotherButton.setScaleX(scale);
		activity.addAnotherButton.setScaleY(scale);
		activity.finishedButton.setScaleX(scale);
		activity.finishedButton.setScaleY(scale);
	}
}
