/*
 * Describes one tutorial overlay by the view tags of its container, acknowledge button and skip
 * button, plus the event ids that show or hide it. showItems looks these views up under a root
 * view, registers the tutorial in TutorialManager's visible list, wires the buttons and fades the
 * container in. hideItems fades the same container out. The container view and animator are
 * transient, so a deserialized object has no container until showItems runs again.
 */
package com.telleria.circlehome.model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.DecelerateInterpolator;

import app.support.Logger;

import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.model.TutorialList.TutorialType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class TutorialInfo implements Serializable {

	// Members
	protected String mName;
	protected String mContainerTag;
	protected String mBtnTag;
	protected HashSet<Integer> mShowEvents;
	protected HashSet<Integer> mHideEvents;
	protected String mSkipTag;
	protected boolean mOneShot;

	// Logging
	private static final long serialVersionUID = TutorialInfo.class.getCanonicalName().hashCode();
	private static final String TAG = TutorialInfo.class.getCanonicalName();

	// Non-permanent intermediate
	private transient View containerView;
	private transient ValueAnimator animator;

	public TutorialInfo(String title, String containerTag, String ackTag, String skipTag,
			boolean oneShot, Set<Integer> showEvents, Set<Integer> hideEvents) {
		super();
		mName = title;
		mContainerTag = containerTag;
		mBtnTag = ackTag;
		mSkipTag = skipTag;
		mOneShot = oneShot;
		// The event sets are copied into new HashSets, so later changes to the caller's sets have
		// no effect here; a null set throws NullPointerException.
		mShowEvents = new HashSet<Integer>(showEvents);
		mHideEvents = new HashSet<Integer>(hideEvents);
		containerView = null;
	}

	/**
	 * The returned listener only logs a tutorial acknowledgement event; the type is used only in
	 * the log line.
	 */
	public static OnClickListener
			makeAckClickListener(final TutorialInfo tutorial, TutorialType type) {
		Logger.logDebug(TAG, "makeAckClickListener for type:" + type + "," + tutorial.getName());
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "makeAckClickListener onClick " + tutorial.getName());
				AppEventProxy.logEvent(AppEventProxy.EventType.CLICK_TUTORIAL_ACK);
			}
		};
	}

	public Set<Integer> getHideEventSet() {
		return mHideEvents;
	}

	public String getName() {
		return mName;
	}

	public Set<Integer> getShowEventSet() {
		return mShowEvents;
	}

	public void hideItems() {
		Logger.logDebug(TAG, "hideItems for " + mName);
		// The container is null until a successful showItems, including after deserialization, and
		// in that case nothing is animated.
		if (containerView == null) {
			Logger.logWarn(TAG, "hideItems mContainerView null for " + mName);
			return;
		}
		animateItem(false);
	}

	public boolean isOneShot() {
		return mOneShot;
	}

	public void showItems(View rootView, OnClickListener onClickListener) {

		Logger.logDebug(TAG, "showItems for " + mName);

		if (rootView == null) {
			Logger.logWarn(TAG, "showItems rootView null for " + mName);
			return;
		}

		containerView = rootView.findViewWithTag(mContainerTag);
		if (containerView == null) {
			Logger.logWarn(TAG, "showItems containerView null for " + mName);
			return;
		}

		containerView.bringToFront();

		// Registration happens only after the container is found, and it still happens when the
		// ack or skip view is missing.
		final TutorialManager manager = TutorialManager.getInstance();
		manager.getVisibleTutorials().add(this);

		View ackView = rootView.findViewWithTag(mBtnTag);
		Logger.logDebug(TAG, "showItems ackView " + ackView);
		if (ackView == null) {
			Logger.logWarn(TAG, "showItems ackView null for " + mName);
		} else {
			ackView.setOnClickListener(onClickListener);
		}

		View skipView = rootView.findViewWithTag(mSkipTag);
		Logger.logDebug(TAG, "showItems skipView " + skipView);
		if (skipView == null) {
			Logger.logWarn(TAG, "showItems skipView null for " + mName);
		} else {
			// Skipping tells the manager first, then fades this tutorial out.
			skipView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					manager.skipCurrentTutorial();
					hideItems();
				}
			});
		}

		Logger.logDebug(TAG, "showItems mContainerView" + containerView);

		// Fade in the container view
		animateItem(true);
	}

	private void animateItem(final boolean show) {
		Logger.logDebug(TAG, "animateItem " + mName + ", " + show);

		// Cancelling the running animator first stops two animators from writing alpha to the same
		// container.
		if (animator != null && animator.isRunning())
			animator.cancel();

		if (show)
			animator = ValueAnimator.ofFloat(0, 1);
		else
			animator = ValueAnimator.ofFloat(1, 0);

		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = (Float) animation.getAnimatedValue();
				containerView.setAlpha(alpha);
			}
		});
		// A fade-out ends with the container INVISIBLE, and a fade-in makes it VISIBLE as soon as
		// it starts, so the view is drawn while its alpha rises from 0.
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				Logger.logDebug(TAG, "onAnimationEnd " + mName);
				if (!show)
					containerView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				Logger.logDebug(TAG, "onAnimationStart " + mName);
				if (show)
					containerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animator.setInterpolator(new DecelerateInterpolator());
		// Each fade runs once for 300 ms, slowing toward its end value.
		animator.setDuration(300);
		animator.setRepeatCount(0);
		animator.start();
	}
}
