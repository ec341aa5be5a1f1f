package com.zalnomex.facecall.controller;

import com.zalnomex.facecall.model.PhotoContactManager;

/**
 * onContactSelected passes the tapped tile's screen bounds and the values already read from the
 * grid's cursor, so implementers need not reread those fields. beforeFinish is meant only for
 * non-essential cleanup before exit.
 */
public interface MainActivityCallBack {
	/**
	 * Do actions not strictly necessary before exiting from the app
	 * like e.g. stop threads or cancel request
	 */
	void beforeFinish();

	/**
	 * Detect grid scrolling status
	 * @param scrolling true if the grid scrolled up, false if it scrolled down
	 */
	void onDetectGridScrolling(boolean scrolling);

	/**
	 * Callback method called when an user select a contact
	 * @param rect, the tapped tile on screen: left, top, width and height
	 * @param contactType, the tile's contact type (grid cursor column 4)
	 * @param contactId, the ID of the selected contact
	 * @param contactLookupKey, the lookup key of the selected contact
	 * @param contactDisplayName, the display name of the selected contact
	 * @param contactNumber, phone number of the contact, picked from the contacts list
	 * @param contactPhotoUri, Photo URI
	 */
	void onContactSelected(int[] rect, int contactType, long contactId, String contactLookupKey, String contactDisplayName, String contactNumber, String contactPhotoUri);
	
	/**
	 * return photoContactManager object
	 * @return the PhotoContactManager in use
	 */
	PhotoContactManager getPhotoContactManager();

}
