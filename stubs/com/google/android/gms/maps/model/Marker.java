/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Google Play services maps,
 * not available here): a marker on a GoogleMap stand-in, holding what its MarkerOptions held when
 * it was added. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private boolean mInfoWindowShown = false;

    /**
     * Copies the options, so later changes to them do not move this marker.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }
}
