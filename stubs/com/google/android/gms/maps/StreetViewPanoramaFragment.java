/*
 * Stand-in for Google Maps' com.google.android.gms.maps.StreetViewPanoramaFragment (Google Play
 * services maps, not available here): a framework fragment that shows a plain view and holds a
 * StreetViewPanorama stand-in.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class StreetViewPanoramaFragment extends Fragment {

    private final StreetViewPanorama mPanorama = new StreetViewPanorama();

    public StreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The panorama, or null while the fragment has no view yet.
     */
    public StreetViewPanorama getStreetViewPanorama() {
        return getView() == null ? null : mPanorama;
    }
}
