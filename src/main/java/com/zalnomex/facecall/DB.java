/*
 * Holds the string keys shared across the app: fields of incoming GCM messages, extras for the map
 * arguments, and keys for the user's profile and device registration. getGcmPreferences returns
 * the private "gcm.catch" preferences. The class only holds constants and a static accessor, and
 * can't be instantiated.
 */
package com.zalnomex.facecall;

import android.content.Context;
import android.content.SharedPreferences;

public class DB {

	public static final String GCM_SERVER_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Message type values that tell which kind of payload a GCM message carries.
	 */
	public static final String GCM_MESSAGE_TYPE_REGISTERED_CONTACT_INFO = "registered.info";
	public static final String GCM_MESSAGE_TYPE_PROFILE_CONTACT_INFO = "profile.info";
	public static final String GCM_MESSAGE_TYPE_LOCATION = "map.location";

	public static final String GCM_FROM_SENDER_MOBILE = "sender_mobile_e164";
	public static final String GCM_FROM_NAME = "sender_name";
	public static final String GCM_LIST_ROW_ID = "sender_row_id";
	public static final String GCM_FC_CONTACT_INFO = "new_contact_info";
	public static final String GCM_MAP_LOCATION_DESC = "location_description";
	public static final String GCM_MAP_LATITUDE = "loc_latitude";
	public static final String GCM_MAP_LONGITUDE = "loc_longitude";
	public static final String GCM_SYNC_TIME = "sync_time";

	/**
	 * Keys for the stored app version code and GCM registration id.
	 */
	public static final String PROPERTY_APP_VERSION_CODE = "appVersionCode";
	public static final String GCM_REG_ID = "registration_id";

	/**
	 * These extras reuse the GCM payload keys, so a Bundle filled under either name is read the
	 * same way by CardBackMapFragment.
	 */
	public static final String EXTRA_MAP_LOCATION_DESC = GCM_MAP_LOCATION_DESC;
	public static final String EXTRA_MAP_LATITUDE = GCM_MAP_LATITUDE;
	public static final String EXTRA_MAP_LONGITUDE = GCM_MAP_LONGITUDE;
	public static final String EXTRA_MAP_LOCATION_SYNC_TIME = GCM_SYNC_TIME;
	/**
	 * Key for the contact's server id; CardBackMapFragment itself reads "serverId" instead.
	 */
	public static final String EXTRA_CONTACT_SERVER_ID = "server_id";

	// Profile DB

	// user DB Key
	public static final String PROFILE_KEY_USER_NAME = "usernamekey";
	public static final String PROFILE_KEY_DISPLAY_NAME = "displaynamekey";
	public static final String PROFILE_KEY_ICON = "iconkey";
	public static final String PROFILE_KEY_ICON_VERSION = "iconversion";
	public static final String PROFILE_LOCAL_ICON_PATH = "avatar.path";
	public static final String PROFILE_KEY_ACCSESS_TOKEN = "auth.token";
	public static final String PROFILE_KEY_COOKIE = "auth.cookie";
	public static final String PROFILE_KEY_LOCATION_DESC = "gps.address";
	public static final String PROFILE_KEY_LATLNG_LAT = "gps.latitude";
	public static final String PROFILE_KEY_LATLNG_LNG = "gps.longitude";
	// mobile DB Key
	public static final String PROFILE_KEY_MOBILE_E164 = "e164mobile";
	public static final String PROFILE_KEY_MOBILE_NATIONAL = "mobilenational";
	public static final String PROFILE_USER_COUNTRY_CODE = "usercoutrycode";

	/**
	 * Gets the private shared preferences named "gcm.catch".
	 * 
	 * @param context
	 *            a context of the application
	 * @return the shared preferences
	 */
	public static SharedPreferences getGcmPreferences(Context context) {
		// MODE_PRIVATE limits the file to this application.
		return context.getSharedPreferences("gcm.catch",
				Context.MODE_PRIVATE);
	}

	/**
	 * Private constructor; only the static members are used.
	 */
	private DB() {
	}
}
