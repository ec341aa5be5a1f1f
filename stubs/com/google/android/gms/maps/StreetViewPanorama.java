/*
 * Stand-in for Google Maps' com.google.android.gms.maps.StreetViewPanorama (Google Play services
 * maps, not available here). It has no Street View imagery, so every position asked for is
 * reported to the listener as having no panorama (a null location).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {

    /**
     * Callback for a change of panorama; a null location means none was found.
     */
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private OnStreetViewPanoramaChangeListener mListener = null;
    private LatLng mPosition = null;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        mListener = listener;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        if (mListener != null) {
            mListener.onStreetViewPanoramaChange(null);
        }
    }

    /**
     * Where setPosition last pointed, or null before the first call.
     */
    public LatLng getPosition() {
        return mPosition;
    }
}
