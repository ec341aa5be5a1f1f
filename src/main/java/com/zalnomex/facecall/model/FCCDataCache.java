/*
 * A cache entry keyed by an immutable server id. It holds location fields as strings and a sync
 * version that starts at 1.
 */
package com.zalnomex.facecall.model;

public class FCCDataCache {
    final private long serverID;

    public String loc_latitude;
    public String loc_longitude;
    public String location_description;
    public String locationSyncTime;
    private int contactSyncVersion = 1;

    public FCCDataCache(long id) {
        serverID = id;
    }

    public FCCDataCache(long id, int syncVersion, Double latt, Double longti, String description, long time) {
        serverID = id;
        contactSyncVersion = syncVersion;
        // Null coordinates become "0". Other values go through String.valueOf, so 37.5 becomes
        // "37.5".
        loc_latitude = latt!=null?String.valueOf(latt):"0";
        loc_longitude = longti!=null?String.valueOf(longti):"0";
        location_description = description;
        locationSyncTime = String.valueOf(time);
    }

    /**
     * This constructor leaves the sync version at 1 and stores the coordinates as given, including
     * null.
     */
    public FCCDataCache(long id, String latt, String longti, String description, long time) {
        serverID = id;
        loc_latitude = latt;
        loc_longitude = longti;
        location_description = description;
        // The time is stored as its decimal string.
        locationSyncTime = String.valueOf(time);
    }

    public long getServerID() {
        return serverID;
    }

    public int getSyncVersion()
    {
        return contactSyncVersion;
    }
    public void setSyncVersion(int v)
    {
        contactSyncVersion = v;
    }
}
