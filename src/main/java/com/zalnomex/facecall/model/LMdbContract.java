/*
 * Names the location-message table and its columns, and holds the SQL that creates and drops it.
 * It has constants only, and neither class can be instantiated.
 */
package com.zalnomex.facecall.model;

import android.net.Uri;
import android.provider.BaseColumns;

public final class LMdbContract {

    // To prevent someone from accidentally instantiating the contract class,
    // this ctor is private.
    private LMdbContract() {}

    /* Inner class that defines the table contents */
    public static final class LMEntry implements BaseColumns {

        public static final String TABLE_NAME = "lmessages";

        public static final String COLUMN_NAME_SENDER = "sender";
        /**
         * The date is INTEGER in the schema, while the coordinates below are TEXT.
         */
        public static final String COLUMN_NAME_SENTDATE = "date";
        public static final String COLUMN_NAME_GPS_LATITUDE = "latitude";
        public static final String COLUMN_NAME_GPS_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_LOCATION_DESC = "description";

        /**
         * Newest first, by the date column.
         */
        public static final String DEFAULT_SORT_ORDER = "date DESC";

        /**
         * Row URIs are made by appending a row id to this base.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + LMdbContract.AUTHORITY + "/messages/");

        private LMEntry() {}

    }

    /**
     * Same value as the provider's AUTHORITY, but it is a separate field, so a change must be made
     * in both places.
     */
    public static String AUTHORITY = "com.zalnomex.facecall.LMProvider";

    /**
     * "_id INTEGER PRIMARY KEY" makes _id the SQLite rowid, so the id returned by an insert is
     * this column's value.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LMEntry.TABLE_NAME + " (" +
                    LMEntry._ID + " INTEGER PRIMARY KEY," +
                    LMEntry.COLUMN_NAME_SENDER + " TEXT," +
                    LMEntry.COLUMN_NAME_SENTDATE + " INTEGER," +
                    LMEntry.COLUMN_NAME_GPS_LATITUDE + " TEXT," +
                    LMEntry.COLUMN_NAME_GPS_LONGITUDE + " TEXT," +
                    LMEntry.COLUMN_NAME_LOCATION_DESC + " TEXT" + ");";


    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LMEntry.TABLE_NAME;


}
