/*
 * Turns a list of received profiles into round, clickable photo views on the home fragment and
 * starts their rotation. onResult replaces the parent's handling without calling it, so photos
 * come from whatever the shared photo cache already holds. If the fragment is not both visible and
 * resumed, showProfilePhotos reposts itself on the fragment's view every 160 ms with one fewer
 * try. Once the fragment is ready, the work moves to the UI thread: old photos are cleared, new
 * views are built and added, rotation starts, and the paused flag is set from the cached overall
 * status.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;

import java.util.ArrayList;

import app.support.Logger;
import app.support.CrashReporter;

/**
 * Shows and animates the received profile photos on the home fragment.
 */
public class AnimatingProfileResultHandler extends PhotoCacheResultHandler {

	private static final String TAG = AnimatingProfileResultHandler.class
			.getPackage().getName() + ".w";
	protected HomeFragment fragment;
	protected Activity activity;

	/**
	 * Leaves fragment and activity null, so a handler made this way ignores every result in
	 * onResult.
	 */
	protected AnimatingProfileResultHandler() {
		this.fragment = null;
		this.activity = null;
	}
	
	
	@Override
	public void onResult(ArrayList<CircleProfile> result) {
		Logger.logDebug(TAG, "onResult profile count="
				+ result.size());
		if (fragment == null || fragment.getActivity() == null) {
			Logger.logDebug(TAG, "onResult fragment/activity is null! ignoring result");
			return;
		}
		
		// With 5 tries the fragment is checked at 0, 160, 320, 480, 640 and 800 ms; at the sixth
		// check tries is 0 and the handler gives up.
		showProfilePhotos(result, 5); // timeout around 800ms
	}

    private void showProfilePhotos(ArrayList<CircleProfile> profiles, int tries) {
        if (!fragment.isVisible() || !fragment.isResumed()) {
            Logger.logDebug(TAG, "Not animating, !(visible || resumed). Retrying...");
            View v = fragment.getView();
            // Retrying needs the fragment's view to post on, so a missing view ends the attempts
            // just as running out of tries does.
            if (tries <= 0 || v == null) {
                Logger.logDebug(TAG, "Not animating, !(visible || resumed). No retry.");
                CrashReporter.reportPending(context);
            } else {
                Logger.logDebug(TAG, "Not animating, !(visible || resumed). Retrying...");
                // The anonymous Runnable keeps its arguments in its own fields, set through
                // withArgs, and each repost passes one fewer try.
                v.postDelayed(new Runnable() {
                    ArrayList<CircleProfile> profiles;
                    int tries;

                    Runnable withArgs(ArrayList<CircleProfile> profiles, int tries) {
                        this.profiles = profiles;
                        this.tries = tries;
                        return this;
                    }

                    @Override
                    public void run() {
                        showProfilePhotos(profiles, tries);
                    }
                }.withArgs(profiles, tries - 1), 160L);
            }
            return;
        }
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise; the views must be built and attached there.
        fragment.getActivity().runOnUiThread(new Runnable() {
            ArrayList<CircleProfile> profiles;
            int tries;
            CircleProfile[] profilesArr;

            Runnable withArgs(ArrayList<CircleProfile> profiles, int tries) {
                this.profiles = profiles;
                this.tries = tries;
                return this;
            }

            @Override
            public void run() {
                if (profiles != null) {
                    Logger.logDebug(TAG, "QRH run profiles.size(): " + profiles.size());
                }
                // A null list, or one with fewer than two profiles, is dropped before clearing, so
                // the photos already shown stay in place.
                if (profiles == null || profiles.size() < 2) {
                    Logger.logWarn(TAG, "run() ignoring, invalid profiles="
                            + profiles);
                    return;
                }
                fragment.clearProfilePhotos();

                this.profilesArr = new CircleProfile[profiles.size()];
                profilesArr = profiles.toArray(profilesArr);
                CacheMediator mh = CacheMediator.getInstance();
                for (final CircleProfile profile : profilesArr) {
                    // Add new Image and set the image
                    ImageView iv = new ImageView(context);

                    // Bitmaps are read from the shared cache by pid; if no round drawable comes
                    // back, the view shows only its age-category background.
                    Bitmap bitmap = mh.getCachedPhotoBitmap(profile
                            .getPid());

                    Drawable d = CircleUiUtils.makeRoundDrawable(context,
                            bitmap);
                    if (d != null) {
                        iv.setImageDrawable(d);
                    }
                    iv.setBackgroundResource(profile
                            .getPhotoBgResIdForAgeCategory(fragment
                                    .getResources()));
                    CircleUiUtils.setDefaultPhotoPadding(context, iv);
                    iv.setTag(profile);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    // withProfile hands the profile to the listener's own field; a click makes
                    // that profile the editable one and opens ProfileActivity through the activity
                    // captured in the constructor.
                    iv.setOnClickListener(new View.OnClickListener() {
                        private CircleProfile clickedProfile;

                        View.OnClickListener withProfile(CircleProfile profile) {
                            this.clickedProfile = profile;
                            return this;
                        }

                        @Override
                        public void onClick(View v) {
                            CircleProfile.setEditableInstance(
                                    clickedProfile, activity);

                            Intent i = new Intent();
                            i.setClass(activity,
                                    ProfileActivity.class);
                            activity.startActivity(i);
                        }
                    }.withProfile(profile));

                    // Views are built for every profile, but only those with a numeric pid of 2 or
                    // more are added to the fragment.
                    if (profile.getPidAsInt() >= 2) {
                        fragment.addProfilePhoto(iv, profile);
                    } else {
                        Logger.logDebug(TAG,
                                "Not adding profile photo for pid "
                                        + profile.getPid());
                    }
                }
                Logger.logDebug(TAG, "Animating profile photos");
                fragment.rotateProfilePhotos();
                // Rotation is started first, then paused again when the cached mode is Pause in
                // any letter case.
                String mode = mh.getCachedOverallStatus().getMode();
                boolean paused = "Pause".equalsIgnoreCase(mode);
                fragment.setPaused(paused);
            }
        }.withArgs(profiles, tries));
    }
	/**
	 * The activity is read once, here, so it is the one attached when the handler was made;
	 * context takes the application context when there is an activity and stays null otherwise.
	 */
	public AnimatingProfileResultHandler(HomeFragment fragment) {
		this();
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.context = activity;
		if (activity != null) {
			this.context = activity.getApplicationContext();
		}
	}
}
