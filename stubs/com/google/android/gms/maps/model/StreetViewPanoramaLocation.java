/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.StreetViewPanoramaLocation (Google
 * Play services maps, not available here). The stand-in has no panoramas, so none is ever made.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

    private StreetViewPanoramaLocation() {
    }
}
