package com.zalnomex.facecall.i2conSyncAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * This Bean is used both for user registration to system using
 * {@link GsonUserRegistrationInfo#GsonUserRegistrationInfo(String, String, String, String, String, String) }
 * for back-end to check user validation, and to change user's personal info later.
 *
 * for user registration the username, mobileNational, mobileE164 and userCountryIso should be
 * provided.
 *
 * If user try to change his/her personal info, then the
 * {@link GsonUserRegistrationInfo#GsonUserRegistrationInfo(String , String , String ,
 *  String , Long , String , Integer ) } is used with all properties which need to be changed is
 * assigned.
 */
public class GsonUserRegistrationInfo {

    private String mUsername = null;
    private String mDispalyname = null;
    private String mMobileNational = null;
    private String mMobileE164 = null;
    private String mIconKey = null;
    private Integer mIconVersion = null;
    private Long mCountryCode = null;

    //Field is Server <-> Client commutation
    private String mLocalIconKey = null;
    private String mCountryIso = null;
    private String mDeviceSerialNumber = null;

    //Field used for GCM
    private String mGCMRegistrationID = null;

    //The geo location of user published via GCM
    private String mLatitude = null;
    private String mLongitude = null;
    private String mLocationDescription = null;

    /**
     * setupdateFCCList refills this list in place rather than replacing it, so a list taken from
     * getupdateFCCList sees later updates.
     */
    List<Long> updateFCContacts = new ArrayList<Long>();

    //Result code of the request
    private Integer mSyncCode = null;


    /**
     * Gson uses a no-arg constructor when one exists, so fields missing from the JSON keep these
     * null defaults.
     */
    public GsonUserRegistrationInfo(){;}

    /**
     * Result-only instance. HTTPAuthPost returns these with 400, 504 or the server's status when
     * no body is parsed.
     */
    public GsonUserRegistrationInfo(Integer syncCode){ mSyncCode = syncCode; }

    public GsonUserRegistrationInfo(String displayName) {
        mDispalyname = displayName;
    }

    public GsonUserRegistrationInfo(String userName, String displayName,
                                    String iconKey, Integer iconVersion) {
        mUsername = userName;
        mDispalyname = displayName;
        mIconKey = iconKey;
        mIconVersion = iconVersion;
    }

    public GsonUserRegistrationInfo(String userName, String displayName,
                                    String mobileNational, String mobileInternational, Long userCountryCode,
                                    String iconKey, Integer iconVersion) {
        mUsername = userName;
        mDispalyname = displayName;
        mMobileNational = mobileNational;
        mMobileE164 = mobileInternational;
        mCountryCode = userCountryCode;
        mIconKey = iconKey;
        mIconVersion = iconVersion;
    }

    /**
     * This will construct JSon data for service. The data will be used in user registration and
     * verification
     *
     * for user registration the username, mobileNational, mobileE164 and userCountryIso should be
     * provided
     *
     * @param userName The username.
     * @param displayName The display name
     * @param mobileNational The user mobile in National format
     * @param mobileE164 The user mobile in E.164 format
     * @param deviceSN The device serial number.
     * @param countryIsoCode The user country ISO code, eg AU
     */
    public GsonUserRegistrationInfo(String userName, String displayName,
                                    String mobileNational, String mobileE164, String deviceSN, String countryIsoCode) {
        mUsername = userName;
        mDispalyname = displayName;
        mMobileNational = mobileNational;
        mMobileE164 = mobileE164;
        mDeviceSerialNumber = deviceSN;
        mCountryIso = countryIsoCode;

    }

    /**
     * Chains to the seven-argument constructor, then adds the location. The address becomes the
     * location description.
     */
    public GsonUserRegistrationInfo(String userName, String displayName,
                                    String mobileNational, String mobileE164, Long userCountryCode,
                                    String iconKey, Integer iconVersion, String latitude, String longitude, String address) {
        this(userName, displayName, mobileNational, mobileE164, userCountryCode, iconKey, iconVersion);
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationDescription = address;
    }

    public String getUserName() {
        return mUsername;
    }

    public void setUserName(String username) {
        mUsername = username;
    }

    /**
     * Null yields "". With decode true, the stored value is read as Base64 of UTF-8 text, e.g.
     * "QW5u" gives "Ann". With decode false it is returned as stored.
     */
    public String getDispalyname(boolean decode) {
        return mDispalyname == null ? "" : decode ?
                new String(Base64.decodeBase64(StringUtils.getBytesUtf8(mDispalyname)), Charsets.UTF_8) : mDispalyname;
    }
    public void setDispalyname(String dispalyname){mDispalyname = dispalyname; }

    public String getmMobileE164(){ return mMobileE164; }
    /**
     * An empty string is ignored and keeps the previous number. The argument must not be null,
     * since length() is called on it.
     */
    public void setMobileE164(String mobile){
        if ( mobile.length() != 0 )
            mMobileE164 = mobile;
    }

    public String getmMobileNational(){ return mMobileNational; }
    /**
     * Same rule as setMobileE164: empty is ignored and null is not accepted.
     */
    public void setMobileNational(String mobile){
        if (mobile.length() != 0 )
            mMobileNational = mobile;
    }

    public Long getCountryCode() {
        return mCountryCode;
    }

    public String getLatitude() { return mLatitude; }
    public String getLongitude () { return mLongitude; }
    public void setLocation( String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getLocationDescription(boolean decode) {
        return mLocationDescription == null ? "" : decode ?
                new String(Base64.decodeBase64(StringUtils.getBytesUtf8(mLocationDescription)), Charsets.UTF_8) : mLocationDescription;
    }

    public void setLocationDescription(String desc) { mLocationDescription = desc; }

    public String getIconKey() {
        return mIconKey;
    }

    /**
     * Null clears the key. A blank or whitespace-only string is ignored and keeps the current key.
     */
    public void setIconKey(String iconKey) {
        if (iconKey == null || iconKey.trim().length() != 0)
            mIconKey = iconKey;
    }

    public String getLocalIconKey () { return mLocalIconKey; }

    /**
     * Blank names are ignored and keep the current key. fileName must not be null.
     */
    public void setLocalIconKey(String fileName) {
        if (fileName.trim().length() != 0)
            mLocalIconKey = fileName;
    }

    public Integer getIconVersion() {
        return mIconVersion;
    }

    /**
     * The first bump sets the version to 1. Later bumps increment it, e.g. 3 becomes 4.
     */
    public void updateIconVersion() {
        if (mIconVersion == null) {
            mIconVersion = 1;
        } else {
            mIconVersion++;
        }
    }
    public Integer getSyncCode(){ return mSyncCode; }

    public void setSyncCode(Integer syncResponseCode) { mSyncCode = syncResponseCode; }

    public String getCountryIso() { return mCountryIso; }
    public String getDeviceSerialNumber() { return mDeviceSerialNumber; }
    public String getGCMRegistrationID() { return mGCMRegistrationID; }
    public void setGCMRegistrationID(String gcmRegistrationID) { mGCMRegistrationID = gcmRegistrationID; }


    public List<Long> getupdateFCCList() { return updateFCContacts; }
    /**
     * Copies the ids into the existing list, and null just empties it. Passing the list returned
     * by getupdateFCCList clears it before the copy, so it ends up empty.
     */
    public void setupdateFCCList( List<Long> contacts) {

        if ( updateFCContacts.size() != 0 ) {
            updateFCContacts.clear();
        }
        if ( contacts != null ) {

            for (Long id : contacts) {
                updateFCContacts.add(id);
            }
        }
    }



}
