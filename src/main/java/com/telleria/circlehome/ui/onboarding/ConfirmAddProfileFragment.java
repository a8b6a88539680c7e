/*
 * Onboarding card that confirms a newly added profile. It shows the profile's photo or initial on
 * an age-category background and a message naming the profile, and offers Finished or Add another.
 * showConfirmation picks the most recently created profile from the cache, makes it the shared
 * editable profile, and then reads everything from that editable instance. It runs only when the
 * card is both resumed and visible, reached through onResume or setUserVisibleHint in whichever
 * order the pager calls them. Back presses never leave the card; they pulse the two buttons
 * instead.
 */
package com.telleria.circlehome.ui.onboarding;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.ui.AddProfileActivity;
import com.telleria.circlehome.ui.CircleUiUtils;

import app.support.CrashReporter;
import app.support.Logger;

import java.util.ArrayList;

public class ConfirmAddProfileFragment extends BaseOBCardFragment {

	private static final String TAG = ConfirmAddProfileFragment.class
			.getCanonicalName();

	private ImageView photoView;
	private TextView initialView;
	private TextView confirmMsgView;
	private Button finishedButton;
	private Button addAnotherButton;
	/**
	 * Button scale when the last back-press pulse began, so a new pulse starts from wherever an
	 * unfinished one left off.
	 */
	private float animStartScale;
	private ValueAnimator scaleAnimator;

	private void showConfirmation() {
		// The last pid in the list is taken as the newest profile; with a null or empty list the
		// editable instance stays as it was.
		ArrayList<String> pids = CacheMediator.getInstance().getCreatedProfilePids();
		if (pids != null && !pids.isEmpty()) {
			String pid = pids.get(pids.size()-1);
			CircleProfile.setEditableInstance(CacheMediator.getInstance().getCachedProfile(pid), getContext());
		}
		CircleProfile profile = CircleProfile
				.getEditableInstance(getContext());
		int bgRes = profile.getPhotoBgResIdForAgeCategory(getResources());
		photoView.setBackgroundResource(bgRes);

		String confirmMsgText = getString(R.string.confirmaddprofile);
		// A null name becomes empty so that the placeholder replacement below still yields a
		// message.
		String name = CircleProfile.getEditableInstance(getContext()).getName();
		if (name == null) {
			Logger.logWarn(TAG,
					"onResume expected non-null name, got null name. Using empty string");
			name = "";
		}
		Logger.logDebug(TAG, "profile: " + profile.getName() + " "
				+ profile.toString());
		// Fills the PROFILE_NAME placeholder: for a profile named Sam, a text such as
		// "PROFILE_NAME was added" becomes "Sam was added".
		String confirmMsg = confirmMsgText.replace("PROFILE_NAME", name);
		confirmMsgView.setText(confirmMsg);
		confirmMsgView.invalidate();

		updatePhotoBitmap();
	}

	private void updatePhotoBitmap() {
		CircleProfile editableInstance = CircleProfile.getEditableInstance(getContext());
		Logger.logDebug(TAG, "updatePhotoBitmap for profile "+editableInstance.getName());
		Bitmap localSavedPhoto = editableInstance.getPhotoBitmap();
		// Without a photo, the image is cleared and the profile's initial shows on the background
		// colour.
		if (localSavedPhoto == null) {
			Logger.logDebug(TAG, "updatePhotoBitmap savedPhoto is null");
			photoView.setImageDrawable(null);
			initialView.setText(editableInstance.getInitial());
			initialView.setVisibility(View.VISIBLE);
		} else {
			// A photo exists, so hide the initial
			initialView.setVisibility(View.INVISIBLE);
			Logger.logDebug(TAG, "updatePhotoBitmap savedPhoto not null"+localSavedPhoto.getGenerationId());
			Drawable d = CircleUiUtils.makeRoundDrawableForProfile(getContext(), localSavedPhoto, editableInstance);
			photoView.setImageDrawable(d);
			photoView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Before Lollipop the home icon padding helper is applied to the round photo.
			if (CircleUiUtils.isPreLollipop())
				CircleUiUtils.setHomeIconPadding(photoView, null);
		}
	}

	@Override
	public boolean handleBackPress() {
		Logger.logDebug(TAG, "handleBackPress");
		// Views are null until onCreateView runs; the press is still consumed.
		if (addAnotherButton == null || finishedButton == null) {
			Logger.logDebug(TAG, "handleBackPress btn null");
			return true;
		}

		// Cancelling any running pulse keeps two animators from setting the scale at once.
		if (scaleAnimator != null)
			scaleAnimator.cancel();

		animStartScale = addAnotherButton.getScaleX();
		Logger.logDebug(TAG, "handleBackPress mAnimStartScale="
				+ animStartScale);

		// Scales from the current value up to 1.2 and back to 1.0 over 240 ms at a linear pace. A
		// press that arrives mid-pulse at scale 1.1 runs 1.1 to 1.2 to 1.0.
		scaleAnimator = ValueAnimator.ofFloat(animStartScale, 1.2f, 1.0f);
		scaleAnimator.setDuration(240);
		scaleAnimator.setInterpolator(new LinearInterpolator());

		scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float sx = (Float) animation.getAnimatedValue();
				Logger.logDebug(TAG, "onAnimationUpdate " + sx.floatValue());
				float scaleValue = sx.floatValue();
				addAnotherButton.setScaleX(scaleValue);
				addAnotherButton.setScaleY(scaleValue);

				addAnotherButton.requestLayout();

				// Both buttons get the same scale on every frame, so they pulse together.
				finishedButton.setScaleX(scaleValue);
				finishedButton.setScaleY(scaleValue);
				finishedButton.requestLayout();
			}
		});
		scaleAnimator.start();
		// Always true, so the pager never goes back from this card.
		return true;
	}

	@Override
	public void handlePageSelected(boolean homeNetSetupAvailable) {
		// Both buttons follow the pager's flag; the null checks cover selection before the views
		// exist.
		if (addAnotherButton != null)
			addAnotherButton.setEnabled(homeNetSetupAvailable);
		if (finishedButton != null)
			finishedButton.setEnabled(homeNetSetupAvailable);
	}

	@Override
	public void onAttach(Context activity) {
		Logger.logDebug(TAG, "onAttach");
		super.onAttach(activity);
		pagerListener.onCardAttached(this,
				isRouterUser ? Constants.OBCardRouter.CONFIRMADDPROFILE
				.ordinal() : Constants.OBCardPhysical.CONFIRMADDPROFILE
				.ordinal());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_cardconfirmaddprofile, container, false);
		photoView = (ImageView) rootView
				.findViewById(R.id.imgConfirmAddProfilePhoto);
		initialView = (TextView) rootView
				.findViewById(R.id.txtConfirmAddProfileInitial);
		confirmMsgView = (TextView) rootView
				.findViewById(R.id.txtAddProfileConfirmMsg);
		addAnotherButton = (Button) rootView.findViewById(R.id.btnAddAnotherProfile);

		finishedButton = (Button) rootView.findViewById(R.id.btnImFinished);
		finishedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a network, onFinished is called only if the activity is still alive;
				// offline, the pager continues instead.
				if (CrashReporter
						.isNetworkAvailable(getContext())) {
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						Logger.logDebug(TAG, "activity is null");
						return;
					}
					pagerListener.onFinished();
				} else
					pagerListener.onContinue();
			}
		});

		addAnotherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the shared editable profile before opening AddProfileActivity for another
				// profile.
				CircleProfile.resetEditableInstance(getContext());
				Intent recreate = new Intent();
				recreate.setClass(getOBPagerActivity(),
						AddProfileActivity.class);
				startActivity(recreate);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logDebug(TAG, "onResume");

		// A pager can resume cards that are off screen; setUserVisibleHint shows the confirmation
		// later, when the card becomes visible.
		if (!getUserVisibleHint()) {
			Logger.logDebug(TAG, "onResume userVisibleHint false");
			return;
		}
		showConfirmation();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Logger.logDebug(TAG, "setUserVisibleHint isVisibleToUser:"
				+ isVisibleToUser);
		// Covers the hint arriving after resume, which is the case onResume skipped.
		if (isVisibleToUser && isResumed()) {
			Logger.logDebug(TAG, "setUserVisibleHint calling onResume");
			showConfirmation();
		}
	}
}
