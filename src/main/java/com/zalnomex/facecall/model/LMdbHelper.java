package com.zalnomex.facecall.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class LMdbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    /**
     * onUpgrade is empty, so raising the version runs no migration and keeps the existing table as
     * is.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "lmessages.db";

    /**
     * With this projection map, SQLiteQueryBuilder rejects any projected column not listed here
     * with IllegalArgumentException.
     */
    private static final HashMap<String,String> mColumnMap = buildColumnMap();

    private Context mContext;

    public LMdbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    //
    // on create
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(LMdbContract.SQL_CREATE_ENTRIES);
    }

    //
    // on Upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }


    /**
     * Queries all messages and returns a cursor containing the results.
     *
     * @param uri Incoming query URI
     * @return Cursor containing matching records, or null if there are none
     */
    public Cursor getAllMessages(Uri uri, String[] projection, String sortOrder) {
        // No selection is applied; all rows come back, or null when there are none.
        return query(uri, projection, null, null, sortOrder);
    }

    //
    // insert()
    public Uri insert(ContentValues initValues)
    {
        Uri rowUri = null;
        SQLiteDatabase db = getWritableDatabase();
        // Naming sender as the null-column hack lets empty values still insert a row, with a NULL
        // sender.
        long rowId = db.insert(LMdbContract.LMEntry.TABLE_NAME, LMdbContract.LMEntry.COLUMN_NAME_SENDER, initValues);

        // db.insert returns -1 on failure and row ids start at 1, so only real rows are reported.
        if (rowId > 0) {
            rowUri = ContentUris.withAppendedId(LMdbContract.LMEntry.CONTENT_ID_URI_BASE, rowId);
            mContext.getContentResolver().notifyChange(rowUri, null);
        }

        return rowUri;
    }

    //
    // delete()
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = getWritableDatabase();
        // A null where deletes all rows; the return value is the deleted count.
        int rows = db.delete(LMdbContract.LMEntry.TABLE_NAME, where, whereArgs);
        // Observers are notified even when no row was deleted.
        mContext.getContentResolver().notifyChange(uri, null);
        return rows;

    }

    //
    // query()
    private Cursor query(Uri uri, String[] proj, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor = null;

        SQLiteQueryBuilder sSQLbuilder = new SQLiteQueryBuilder();

        sSQLbuilder.setTables(LMdbContract.LMEntry.TABLE_NAME);

        sSQLbuilder.setProjectionMap(mColumnMap);

        String orderBy;
        // An empty or null sort order falls back to date DESC.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = LMdbContract.LMEntry.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Does the query against the database
        Cursor c = sSQLbuilder.query(getReadableDatabase(), proj, selection,
          selectionArgs, null, null, orderBy);
        if (null != c) {

            // Empty results are closed and returned as null. A returned cursor is already on row
            // 0, not before it.
            if (!c.moveToFirst()) {
                // Nothing to query
                c.close();
            } else {

                // Make sure the context's ContentResolver observes the URI we return
                c.setNotificationUri(mContext.getContentResolver(), uri);

                retCursor = c;
            }
        }

        return retCursor;
    }


    /**
     * Builds an in-memory map of available columns. This is used to support column aliases in the
     * projection that is passed to the query.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();

        // Identity mappings, so projected names pass through unchanged and only these six columns
        // are allowed.
        map.put(BaseColumns._ID, BaseColumns._ID);
        map.put(LMdbContract.LMEntry.COLUMN_NAME_SENDER, LMdbContract.LMEntry.COLUMN_NAME_SENDER);
        map.put(LMdbContract.LMEntry.COLUMN_NAME_SENTDATE, LMdbContract.LMEntry.COLUMN_NAME_SENTDATE);
        map.put(LMdbContract.LMEntry.COLUMN_NAME_GPS_LATITUDE, LMdbContract.LMEntry.COLUMN_NAME_GPS_LATITUDE);
        map.put(LMdbContract.LMEntry.COLUMN_NAME_GPS_LONGITUDE, LMdbContract.LMEntry.COLUMN_NAME_GPS_LONGITUDE);
        map.put(LMdbContract.LMEntry.COLUMN_NAME_LOCATION_DESC, LMdbContract.LMEntry.COLUMN_NAME_LOCATION_DESC);

        return map;
    }
}
