/*
 * Wraps the notes SQLite database behind a small API of insert, update, delete and a read-all
 * query. Each write goes to the single notes table and then calls notifyChange on a URI, so
 * observers can reload. Reads go through a private query that uses a fixed projection map and a
 * default sort order. That query hands back either a cursor positioned on its first row or null.
 */
package com.zalnomex.facecall.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 *  An SQLiteOpenHelper for the notes database. The provider should not have to
 *  directly interact with the database.
 */
public class NotesdbHelper extends SQLiteOpenHelper {

	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "notes.db";
    /**
     * Built once for the class. It maps each public column name to itself, so queries accept only
     * these five columns.
     */
    private static final HashMap<String, String> mColumnMap = buildColumnMap();
    private Context mContext;

	public NotesdbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db){
		// Runs only when the database file does not exist yet. It creates the notes table from the
		// contract's statement.
		db.execSQL(NotesdbContract.SQL_CREATE_ENTRIES);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		
	}

	/**
	 * Passes no selection, so every row is returned. The result is null when the table is empty.
	 */
	public Cursor getAllMessages(Uri uri, String[] projection, String sortOrder){
		return query(uri, projection, null, null, sortOrder);
	}
	
	/**
	 * Returns the new row's content URI, or null if the insert failed. Observers of that URI are
	 * notified only on success.
	 */
	public Uri insert(ContentValues contentValues){
        Uri messageUri = null;
        SQLiteDatabase db = getWritableDatabase();

        // The phone column is the null-column hack. If contentValues is empty, SQLite still
        // inserts a row, with phone set to NULL.
        long rowId = db.insert(NotesdbContract.NoteEntry.TABLE_NAME,
                NotesdbContract.NoteEntry.COLUMN_NAME_PHONE_NUMBER, contentValues);

        // SQLiteDatabase.insert returns -1 on failure, so this check keeps a failed insert from
        // building a URI or notifying anyone.
        if (rowId > 0) {
            messageUri = ContentUris.withAppendedId(NotesdbContract.NoteEntry.CONTENT_ID_URI_BASE, rowId);
            mContext.getContentResolver().notifyChange(messageUri, null);
        }
		return messageUri;
	}
	
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int recordsUpdated = db.update(NotesdbContract.NoteEntry.TABLE_NAME, values, selection, selectionArgs);
        // Notifies the caller's URI even when zero rows matched, so observers may reload without
        // anything having changed.
        mContext.getContentResolver().notifyChange(uri, null);
        return recordsUpdated;
    }
	
	/**
	 * A null selection deletes every row. The count of removed rows is returned and the caller's
	 * URI is notified either way.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs){
        SQLiteDatabase db = getWritableDatabase();
        int affectedRows = db.delete(NotesdbContract.NoteEntry.TABLE_NAME, selection, selectionArgs);
        mContext.getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(NotesdbContract.NoteEntry._ID, NotesdbContract.NoteEntry._ID);
        map.put(NotesdbContract.NoteEntry.COLUMN_NAME_TITLE, NotesdbContract.NoteEntry.COLUMN_NAME_TITLE);
        map.put(NotesdbContract.NoteEntry.COLUMN_NAME_PHONE_NUMBER, NotesdbContract.NoteEntry.COLUMN_NAME_PHONE_NUMBER);
        map.put(NotesdbContract.NoteEntry.COLUMN_NAME_CREATE_DATE, NotesdbContract.NoteEntry.COLUMN_NAME_CREATE_DATE);
        map.put(NotesdbContract.NoteEntry.COLUMN_NAME_MODIFICATION_DATE, NotesdbContract.NoteEntry.COLUMN_NAME_MODIFICATION_DATE);
        return map;
    }

    /**
     * Builds the query with SQLiteQueryBuilder on the notes table, then runs it on a readable
     * database.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        Cursor cursor = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(NotesdbContract.NoteEntry.TABLE_NAME);
        // With a projection map set, a null projection selects all five mapped columns. A column
        // name outside the map makes the builder throw IllegalArgumentException.
        qb.setProjectionMap(mColumnMap);

        // Both a null and an empty sortOrder fall back to newest modification first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = NotesdbContract.NoteEntry.DEFAULT_SORT_ORDER;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        if (c != null) {
            // Tells the Cursor what URI to watch, so it knows when its source data changes
            if(c.moveToFirst()){
                c.setNotificationUri(mContext.getContentResolver(), uri);
                cursor = c;
            } else {
                c.close();
                cursor = null;
            }
        }

        return cursor;

    }

}
