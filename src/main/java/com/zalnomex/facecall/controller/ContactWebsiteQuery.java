/*
 * Query parts for a contact's website rows: SELECTION keeps only Data rows of the website MIME
 * type, and ID and URL index the two-column projection.
 */
package com.zalnomex.facecall.controller;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Website;

public interface ContactWebsiteQuery {
    // the query
    String[] PROJECTION = {
            ContactsContract.Contacts.Data._ID,                //0
            Website.URL,        				   			//1
    };

    // sql "where clause"
    String SELECTION = ContactsContract.Data.MIMETYPE+"='"+Website.CONTENT_ITEM_TYPE+"'";
    int QUERY_ID = 3;
    
    // columns list
    int ID = 0;
    int URL = 1;
}
