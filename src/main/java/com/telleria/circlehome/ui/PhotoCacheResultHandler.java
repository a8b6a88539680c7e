/*
 * Refreshes the shared photo cache from a list of received profiles, storing each profile's bitmap
 * under its pid. The context field is set here only through setContext and is read by subclasses.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;

import java.util.ArrayList;

import app.support.Logger;

/**
 * Refreshes the photo bitmap cache for each received profile.
 */
public class PhotoCacheResultHandler implements
		CacheDatabase.ResultCallback<ArrayList<CircleProfile>> {

	private static final String TAG = ProfilePhotoAnimEvaluator.class.getPackage().getName() + ".v";
	protected Context context;
	
	protected PhotoCacheResultHandler() {
		this.context = null;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onResult(ArrayList<CircleProfile> result) {
		ArrayList<CircleProfile> profiles = result;

		Logger.logDebug(TAG, "onResult profiles=" + profiles);
		// A null list is skipped; an empty one simply stores nothing.
		if (profiles == null) {
			Logger.logDebug(TAG, "onResult skipping null profiles");
			return;
		}
		Logger.logDebug(TAG, "onResult profiles size=" + profiles.size());
		
		CacheMediator mh = CacheMediator.getInstance();

		for (CircleProfile profile : profiles) {
			Bitmap bitmap = profile.getPhotoBitmap();
			// A profile without its own bitmap keeps the one already cached for its pid, which is
			// written back unchanged; that may be null if nothing was cached.
			if (profile.getPhotoBitmap() == null) {
				// fall back to the cached photo
				bitmap = mh.getCachedPhotoBitmap(profile.getPid());
			}
			mh.updatePhotoBitmapCache(profile.getPid(), bitmap);
		}
	}
	
}
