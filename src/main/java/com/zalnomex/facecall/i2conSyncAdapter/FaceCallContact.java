/*
 * Holds one contact as exchanged with the server: mobile numbers in two forms, extra phones with
 * parallel labels, name, image key, website, location, server id, sync version and a sync status
 * code. Getters substitute defaults for unset fields: HTTP 200 for the sync code, 0 for contact
 * type and server id, and empty strings for name and location description. Phones and labels live
 * in two lists matched by position, which getPhoneByLabel relies on. ContactOperations reads the
 * coordinates and location description when it queues a new contact.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class FaceCallContact {
    
	/**
	 * Null means unset; getContactType reports that as 0.
	 */
	private Integer contactType = null;
	private String mMobileE164	= null;
	private String mMobileNational = null;
	private Double latitude = null;
	private Double longitude = null;
	private String locationDesc = null;
	private List<String> mPhones	= null;
	private List<String> mPhoneLabels	= null;
	private String displayName;
	private String imageKey = null;
	private String www = null;
    private Long serverId;
    private Long contactCountryCode = null;  //used just for phone dialling 
    private int syncVersion;  // server sync version
    private Integer mSyncCode = null;
    
	public FaceCallContact()
	{
	}
	
	public FaceCallContact(Double latitude, Double longitude, String locationStatus)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.locationDesc = locationStatus;
	}

	/**
	 * Sets only the status code; all other fields keep their defaults.
	 */
	public FaceCallContact(Integer  syncCode)
	{
		this.mSyncCode = syncCode;
	}
	
	/**
	 * Copies the arrays element by element into new lists, so later changes to the caller's arrays
	 * do not show here. Null arrays leave the lists null, and null elements are kept as given,
	 * unlike addPhone, which skips them.
	 */
	public FaceCallContact(String phoneNationalAsTyped,	String phoneMobileE164,
			String[] phones, String[] phoneLabels,
			String name, String imageKey, String www,
			Integer contactType, Long countryCode,
            Long serverId, int syncVersion
			) {
		super();

		this.mMobileNational	= phoneNationalAsTyped;
		this.mMobileE164	= phoneMobileE164;
		
		if (phones != null)
		{
			mPhones = new ArrayList<String>();
			for (String phoneNumber : phones)
			{
				mPhones.add(phoneNumber);
			}
		}
		if (phoneLabels != null)
		{
			mPhoneLabels = new ArrayList<String>();
			for (String phoneLabel : phoneLabels)
			{
				mPhoneLabels.add(phoneLabel);
			}			
		}
		
		this.displayName	= name;
	    this.imageKey	= imageKey;
	    this.www = www;
	    this.contactType = contactType;
	    this.contactCountryCode = countryCode;
        this.serverId = serverId;
        this.syncVersion = syncVersion;

	}



	/**
	 * The second argument is stored as the E.164 mobile number. Sync version is 0 and all ids are
	 * null.
	 */
	public FaceCallContact(String phoneNationalAsTyped,	String phoneNational,
			String name, String imageKey) {
		this(phoneNationalAsTyped, phoneNational, null, null,
			name, imageKey, null,
			null, null, null, 0
			);
	}
	
	public FaceCallContact(String phoneAsTyped,	String phoneE164,
			String name, String imageKey,
			Integer contactType, Long countryCode,
            Long serverId, int syncVersion) 
	{
		this(phoneAsTyped, phoneE164, null, null,
			name, imageKey, null,
			contactType, countryCode, serverId, syncVersion
			);

	}
	
	
	public Integer getSyncCode()
	{
		// Returns 200 until a code is set, so a contact built without one reads as successful.
		return mSyncCode != null ? mSyncCode : HttpURLConnection.HTTP_OK;
	}
	
	public void setSyncCode(Integer syncCode)
	{
		this.mSyncCode = syncCode;
	}
	
	public int getContactType() {
		return contactType != null ? contactType : 0;
	}
	
	public void setContactType(int type)
	{
		contactType = type;
	}
	
	public String getMobileE164()
	{
		return mMobileE164;
	}
	
	public void setMobileE164(String phoneE164)
	{
		mMobileE164 = phoneE164;
	}
	
	public String getMobileNational()
	{
		return mMobileNational;
	}
	
	public String getMobile(Long countryCode)
	{
		// Returns the national form only when the caller's country code equals the contact's code;
		// Long.equals compares values. Example: contact code 44 with caller 44 gives the national
		// number, while caller 1 or null gives the E.164 number.
		return (countryCode != null && countryCode.equals(contactCountryCode)) ? mMobileNational : mMobileE164;
	}
	
	public Long getCountryCode()
	{
		return contactCountryCode;
	}
	
	public int getPhonesSize()
	{
		return mPhones == null ? 0 : mPhones.size();
	}
	
	/**
	 * Throws when no phones were ever added (null list) or when the index is out of range.
	 */
	public String getPhone(int index)
	{
		return mPhones.get(index);
	}
	
	public String getPhoneByLabel(String label)
	{
		int index = getPhoneIndex(label);
		
		// The position found among the labels is used directly as a position in mPhones.
		return index > -1 ? mPhones.get(index) : null;
	}
	
	public void addPhone(String phone)
	{
		// Null or empty numbers are ignored. The list is made on the first phone when the
		// constructor received no phones array.
		if (phone == null || phone.length() == 0)
			return;

		if (mPhones == null) mPhones = new ArrayList<String>();
		mPhones.add(phone);
	}

	
	public String[] getPhones()
	{
		// Returns a new array on each call, or null when no phone list exists.
		return mPhones == null ? null : mPhones.toArray(new String[mPhones.size()]);
	}
	
	public String[] getPhoneLabels()
	{
		return mPhoneLabels == null ? null : mPhoneLabels.toArray(new String[mPhoneLabels.size()]);
	}
	
	/**
	 * Throws when no labels exist or the index is out of range.
	 */
	public String getPhoneLabels(int index)
	{
		return mPhoneLabels.get(index);
	}
	
	/**
	 * Empty labels are skipped just as empty phones are. Because pairing is by position, a skipped
	 * entry shifts the pairs after it.
	 */
	public void addPhoneLabel(String label)
	{
		if (label == null || label.length() == 0)
			return;
		
		if (mPhoneLabels == null) mPhoneLabels = new ArrayList<String>();
		mPhoneLabels.add(label);
	}
	
	

	public String getDisplayName()		
	{
		// Never returns null, so callers can use the name without checking.
		return displayName != null ? displayName : "";
	}
	
	public void setDisplayName(String name)
	{
		displayName = name;
	}
	
	
	public String getImageKey() {
		return imageKey;
	}


	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}


    /** Server side id of the contact; 0 when not set. */
	public Long getServerId() {
		return serverId == null ? Long.valueOf(0) : serverId;
	}


	public void setServerId(Long fsNetUserId) {
		this.serverId = fsNetUserId;
	}


	
	/**
	 * A primitive, so an unset version reads as 0.
	 */
	public int getSyncVersion()
    {
        return syncVersion;
    }


	public void setSyncVersion(int version)
    {
        this.syncVersion = version;
    }
	
	
	public String getWWW() {
		return www;
	}


	public void setWWW(String www) {
		this.www = www;
	}


	public Double getLatitude()
	{
		return latitude;
	}
	
	public Double getLongitude()
	{
		return longitude;
	}
	
	public void setLocation(Double latitude, Double longitude)
	{
		// Both coordinates are set together; ContactOperations writes a location only when both
		// are non-null.
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public String getLocationDescription()
	{
		return locationDesc != null ? locationDesc : "";
	}
	
	public void setLocationDescription(String description)
	{
		locationDesc = description;
	}


    /**
     * Matches case-insensitively and returns the first hit, or -1 when none matches or there are
     * no labels. The index is used in mPhones, so labels and phones pair up by position.
     */
    private int getPhoneIndex(String label)
    {
    	int index = -1;
    	
    	for (int i = 0; mPhoneLabels != null && i < mPhoneLabels.size(); i++)
    	{
    		String currentLabel = mPhoneLabels.get(i);
    		// A null label argument matches nothing, since equalsIgnoreCase returns false for
    		// null.
    		if (currentLabel.equalsIgnoreCase(label))
    		{
   				index = i;
   				break;
   			}
    	}
    	
    	return index;
    }
	
}
