/*
 * Query parts for the contacts list, with two filters: one for any named contact that has a phone
 * number, and one for contacts with a photo.
 */
package com.zalnomex.facecall.controller;

import android.net.Uri;
import android.provider.ContactsContract;

public interface ContactsQuery {
	// Data to query device, contacts and provider
	Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
	/**
	 * In SQL, a NULL PHOTO_URI makes "<>''" false, so this keeps only contacts that have a
	 * non-empty photo URI and at least one phone number.
	 */
	String SELECTION_IMAGE_SLIDER = ContactsContract.Contacts.PHOTO_URI+"<>'' AND "+ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1";
    String SELECTION = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY+"<>'' AND "+ContactsContract.Contacts.HAS_PHONE_NUMBER+"=1";
    String SORT_ORDER_TIMES = ContactsContract.Contacts.TIMES_CONTACTED+" DESC";
    /**
     * Contacts that have a photo URI sort ahead of those without one, and each group is then
     * ordered by sort key using the locale's collation.
     */
    String SORT_ORDER_NAMES = ContactsContract.Contacts.PHOTO_URI+" DESC,"+ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
    String[] PROJECTION = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.PHOTO_URI
	};
    int QUERY_ID 				= 1;
	int ID 						= 0;
	int LOOKUP_KEY 				= 1;
	int DISPLAY_NAME_PRIMARY 	= 2;
	int PHOTO_URI 				= 3;
	/**
	 * CONTACT_TYPE 4 and CALLS_PHONE 5 lie past PROJECTION's four columns, so a cursor built only
	 * from PROJECTION has no such columns.
	 */
	int CONTACT_TYPE 			= 4;
	int CALLS_PHONE 			= 5;
}
