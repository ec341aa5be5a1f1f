package com.zalnomex.facecall.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

//
//  Provider:
//          offical implementation of and Android Content Provider on "content://app name/messages" interface
//
public class LMProvider extends ContentProvider {

    private static String TAG = "LMProvider";

    // The authority is the symbolic name for the provider class
    public static String AUTHORITY = "com.zalnomex.facecall.LMProvider";

    // URI definitions
    /**
     * The URI for the definition table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
    /**
     * Same path with a trailing slash; UriMatcher still matches it as "messages".
     */
    public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/messages/");

    // MIME type declarations
    /**
     * The MIME type for CONTENT_URI. It consists of multiple definitions.
     */
    public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.com.zalnomex.lmdb";

    /**
     * The MIME type for a single definition
     */
    public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.com.zalnomex.lmdb";

    // A UriMatcher instance
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * Created in onCreate; every query, insert and delete goes through it.
     */
    private LMdbHelper mDirectory;

    // Integer constants for the URI patterns
    private static final int MESSAGES = 0;
    /**
     * URI pattern value for a single definition. The character "#" is a numerical value placeholder.
     * A numerical value in an incoming URI matches this value.
     */
    private static final int MESSAGE_ID = 1;

    //
    //  BuildUriMatcher():
    //
    private static UriMatcher buildUriMatcher()
    {
        // Create a URI matcher instance. NO_MATCH is returned for URIs that match no pattern.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // First call adds a pattern for an explicit URI. The second call adds a pattern that has
        // a numeric value at the end.
        matcher.addURI(AUTHORITY, "messages", MESSAGES);

        // The second argument to UriMatcher.addURI() is a String whose value is "messages/#".
        // The "#" is a special character that the pattern matcher recognizes as meaning
        // "match a number". Another special character is "*", which matches anything.
        matcher.addURI(AUTHORITY, "messages/#", MESSAGE_ID);

        // "messages" maps to MESSAGES and "messages/<digits>" to MESSAGE_ID. Any other path is
        // NO_MATCH and throws in the methods below.
        return matcher;
    }

    //
    // onCreate()
    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database on first use.
        mDirectory = new LMdbHelper(getContext());
        return true;
    }


    //
    //  query()
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor mCursor;

        // Choose the query based on the incoming URI
        switch (sURIMatcher.match(uri)) {

            // If the pattern is for messages, returns the general content.
            case MESSAGES:
                // Selection and selectionArgs are not passed on, so every query returns all rows.
                // Returns null when the table is empty.
                mCursor = mDirectory.getAllMessages(uri, projection, sortOrder);
                break;

            // Single-id URIs are not supported by query and throw here, as do unknown ones.
            default:

                // If the URI is not recognized, throws an exception.
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Return the cursor
        return mCursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String outcome;

        switch (sURIMatcher.match(uri)) {

            // If the incoming pattern matches the general pattern for messages, returns the
            // general content type.
            case MESSAGES:
                // Directory MIME type for the collection URI.
                outcome = WORDS_MIME_TYPE;
                break;

            // If the incoming pattern matches the single message pattern, returns the
            // individual content type.
            case MESSAGE_ID:
                // Item MIME type for a "messages/<id>" URI.
                outcome = DEFINITION_MIME_TYPE;
                break;

            // If the URI pattern doesn't match any permitted patterns, throws an exception.
            // The calling method should catch this.
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);

        }
        return outcome;
    }

    //
    //  insert()
    //
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Validates the incoming URI. Only the full provider URI is allowed for inserts.
        if (sURIMatcher.match(uri) != MESSAGES) {
            // Inserts only on the collection URI; "messages/<id>" throws.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A map to hold the new record's values.
        ContentValues values;

        // If the incoming values map is not null, uses it for the new values.
        if (initialValues != null) {

            // Copying keeps the caller's map free of the defaults added below.
            values = new ContentValues(initialValues);

        } else {

            // Otherwise, create a new value map
            values = new ContentValues();
        }

        // If the values map doesn't contain the latitude, sets the value to 0.
        if (values.containsKey(LMdbContract.LMEntry.COLUMN_NAME_GPS_LATITUDE) == false) {

            // The column is TEXT, so SQLite stores this integer 0 as the text '0'.
            values.put(LMdbContract.LMEntry.COLUMN_NAME_GPS_LATITUDE, 0);
        }

        // If the values map doesn't contain the longitude, sets the value to 0.
        if (values.containsKey(LMdbContract.LMEntry.COLUMN_NAME_GPS_LONGITUDE) == false) {

            values.put(LMdbContract.LMEntry.COLUMN_NAME_GPS_LONGITUDE, 0);
        }

        // If the values map doesn't contain the location description, sets the value to the default string.
        if (values.containsKey(LMdbContract.LMEntry.COLUMN_NAME_LOCATION_DESC) == false) {

            // A missing description is stored as an empty string, not NULL.
            values.put(LMdbContract.LMEntry.COLUMN_NAME_LOCATION_DESC, "");
        }

        // Inserts the row into the database and notifies the ContentResolver that the data has
        // changed.
        Uri rowUri = mDirectory.insert(values);

        // The helper returns null when the insert fails or gives a non-positive row id.
        if (null == rowUri) {
            // If the insert didn't succeed, then an exception is thrown
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Returns a URI pointing to the new record.
        return rowUri;
    }

    //
    // delete()
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) throws IllegalArgumentException
    {
        int outcome = 0;

        switch (sURIMatcher.match(uri)) {

            // If the incoming pattern is for the /messages path, tell the helper to delete the rows,
            case MESSAGES:
                // The caller's where is passed as is; a null where deletes every row.
                outcome = mDirectory.delete(uri, where, whereArgs);
                break;

            // If the incoming pattern is for a single row, extract the row ID from
            // the URI, modify the WHERE clause to add the row ID to the selection
            // criteria, then tell the helper to delete the row.
            case MESSAGE_ID:
                // "#" in the pattern allows only digits here, so for example "messages/42" gives
                // "_id = 42".
                String selection = "_id = " + uri.getPathSegments().get(1);
                if (where != null) {

                    // The caller's clause is appended in parentheses, e.g. "_id = 42 AND
                    // (sender = ?)", so an OR in it cannot widen the id match.
                    selection = selection + " AND (" + where + ")";

                }
                outcome = mDirectory.delete(uri, selection, whereArgs);
                break;

            // If the URI pattern isn't for either the path /messages or a single id for /messages,
            // throws an exception
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        return outcome;
    }

    //
    // update()
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // 현재는 Update 를 지원하지 않음. 나중에 필요할 때 구현.
        throw new UnsupportedOperationException();
    }

}
