/*
 * Hands one FaceCallContact to an implementer through onPostExecute, and declares the constant
 * NEW_MAP_INFO with the value 4.
 */
package com.zalnomex.facecall.controller;

import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;

/*
 * Manager of onPostExecute interface's method
 */
public interface MapFragmentCallBack {
	public final static int NEW_MAP_INFO 	= 4;
	
	public void onPostExecute(FaceCallContact result);
}
