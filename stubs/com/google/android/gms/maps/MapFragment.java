/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (Google Play services maps,
 * not available here): a framework fragment that shows a plain view and holds a GoogleMap
 * stand-in.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The map, or null while the fragment has no view yet.
     */
    public GoogleMap getMap() {
        return getView() == null ? null : mMap;
    }
}
