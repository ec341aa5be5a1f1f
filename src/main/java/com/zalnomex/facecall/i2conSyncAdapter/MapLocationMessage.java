/*
 * Holds a geo location push message: latitude, longitude, a free-text description and a cookie
 * that is kept only locally. toJson clears the cookie and Base64-encodes the sender's display name
 * and the description in place, then serializes the whole object with Gson. Because the fields are
 * encoded in place, a message should be serialized only once, and getLocationDescription(true)
 * reverses the encoding on the receiving side.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import com.google.gson.Gson;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Bean class of Gcm message used for publish current geo location to facecall contact
 * MapLocationMessage.toJson() is called to format the Json
 */
public class MapLocationMessage extends GCMMessage {
    private String latitude = null;
    private String longitude = null;
    private String locationDesc = null;
    //temp field, cleared before the message is serialized
    private String mTempCookie = null;

    /**
     * Builds an empty message, for example as the target for Gson when parsing a received message.
     */
    public MapLocationMessage(){ ; }

    public MapLocationMessage(String cookie) { mTempCookie = cookie; }

    /**
     * Passes the send time to the GCMMessage constructor; the other constructors do not set it.
     */
    public MapLocationMessage (String gpsLatitude, String gpsLongitude, String locationStatus,  long sentTime) {
        super(sentTime);
        latitude = gpsLatitude;
        longitude = gpsLongitude;
        locationDesc = locationStatus;
    }

    public MapLocationMessage (String gpsLatitude, String gpsLongitude, String locationStatus,
                               String cookie) {
        latitude = gpsLatitude;
        longitude = gpsLongitude;
        locationDesc = locationStatus;
        mTempCookie = cookie;
    }

    /**
     * Encoding happens in place, so a second call encodes "SG9tZQ==" again instead of "Home"; the
     * text must be decoded before toJson runs again.
     */
    @Override
    public  String toJson(){

        // Cleared because Gson leaves out null fields by default, so the cookie never appears in
        // the JSON.
        mTempCookie = null;
        //Free-text fields are Base64 encoded before serializing
        if (fromUserDisplayName != null) {
            // Encoded without line breaks, so the result is one Base64 line.
            fromUserDisplayName =
                    new String(Base64.encodeBase64(StringUtils.getBytesUtf8(fromUserDisplayName), false), Charsets.UTF_8);
        }

        if (locationDesc != null) {
            locationDesc =
                    new String(Base64.encodeBase64(StringUtils.getBytesUtf8(locationDesc), false), Charsets.UTF_8);
        }

        //At last, make the json Strings
        Gson gason = new Gson();
        return gason.toJson(this);

    }

    @Override
    public String getMessageType () { return "map.location"; }

    public String getTempCookie() { return mTempCookie; }

    public void setTempCookie( String cookie) { mTempCookie = cookie; }

    public String getLatitude() { return latitude; }
    public String getLongitude () { return longitude; }
    public void setLocation( String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Pass true after toJson or after parsing a received message, where the stored text is Base64;
     * pass false for text that was set but not yet encoded.
     */
    public String getLocationDescription(boolean decode) {
        return locationDesc == null ? "" : decode ?
                new String(Base64.decodeBase64(StringUtils.getBytesUtf8(locationDesc)), Charsets.UTF_8) : locationDesc;
    }

    public void setLocationDescription( String status) {locationDesc = status;}
}
