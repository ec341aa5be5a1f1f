/*
 * Query parts for listing rows from LMProvider, newest date first.
 */
package com.zalnomex.facecall.controller;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.zalnomex.facecall.model.LMProvider;

public interface LMListQuery {
	
	
	Uri CONTENT_URI = LMProvider.CONTENT_URI;
	@SuppressLint("InlinedApi")
	String[] PROJECTION =
		new String[] {
			"_id",
			"sender",
			"date",
			"latitude",
			"longitude",
			"description",
	};
	int QUERY_ID 			= 1;
	/**
	 * These indexes follow PROJECTION's order, so LOCATION_DESC 5 reads the "description" column.
	 */
	int _ID 				= 0;
	int SENDER_PHONE 		= 1;
	int DATE 				= 2;
	int LATITUDE 			= 3;
	int LONGITUDE 			= 4;
	int LOCATION_DESC 		= 5;
	/**
	 * DISPLAY_NAME_PRIMARY 6 and PHOTO_URI 7 lie past the six columns in PROJECTION, so a cursor
	 * built only from PROJECTION has neither column.
	 */
	int DISPLAY_NAME_PRIMARY= 6;
	int PHOTO_URI 			= 7;
	
	@SuppressLint("InlinedApi")
	String SORT_ORDER = "date DESC";
}
