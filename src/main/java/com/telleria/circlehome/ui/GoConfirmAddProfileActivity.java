/*
 * Confirmation screen shown after a profile is added, with the profile's photo or initial, a
 * message naming it, and buttons to add another or finish. On each resume, when CacheMediator
 * reports newly created profile ids, the last one becomes the editable CircleProfile. The
 * background, message and photo are then all filled from that editable instance. Back never leaves
 * the screen; it only replays a bounce animation whose frames go to a listener built with this
 * activity.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import app.support.Logger;

import java.util.ArrayList;

public class GoConfirmAddProfileActivity extends BaseFragmentActivity {

	private ImageView photoView;
	private TextView initialView;
	private TextView messageView;
	
	Button addAnotherButton;
	Button finishedButton;
	
	static final String TAG = GoConfirmAddProfileActivity.class.getCanonicalName();
    

	/**************************** 
	   Activity Life Cycle
	 ****************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Logger.logDebug(TAG, "onCreate");
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goconfirmaddprofile);
		
        photoView = (ImageView) findViewById(R.id.imgConfirmAddProfilePhoto);
        initialView = (TextView) findViewById(R.id.txtConfirmAddProfileInitial);
        messageView = (TextView) findViewById(R.id.txtAddProfileConfirmMsg);
		
        addAnotherButton = (Button)findViewById(R.id.btnAddAnotherProfile);
        finishedButton = (Button)findViewById(R.id.btnImFinished);
        finishedButton.setOnClickListener(new ConfirmAddProfileFinishedClickListener(this));
        addAnotherButton.setOnClickListener(new ConfirmAddProfileAddAnotherClickListener(this));
        

	}
	
	/**
	 * Without a bitmap, a white circle image shows with the profile initial over it. With one, a
	 * round drawable is stretched to the view and the initial is hidden, where INVISIBLE keeps its
	 * layout space.
	 */
	private void updatePhotoBitmap()
	{
		final Context context = getApplicationContext();

		CircleProfile savedProfile = CircleProfile.getEditableInstance(context);
		Logger.logDebug(TAG, "updatePhotoBitmap for profile "+savedProfile.getName());
		    		
		final Bitmap savedPhoto = savedProfile.getPhotoBitmap();
		if (savedPhoto == null) {
			Logger.logDebug(TAG, "updatePhotoBitmap savedPhoto is null");
			photoView.setImageResource(R.drawable.filtercircle_white);							
			final String profileInitial = savedProfile.getInitial();
			initialView.setText(profileInitial);
			initialView.setVisibility(View.VISIBLE);
		} else {
			Logger.logDebug(TAG, "updatePhotoBitmap savedPhoto not null"+savedPhoto.getGenerationId());
			final Drawable photoDrawable = CircleUiUtils.makeRoundDrawableForProfile(context, savedPhoto, savedProfile);
			photoView.setImageDrawable(photoDrawable);				
			photoView.setScaleType(ScaleType.FIT_XY);	
			initialView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume () 
	{
		Logger.logDebug(TAG, "onResume");
		super.onResume();
		final CacheMediator cachemediator = CacheMediator.getInstance();
		final Context context = getApplicationContext();
    	final ArrayList<String> newLocalPids = cachemediator.getCreatedProfilePids();
    	// The last id is taken, so with ids [a, b, c] index size-1 = 2 selects c. A null or empty
    	// list leaves the current editable profile in place.
    	if (newLocalPids != null && !newLocalPids.isEmpty()) {
    		CircleProfile.setEditableInstance(cachemediator.getCachedProfile(newLocalPids.get(newLocalPids.size()-1)), context);
    	} 
    	CircleProfile profile = CircleProfile.getEditableInstance(context);		    	
    	int photoBg = profile.getPhotoBgResIdForAgeCategory(getResources());
		photoView.setBackgroundResource(photoBg);
		
		String str = getString(R.string.confirmaddprofile);
        // String.replace throws on a null replacement, so a missing name becomes an empty string.
        String replaceStr = CircleProfile.getEditableInstance(context).getName();
        if (replaceStr == null) {
        	Logger.logWarn(TAG, "onResume got null name. Using empty string");
        	replaceStr = "";
        }
		Logger.logDebug(TAG, "profile: "+profile.getName()+" "+profile.toString());
		// The literal token PROFILE_NAME in the message resource is swapped for the name.
		str = str.replace("PROFILE_NAME", replaceStr);
		messageView.setText(str);
		messageView.invalidate();
        
		// Runs after the editable instance may have been replaced above, so the photo matches the
		// message.
		updatePhotoBitmap();
		
		int color = getResources().getColor(R.color.mustard);
		CircleUiUtils.setActionBarColors(this, color, color);
	}
	
	@Override
	public void onBackPressed() {
		Logger.logDebug(TAG, "handleBackPress");
		// super.onBackPressed is not called, so back never finishes this screen.
		if (addAnotherButton != null && finishedButton != null) {
			if (scaleAnimator != null) {
				scaleAnimator.cancel();
			}
			// Starting from the current scale lets a bounce cut off by a repeated press continue
			// smoothly. With three values the keyframes split the 240 ms evenly, e.g. 1.0 to 1.2
			// in 120 ms and back to 1.0 in 120 ms.
			animStartScale = addAnotherButton.getScaleX();
			Logger.logDebug(TAG, "handleBackPress mAnimStartScale="+animStartScale);
			scaleAnimator = ValueAnimator.ofFloat(animStartScale, 1.2f, 1.0f);
			scaleAnimator.setDuration(240);
			scaleAnimator.setInterpolator(new LinearInterpolator());
			scaleAnimator.addUpdateListener(new ConfirmAddProfileBounceUpdateListener(this));
			scaleAnimator.start();
		} else {
			Logger.logDebug(TAG, "handleBackPress btn null");
		}
		
	}
	private float animStartScale;
	/**
	 * Kept so the next back press can cancel a bounce that is still running.
	 */
	private ValueAnimator scaleAnimator;
	
	
	
	

}
