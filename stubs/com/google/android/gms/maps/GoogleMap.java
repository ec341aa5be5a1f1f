/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google Play services maps, not
 * available here). Nothing is drawn: the map keeps its markers, camera, map type, settings and
 * listeners and hands them back.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * Callback for a tap on a marker's info window.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Supplies the views of info windows: getInfoWindow's view, or when that is null,
     * getInfoContents' view inside a default frame.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCameraPosition = null;
    private InfoWindowAdapter mInfoWindowAdapter = null;
    private OnInfoWindowClickListener mOnInfoWindowClickListener = null;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    /**
     * Where the camera was last moved, or null before the first move.
     */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Does nothing: the stand-in draws no buildings.
     */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        // As on a device, a marker needs a position.
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position");
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * The markers added since the last clear, in the order added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }
}
