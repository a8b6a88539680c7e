/*
 * Runs once cached profile photos have been loaded for a users query: after the base handling it
 * starts fetching the photos that are not cached, reporting to the listener held by
 * UsersResponseHandler.
 */
package com.telleria.circlehome.net;

import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.ui.PhotoCacheResultHandler;

import java.util.ArrayList;

/**
 * callback for fetchCachedPhotos()
 */
class ProfilesLoadedCallback extends PhotoCacheResultHandler {

    final UsersResponseHandler outer;

    ProfilesLoadedCallback(UsersResponseHandler outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(ArrayList<CircleProfile> profileList) {
        // The base onResult runs first, so uncached photos are fetched only after it has handled
        // the cached list.
        super.onResult(profileList);
        // fetch the profile photos that are not cached
        CircleMediator.getUncachedProfilePhotos(outer.ctx, outer.resListener);
    }
}
