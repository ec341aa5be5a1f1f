/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (Google Play services
 * maps, not available here). The setters change this object and return it.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    String mSnippet;
    BitmapDescriptor mIcon;
    float mAnchorU = 0.5f;
    float mAnchorV = 0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    /**
     * Null until a position is set.
     */
    public LatLng getPosition() {
        return mPosition;
    }
}
