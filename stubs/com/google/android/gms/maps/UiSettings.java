/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (Google Play services maps,
 * not available here): keeps the settings of a GoogleMap stand-in.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }
}
