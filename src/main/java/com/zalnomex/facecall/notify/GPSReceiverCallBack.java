package com.zalnomex.facecall.notify;

import android.location.Location;

/**
 * Implemented by receivers of location updates. It is called once for each location delivered.
 */
public interface GPSReceiverCallBack {

	
	/**
	 * Called whenever a new location is being received
	 * @param location the new location
	 */
	void onGPSLocationChanged(Location location);
	
}
