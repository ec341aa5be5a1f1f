/*
 * Query parts for the raw contacts stored under this app's account type, reading the contact ID,
 * the source ID and three sync columns.
 */
package com.zalnomex.facecall.controller;

import android.net.Uri;
import android.provider.ContactsContract;

/*
 * interface for the raw contacts of the app's account type
 */
public interface FaceCallContactsQuery {
	Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	String[] PROJECTION = {
			ContactsContract.RawContacts.CONTACT_ID,
			ContactsContract.RawContacts.SOURCE_ID,
			ContactsContract.RawContacts.SYNC2,
			ContactsContract.RawContacts.SYNC3,
			ContactsContract.RawContacts.SYNC4
	};
	/**
	 * Matches ACCOUNT_TYPE against a fixed string, so only raw contacts saved under exactly that
	 * account type are returned.
	 */
	String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE+"='com.zalnomex.facecall'";
	
	int QUERY_ID 			= 3;
    /**
     * The indexes follow PROJECTION's order: SERVER_ID 1 reads SOURCE_ID, and columns 2 to 4 read
     * SYNC2, SYNC3 and SYNC4 as version and location data.
     */
    int PROVIDER_ID 		= 0;
    int SERVER_ID 			= 1;
    int SYNC_VERSION 		= 2;
    int LOCATION_AT_TIME 	= 3;
    int LOCATION_DESC 		= 4;
}
