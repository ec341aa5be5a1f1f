/*
 * Holds a device user's account fields, filling the country and device id from the
 * TelephonyManager at construction and the rest through setters, and serializes them as a JSON
 * registration payload. It also builds time-stamped passwords shaped "<millis>:<Base64 HMAC-SHA1
 * of name@millis>", each with its own key string, and all of them go through calculateRFC2104HMAC.
 * getUserCountryCode reads shared preferences on every call instead of caching the value.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.security.SignatureException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

//
// Class User:
//      user account data & business logic
//

public class User {



    // Single Tag for this app
    public static final String TAG = "User";

    /**
     * Key strings for the static password builders. Each builder appends its own suffix to one of
     * these to form the HMAC key.
     */
    private static final String searchKeyPrefix = "SEARCH_KEY_PREFIX_PLACEHOLDER";
    private static final String profileKeyPrefix = "PROFILE_KEY_PREFIX_PLACEHOLDER";

    /**
     * Unlike the two static prefixes, this one is an instance field, and only
     * hashRegistrationPassword reads it.
     */
    private String secretKeyPrefix = "REGISTRATION_KEY_PREFIX_PLACEHOLDER";

    private String mUserName = null;
    private String mUserFullName = null;
    private String mMobileE164 = null;
    private String mMobileAsType = null;
    private String mAvatarUrl = null;
    private long mAvatarSize = 0;
    private String mIMEI = null;
    private String mGCMRegistrationId = null;
    private String mCountryIso = null;

    /**
     * Kept for the shared-preferences read in getUserCountryCode.
     */
    private Context pContext;

    public User(Context c, String mobileE164)
    {
        pContext = c;
        mMobileE164 = mobileE164;

        TelephonyManager tMgr =(TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM country is uppercased with Locale.US, so "kr" becomes "KR" whatever the device
        // locale is. The fallback order is SIM country, then device locale country, then "US".
        mCountryIso = tMgr.getSimCountryIso().toUpperCase(Locale.US);
        if (TextUtils.isEmpty(mCountryIso))
        {
            // Fallback to device ISO
            mCountryIso = Locale.getDefault().getCountry();
            if(TextUtils.isEmpty(mCountryIso))
                mCountryIso = "US";
        }

        // When there is no device id, the serial becomes "tablet" plus the E.164 number. String
        // concatenation turns a null number into "tabletnull".
        mIMEI = tMgr.getDeviceId();
        if (TextUtils.isEmpty(mIMEI)) {
            mIMEI = "tablet"+mMobileE164;
        }
    }

    public String getSimCountryIso()
    {
        return mCountryIso;
    }

    public Long getUserCountryCode()
    {
        // A stored 0 and a missing key both give the default 0, and both come back as null. A
        // country code of 0 therefore cannot be told apart from an unset one.
        SharedPreferences shPref = pContext.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);

        Long userCC = shPref.getLong("usercoutrycode", 0L);
        if (userCC == 0)
            return null;
        return userCC;
    }

    public String getDeviceSerialNumber()
    {
        return mIMEI;
    }

    public String getUserAccount() {
        return mUserName;
    }
    public void setUserAccount(String val) {
        this.mUserName = val;
    }

    public String getUserFullName() {
        return mUserFullName;
    }
    public void setUserFullName(String val) {
        this.mUserFullName = val;
    }


    /**
     * The national-format number is stored in mMobileAsType.
     */
    public String getMobileNational() {
        return mMobileAsType;
    }
    public void setMobileNational(String val) {
        this.mMobileAsType = val;
    }

    public String getMobileE164() {
        return mMobileE164;
    }
    public void setMobileE164(String val) {
        this.mMobileE164 = val;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }
    public void setAvatarUrl(String val) {
        mAvatarUrl = val;
    }

    public long getAvatarSize() {
        return mAvatarSize;
    }
    public void setAvatarSize(long val) {
        mAvatarSize = val;
    }

    public void setGCMRegistrationID(String regId) {
        mGCMRegistrationId = regId;
    }


    /**
     * Returns null until an E.164 number is set. The full name is sent as non-chunked Base64 of
     * its UTF-8 bytes, so JSON never carries the raw name.
     */
    public String getUserAsJson()
    {
        if (mMobileE164 == null)
            return null;

        Gson gson = new Gson();

        GsonUserRegistrationInfo guri = new GsonUserRegistrationInfo(mUserName,
                            StringUtils.newStringUtf8(Base64.encodeBase64(StringUtils.getBytesUtf8(mUserFullName), false)),
                            this.mMobileAsType, this.mMobileE164, mIMEI, mCountryIso);
        // The GCM id is not a constructor argument of the payload, so it is attached afterwards.
        guri.setGCMRegistrationID(mGCMRegistrationId);

        return gson.toJson(guri);
    }

    //
    // hashRegistrationPassword():
    //     builds "<time>:<HMAC-SHA1 of user@time>" as a time-based
    //     registration password.
    //
    public String hashRegistrationPassword()
    {
        // error !
        if (mUserName == null) return null;

        // Returns null when the account name is null or when the HMAC throws.
        String retPass = null;

        StringBuilder sbKey = new StringBuilder(64);
        StringBuilder sbData = new StringBuilder(64);

        StringBuilder sbOut = new StringBuilder(64);


        // The same millisecond string is used as the plain prefix and inside the signed data, so
        // the prefix is enough to recompute the HMAC.
        String utcTime = String.valueOf(System.currentTimeMillis());

        // HMAC key: the registration prefix followed by ".RRUnexpected".
        sbKey.append(secretKeyPrefix)
                .append(".RRUnexpected");

        sbData.append(mUserName)
                .append('@')
                .append(utcTime);

        try {
            // If the HMAC throws, the half-built sbOut is dropped and retPass stays null.
            sbOut.append(utcTime).append(':');
            sbOut.append(calculateRFC2104HMAC(sbData.toString(), sbKey.toString()));

            retPass = sbOut.toString();

        } catch (SignatureException e) {
            // HMAC failure: returns null
        }

        return retPass;
    }

    /**
     * Delegates, so for the same name and millisecond a GCM password equals a profile-version
     * password.
     */
    public static String hashGCMRegistrationPassword(String sUserName)
    {
        return hashProfileVersionPassword(sUserName);
    }

    /**
     * Same layout as hashRegistrationPassword, but static, taking the name as an argument and
     * keyed with the profile prefix plus ".PVUnexpected".
     */
    public static String hashProfileVersionPassword(String sUserName)
    {
        // error !
        if (sUserName == null) return null;

        String retPass = null;

        StringBuilder sbKey = new StringBuilder(64);
        StringBuilder sbData = new StringBuilder(64);

        StringBuilder sbOut = new StringBuilder(64);


        String utcTime = String.valueOf(System.currentTimeMillis());

        sbKey.append(profileKeyPrefix)
                .append(".PVUnexpected");   // PV means Profile Version

        sbData.append(sUserName)
                .append('@')
                .append(utcTime);

        try {
            sbOut.append(utcTime).append(':');
            sbOut.append(calculateRFC2104HMAC(sbData.toString(), sbKey.toString()));

            retPass = sbOut.toString();

        } catch (SignatureException e) {
            // HMAC failure: returns null
        }

        return retPass;
    }

    /**
     * Same layout again, keyed with the search prefix plus ".SSUnexpected".
     */
    public static String hashSearchPassword(String sUserName)
    {
        // error !
        if (sUserName == null) return null;

        String retPass = null;

        StringBuilder sbKey = new StringBuilder(64);
        StringBuilder sbData = new StringBuilder(64);

        StringBuilder sbOut = new StringBuilder(64);

        String utcTime = String.valueOf(System.currentTimeMillis());

        sbKey.append(searchKeyPrefix)
                .append(".SSUnexpected");

        sbData.append(sUserName)
                .append('@')
                .append(utcTime);

        try {
            sbOut.append(utcTime).append(':');
            sbOut.append(calculateRFC2104HMAC(sbData.toString(), sbKey.toString()));

            retPass = sbOut.toString();

        } catch (SignatureException e) {
            // HMAC failure: returns null
        }

        return retPass;
    }


    /**
     * The key and data are both taken as UTF-8 bytes. The 20-byte SHA-1 MAC becomes 28 Base64
     * characters with padding and no line breaks. Any failure, such as an unavailable algorithm or
     * a rejected key, is rethrown as SignatureException carrying only the message text.
     */
    private static String calculateRFC2104HMAC(String data, String key)
            throws SignatureException
    {
        String result;
        try {

            // get an HmacSHA1 key from the raw key bytes
            SecretKey signingKey = new SecretKeySpec(StringUtils.getBytesUtf8(key), "HmacSHA1");

            // get an HmacSHA1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(StringUtils.getBytesUtf8(data));


            result = StringUtils.newStringUtf8(Base64.encodeBase64(rawHmac, false));

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }

}
