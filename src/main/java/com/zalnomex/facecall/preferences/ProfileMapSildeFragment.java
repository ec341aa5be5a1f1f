/*
 * Shows the user's saved location as a single marker on a Google map, nested as a child fragment,
 * with a custom info window that offers navigation. onCreate turns the argument bundle into marker
 * fields: name, avatar path, address text, and latitude and longitude strings. onCreateView
 * commits a new SupportMapFragment. onResume then calls setUpMapIfNeeded, which takes the
 * GoogleMap once it exists, builds the marker, centres the camera and installs the info window
 * adapter. Tapping the info window or its nav button fires a geo: view intent. The update button
 * launches FaceMapActivity for a result under REQUEST_CODE. A back press first closes an open info
 * window.
 */
package com.zalnomex.facecall.preferences;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.zalnomex.facecall.facemap.FaceMapActivity;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ProfileMapSildeFragment extends ProfileSlideFragmentBase implements GoogleMap.OnInfoWindowClickListener {
	
	/**
	 * NoAddressSlideFragment uses this same request code, so both launches return under one code.
	 */
	public static final int REQUEST_CODE = 244;
	public static final int RESULT_NEW_MARKER = 245;
	
	private SupportMapFragment mMapFragment = null;
	private GoogleMap mMap = null;
	/**
	 * Null when both coordinates are zero or missing, and in that case no marker is placed.
	 */
	private LatLng mMarkerPositionContactLocation = null;
	private String mMarkerSnippetContactLocationDesc = null;

	private MarkerOptions mMarkerOptions;
	private String mDisplayName = null;
	private String mImageUrl = null;
	
	private CustomInfoWindowAdapter mCustomInfoWindowAdapter;
	
	public static ProfileMapSildeFragment newInstance(Bundle bundle) {
		ProfileMapSildeFragment fragment = new ProfileMapSildeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Bundle args = getArguments();
		if (args != null) {
			mDisplayName = args.getString("displaynamekey", null);
			mImageUrl = args.getString("avatar.path", null);
			// Defaults to an empty string, so the snippet is never null from this source.
			mMarkerSnippetContactLocationDesc = args.getString("gps.address", "");
			mMarkerPositionContactLocation = getMarkerLocation(args);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_map, container, false);
		ImageButton bUpdateMap = (ImageButton)view.findViewById(R.id.button_update_location_map);
		bUpdateMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 startFaceMapActivity(getActivity());
			}
		});
		// A fresh map fragment is committed each time the view is created.
		createGoogleMap();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The child transaction commits asynchronously and getMap returns null until the map is
		// ready, so setup is retried on every resume until it succeeds.
		setUpMapIfNeeded();
	}
	
	@Override
	public void onInfoWindowClick (Marker marker) {
		startNavigate(marker.getPosition());
	}
	
	@Override
	public int getSlidePosition() {
		return ProfileSlidingTabsFragment.MAP_POSITION;
	}

	
	@Override
	public boolean OnBackPressedListener() {
		boolean isShowing = false;
	    if (mCustomInfoWindowAdapter != null)
	    	if (mCustomInfoWindowAdapter.isCustomInfoWindowShown()) {
	    		mCustomInfoWindowAdapter.hideCustomInfoWindow();
	    		isShowing = true;
	    	}
	    return isShowing;
	}

	private void createGoogleMap() {
		mMapFragment = SupportMapFragment.newInstance();
		// Drops the old map reference so setUpMapIfNeeded rebuilds everything against the new
		// fragment.
		if (mMap != null) {
			mMap.clear();
			mMap = null;
		}
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.profile_map_container, mMapFragment, "newFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Setup the {@link GoogleMap}.
	 * <p>
	 * This method may run again on every resume; it does nothing once the map is set.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null && mMapFragment != null) {
			mMap = mMapFragment.getMap();
	    	if (mMap != null) {
	    		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    		mMarkerOptions = new MarkerOptions()
				  	.title(mDisplayName)
				  	.snippet(mMarkerSnippetContactLocationDesc)
				  	.infoWindowAnchor(0.5f, 0.5f);
	    		// Decodes on the UI thread at ICON_ON_MAP_SIZE. A null bitmap leaves the default
	    		// marker icon.
	    		if (mImageUrl != null) {
	    			Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(
	    						mImageUrl, Constants.ICON_ON_MAP_SIZE, Constants.ICON_ON_MAP_SIZE, null);
	    			if (bitmap != null)
	    				mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
	    		}
	    		// Without a position the camera keeps its default view, and setUpMap does not add
	    		// the marker.
	    		if (mMarkerPositionContactLocation != null) {
	    			mMarkerOptions.position(mMarkerPositionContactLocation);
	    			// Centres on the marker at zoom level 12.
	    			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
			    		mMarkerPositionContactLocation, 12));
	    		}
				setUpMap(mMarkerOptions);
	    	}
		} 
	}
	
	/**
	 * Adds the marker if it has a position and installs the info window adapter and listener.
	 * <p>
	 * Only called when {@link #mMap} is not null.
	 */
	private void setUpMap(MarkerOptions marker) {
		mMap.getUiSettings().setZoomControlsEnabled(false);
		if (marker != null)
			if (marker.getPosition() != null)
				mMap.addMarker(marker);
		// Installed even when no marker was added, so the back-press check always has an adapter
		// after setup.
		mCustomInfoWindowAdapter = new CustomInfoWindowAdapter();
		mMap.setInfoWindowAdapter(mCustomInfoWindowAdapter);
		mMap.setOnInfoWindowClickListener(this);
	}

	
	/**
	 * Clearing first removes every marker, so only the given one remains afterwards.
	 */
	private void onResetMapMarker(MarkerOptions markerOptions,  boolean moveCamera) {
		if (mMap != null) {
			mMap.clear();
			if (markerOptions != null) {
				mMap.addMarker(markerOptions);
				if (moveCamera)
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						markerOptions.getPosition(), 12));
			}
		}
	}
	
	private void startNavigate(LatLng destination) {
		// For latitude 48.1 and longitude 11.5 this builds "geo:48.1,11.5?q=48.1,11.5"; the q part
		// asks the map app to drop a pin there.
		String geoUri = "geo:" + destination.latitude + ","
        		+ destination.longitude + "?q=" +
             	destination.latitude + "," + destination.longitude;
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri)));
	}
	
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	        
	    private final View mWindow;
	    private TextView titleUi;
	    private TextView locationDescUi;
	    private Marker mLastMarker;

	    CustomInfoWindowAdapter() {
	        mWindow = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
	        titleUi = ((TextView) mWindow.findViewById(R.id.map_info_title));
	        locationDescUi = (( TextView) mWindow.findViewById(R.id.map_info_snippet));
	    	ImageButton navButton = (ImageButton)mWindow.findViewById(R.id.imb_map_nav);
	    	navButton.setOnClickListener(
	            new View.OnClickListener() {
	            	  public void onClick(View view) {
	            		  // Navigates to the position held in the marker options, not to the last
	            		  // marker that showed the window.
	            		  startNavigate(mMarkerOptions.getPosition());
	            	 }
	            }
	    	);
	    }
	        
	    @Override
	    public View getInfoWindow(Marker marker) {
	    	// Remembers the marker so a back press can test for and hide its window.
	    	mLastMarker = marker;
	        String title = marker.getTitle();
	        if (title != null) {
	            titleUi.setText(title);
	        } else {
	            titleUi.setText("");
	        }
	        String snippet = marker.getSnippet();
	        if (snippet != null) {
	        	locationDescUi.setText(snippet);
	    	} else {
	    		locationDescUi.setText("");
	    	}
	        return mWindow;
	    }
	        
	    @Override
	    public View getInfoContents(Marker marker) {
	        // Never reached in practice, because getInfoWindow always returns a view and the map
	        // only asks for contents when that returns null.
	        return null;
	    }
	    
	    public boolean isCustomInfoWindowShown() {
	    	return mLastMarker != null ? mLastMarker.isInfoWindowShown() : false;
	    }
	    
	    public void hideCustomInfoWindow() {
	    	if (mLastMarker != null)
	    		mLastMarker.hideInfoWindow();
	    }
	}
	
	public static LatLng getMarkerLocation(Bundle args) {
		double latitude = 0;
		double longitude = 0;
		try {
			// A missing or unparseable value leaves the coordinate at 0.
			latitude = Double.valueOf(args.getString("gps.latitude", "0"));
		} catch (NumberFormatException e) {
		}
		try {
			longitude =  Double.valueOf(args.getString("gps.longitude", "0"));
		} catch (NumberFormatException e) {
		}
		// Only the pair (0, 0) means no location. For example, latitude "12.5" with longitude
		// missing gives (12.5, 0), while both missing gives null.
		return (latitude == 0 && longitude == 0) ? null : new LatLng(latitude, longitude);
	}
	
	private void startFaceMapActivity(Activity activity) {
		Intent iFaceMap = new Intent(activity, FaceMapActivity.class);
		iFaceMap.putExtra("activity_type", FaceMapActivity.TYPE_PROFILE_ADDRESS);
		iFaceMap.putExtra("displaynamekey", mDisplayName);
		iFaceMap.putExtra("avatar.path", mImageUrl);
		activity.startActivityForResult(iFaceMap, REQUEST_CODE);
	}
	
}
