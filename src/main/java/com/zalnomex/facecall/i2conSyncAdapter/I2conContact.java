/*
 * Carries one contact to and from the sync service, and also serves as the result of a service
 * call. Gson fills it from the reply's first JSON line, while the int constructor builds a failure
 * result holding only the HTTP status. Several getters replace nulls with defaults, so a parsed
 * reply without a result code reads as 200 and a missing server id reads as 0.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This JavaBean is used to Json data from service. When {@link I2conContact} used as service
 * call return result, it will only record {@link I2conContact#syncResultCode}: 200 - successfully
 * fetched, 400 Bad request, other: Unable to get content
 */
public class I2conContact {

    private String displayName = null;
    private String mobile = null;
    private String imageKey = null;
    private Long serverId = null;

    private List<Long> backupContacts = null;
    private int syncVersion = 0;

    /**
     * Stays null when a successful reply omits it; the getter turns that null into 200.
     */
    private Integer syncResultCode = null;

    //returned info to Android client
    private Double latitude = null;
    private Double longitude = null;
    private String locationDesc = null;

    public I2conContact(){;}

    /**
     * Used for failures; the other fields stay null or 0, so the getters return "" for the name
     * and location text and 0 for the server id.
     */
    public I2conContact(int resultCode) { syncResultCode = resultCode; }

    public I2conContact(String name, String pMobile, String imageKey, Long serverID, int waterMark) {
        displayName = name;
        mobile = pMobile;
        this.imageKey = imageKey;
        serverId = serverID;
        syncVersion = waterMark;
    }

    /**
     * Copies the given ids into a new list; a null or empty argument leaves the list null, so
     * getbackupContacts can return null.
     */
    public I2conContact(List<Long> backup) {
        if ( backup != null && backup.size() != 0 ){
            backupContacts = new ArrayList<Long>(backup.size());
            for (Long serverId : backup) {
                backupContacts.add(serverId);
            }
        }

    }

    /**
     * Null means the object came from a parsed 200 reply that did not set a code, so 200 is
     * reported.
     */
    public Integer getSyncResultCode () {return syncResultCode == null ? HttpURLConnection.HTTP_OK : syncResultCode; }

    public void setSyncResultCode(Integer code) {
        syncResultCode = code;
    }

    public List<Long> getbackupContacts() { return backupContacts; }

    public  String getDisplayName() { return displayName != null ? displayName : ""; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getMobile() { return mobile; }

    public void setNationalMobile(String nationalMobile) { mobile = nationalMobile; }

    public String getImageKey() { return imageKey;}

    public void setImageKey ( String key) { imageKey = key; }

    /**
     * Returns 0 instead of null, so callers cannot tell an unset id from a real id of 0.
     */
    public Long getServerId() { return serverId != null ? serverId : 0L;}

    public void setServerId(Long serverId) { this.serverId = serverId; }

    public int getSyncVersion() { return syncVersion; }

    public void setSyncVersion ( int syncState) { syncVersion = syncState; }

    public Double getLatitude() { return latitude; }
    public Double getLongitude () { return longitude; }

    public void setLocation(Double latitude, Double longitude ) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns "" for a missing description so callers can display it without a null check.
     */
    public String getLocationDescription() { return locationDesc != null ? locationDesc : ""; }

    public void setLocationDescription( String status) { locationDesc = status;}
}
