// Stand-in for Play services' LocationSettingsResponse: the answer that location settings are met.
package com.google.android.gms.location;

/**
 * There is no getLocationSettingsStates here, unlike Play's response.
 */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
