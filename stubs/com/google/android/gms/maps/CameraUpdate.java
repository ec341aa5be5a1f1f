/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Google Play services maps,
 * not available here): a camera move, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
