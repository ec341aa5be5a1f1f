/*
 * Constants for querying the call log about one phone number: SELECTION takes that number as its
 * only argument, and SORT_ORDER returns the newest calls first.
 */
package com.zalnomex.facecall.controller;

import android.net.Uri;
import android.provider.CallLog;

public interface CallLogQuery {
	
    Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;
    String[] PROJECTION = {
            CallLog.Calls._ID,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.NUMBER
    };
    String SELECTION = CallLog.Calls.NUMBER+"=?";
    String SORT_ORDER = CallLog.Calls.DATE+" DESC ";
    
    /**
     * These indexes follow PROJECTION's order, so DATE 2 reads CallLog.Calls.DATE.
     */
    int ID 		= 0;
    int TYPE 	= 1;
    int DATE 	= 2;
    int NUMBER 	= 3;
    int QUERY_ID = 911;
}
