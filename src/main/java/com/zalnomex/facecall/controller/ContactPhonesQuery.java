/*
 * Query parts for one contact's phone numbers, stored as rows in the contacts Data table and
 * ordered by phone type.
 */
package com.zalnomex.facecall.controller;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public interface ContactPhonesQuery {
	
	/**
	 * This is the "data" path segment as a String, not a full Uri.
	 */
	String 	CONTENT_URI = ContactsContract.Contacts.Data.CONTENT_DIRECTORY; //"data"      
    String[] PROJECTION = new String[] {
                    ContactsContract.Contacts.Data._ID, // 0
                    Phone.NUMBER, // 1
                    Phone.TYPE, // 2
                    Phone.LABEL // 3
    };
    
    /**
     * Limits the Data rows to the phone-number MIME type, so rows for other kinds of data are left
     * out.
     */
    String SELECTION 		= ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'";
    String TYPE_SORT_ORDER = Phone.TYPE + " ASC";

    int QUERY_ID 	= 2;
	/**
	 * These indexes follow PROJECTION's order, so LABEL 3 reads Phone.LABEL.
	 */
	int ID 			= 0;
	int NUMBER 		= 1;
	int TYPE 		= 2;
	int LABEL 		= 3;
}
