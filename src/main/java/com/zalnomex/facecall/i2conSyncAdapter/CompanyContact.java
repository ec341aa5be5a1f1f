/*
 * Holds one company department's contact data: name, phones and their labels in two lists, icon
 * key, web page, GPS position, location text and server id, plus a result code for the sync
 * operation. The int constructor builds a carrier for the result code alone, with every other
 * field null. The full constructor copies the given phone lists element by element, so later
 * changes to the caller's lists don't reach this object. Several getters return defaults in place
 * of null, while latitude, longitude, web page and image key can come back null.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class CompanyContact {

	/**
	 * company department name
	 */
	private String departmentName = null;

	/**
	 * image key
	 */
	private String imageKey = null;

	/**
	 * list of phone numbers
	 */
	private List<String> mPhones = new ArrayList<String>();

	/**
	 * list of phone number labels
	 */
	private List<String> mPhoneLabels = new ArrayList<String>();

	/**
	 * i2con server id
	 */
	private Long i2conServerId = null;

	/**
	 * Result code captured for the different Sync operations
	 */
	private Integer syncResultCode = null;
	
	/**
	 * department web page
	 */
	private String www = null;
	
	/**
	 * GPS latitude
	 */
	private Double latitude = null;
	
	/**
	 * GPS longitude
	 */
	private Double longitude = null;
	
	/**
	 * address location
	 */
	private String locationDesc = null;
	
	public CompanyContact() {
	}
	
	/**
	 * All other getters then fall back to their defaults, e.g. getDepartmentName returns "" and
	 * getI2conServerId returns 0.
	 */
	public CompanyContact(int resultCode) {
		syncResultCode = Integer.valueOf(resultCode);
	} // end constructor

	public CompanyContact(String name, List<String> phones, List<String> phoneLabels, String iconKey,
			String webPage, Double gpsLatitude, Double gpsLongitude, String locationStatus, Long i2conServerID) {
		this.departmentName = name;
		this.imageKey = iconKey;
		this.www = webPage;
		this.latitude = gpsLatitude;
		this.longitude = gpsLongitude;
		this.locationDesc = locationStatus;
		this.i2conServerId = i2conServerID;
		// A null list leaves the matching list empty instead of null.
		if (phones != null) {
			for (String p : phones) {
				mPhones.add(p);
			}
		}
		if (phoneLabels != null) {
			for (String l : phoneLabels) {
				mPhoneLabels.add(l);
			}
		}
	}

	/*
	 * getter
	 */
	public Integer getSyncResultCode() {
		// A contact built without a code reads as 200, so it counts as success.
		return syncResultCode == null ? HttpStatus.SC_OK : syncResultCode;
	}
	
	public void setSyncResultCode(Integer code) {
		this.syncResultCode = code;
	}
	
	public String getDepartmentName() {
		return departmentName != null ? departmentName : "";
	}

	/**
	 * Writes departmentName, the same field getDepartmentName reads.
	 */
	public void setDisplayName(String displayName) {
		this.departmentName = displayName;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this contact.
	 */
	public final List<String> getPhones() {
		return mPhones;
	}

	public String getPhoneAction() {
		// Returns the first phone, e.g. ["555", "777"] gives "555", and an empty list gives "".
		return (mPhones == null) || (mPhones.size() == 0) ? "" : mPhones.get(0);
	}

	public final List<String> getPhoneLabels() {
		return mPhoneLabels;
	}
	
	public String getImageKey() {
		return imageKey;
	}

	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
	
	public String getWebPage() {
		return www;
	}
	
	public Long getI2conServerId() {
		// A missing id reads as 0L instead of null.
		return i2conServerId != null ? i2conServerId : 0L;
	} // end getI2conServerId

	public void setI2conServerId(Long i2conServerId) {
		this.i2conServerId = i2conServerId;
	}
	
	public Double getLatitude() {
		return this.latitude;
	}
	
	public Double getLongitude() {
		return this.longitude;
	}
	
	public void setLocation(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public String getLocationDescription() {
		return this.locationDesc != null ? this.locationDesc: "";
	}
	
	public void setLocationDescription(String status) {
		this.locationDesc = status;
	}

} // end class CompanyContact
