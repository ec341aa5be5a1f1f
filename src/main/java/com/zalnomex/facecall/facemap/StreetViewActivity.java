/*
 * Shows a street-level panorama at the coordinates in the extras, the same extras the location
 * message screen forwards. onCreate parses latitude and longitude, then binds the panorama
 * fragment and registers itself as the change listener. It moves to the position only on a fresh
 * start, so a re-created screen keeps its view. Up returns result code 11 with the unchanged
 * extras.
 */
package com.zalnomex.facecall.facemap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewActivity extends FragmentActivity 
implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {

	private StreetViewPanorama mSvp;
	private Bundle mBundle;
	private LatLng street = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street_view);
		mBundle = getIntent().getExtras();
		
		if(mBundle != null) {
			street = new LatLng(Double.valueOf(mBundle.getString("loc_latitude")),
					Double.valueOf(mBundle.getString("loc_longitude")));
		}
	
		setUpStreetViewPanoramaIfNeeded(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case android.R.id.home:
	    	  setResult(11, new Intent().replaceExtras(mBundle));
	    	  finish();
	    	  return true;
	      default:
	          return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
		// A null location means no panorama exists near the requested point, so a toast says so.
		if (location == null) {
	        Toast.makeText(getApplicationContext(), getString(R.string.no_street_view_data),
	            Toast.LENGTH_LONG).show();
	    }
	}
	
	private void setUpStreetViewPanoramaIfNeeded(Bundle savedInstanceState) {
		if(mSvp == null) {
			mSvp = ((StreetViewPanoramaFragment)
					getFragmentManager().findFragmentById(R.id.streetviewpanorama))
					.getStreetViewPanorama();
			if(mSvp != null) {
				mSvp.setOnStreetViewPanoramaChangeListener(this);
				// A restored fragment already holds its panorama state, so the position is set
				// only on a fresh start.
				if(savedInstanceState == null && street != null) {
					mSvp.setPosition(street);
				}
			}
		}
	}
	
}
