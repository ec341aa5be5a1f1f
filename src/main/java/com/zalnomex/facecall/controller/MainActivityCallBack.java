package com.zalnomex.facecall.controller;

import com.zalnomex.facecall.model.PhotoContactManager;

/**
 * onContactSelected passes the values already read alongside the column index array and cursor
 * position, so implementers need not reread those fields. beforeFinish is meant only for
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
	 * @param scrolling true if user is scrolling
	 */
	void onDetectGridScrolling(boolean scrolling);

	/**
	 * Callback method called when an user select a contact
	 * @param mContactColumnIndexes, an array containing all the string columns indexes
	 * from the contact returned by the query to the contact provider in ContactsQuery.java
	 * @param cursorPosition, the position of the cursor
	 * @param contactId, the ID of the selected contact
	 * @param contactLookupKey, the lookup key of the selected contact
	 * @param contactDisplayName, the display name of the selected contact
	 * @param contactPhotoUri, Photo URI
	 * @param contactNumber, phone number of the contact, picked from the contacts list
	 */
	void onContactSelected(int[] mContactColumnIndexes, int cursorPosition, long contactId, String contactLookupKey, String contactDisplayName, String contactPhotoUri, String contactNumber);
	
	/**
	 * return photoContactManager object
	 * @return the PhotoContactManager in use
	 */
	PhotoContactManager getPhotoContactManager();

}
