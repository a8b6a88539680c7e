// Stand-in for Play services' location SettingsClient. No Play services here: the location
// settings always satisfy the request, so the check succeeds.
package com.google.android.gms.location;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Log.d("SettingsClient", "checkLocationSettings " + request + ": satisfied");
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
