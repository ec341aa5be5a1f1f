/*
 * Shared values for the sync adapter: account and group names, request and result codes, refresh
 * intervals in milliseconds and size limits. The intervals are multiplied in int arithmetic and
 * then widened to long; the largest, 7 × 24 × 60 × 60 × 1000 = 604,800,000, still fits in an int.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

public class Constants {
	
	public static final String AUTH_SCOPE = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
	public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	public static final int I2CON_UNAUTHORIZED = 600;
	public static final int DOWNLOAD_ICON_FAILED = 510;
	
	/**
	 * 1 hour
	 */
	public static final long HTTP_FETCH_FREQUENCY = 1 * 60 * 60 * 1000;
	
	/**
	 * 1 day
	 */
	public static final long NOTIFY_FETCH_FREQUENCY = 24 * 60 * 60 * 1000;  
	
	/**
	 * 7 days
	 */
	public static final long CONTACT_MAP_FETCH_FREQUENCY = 7 * 24 * 60 * 60 * 1000;	
	
	/**
	 * 300 × 1024 = 307,200.
	 */
	public static final int IMAGE_MAX_SIZE = 300 * 1024;
	public static final int ICON_ON_MAP_SIZE = 96;
	
	public static final String USER_SHARED_FILE_NAME = "facecallshared";
	public static final int USER_TYPE_COMPANY = 777;	
	
	public static final String ACCOUNT_TYPE = "com.zalnomex.facecall";
	public static final String AUTHTOKEN_TYPE = "com.zalnomex.facecall";
	public static final String CONTACT_GROUP_NAME = "FaceCall";
	
	public static final int COMPANY_START_SYNC_NUMBER = 777888;
} // end class Constants
