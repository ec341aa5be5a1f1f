/*
 * Exposes the notes table through content URIs under AUTHORITY and passes each operation to a
 * NotesdbHelper. A UriMatcher sorts URIs into the whole collection (notes) and a single row
 * (notes/#). query and insert accept only the collection, while update and delete accept both; for
 * a single row they add an _id condition taken from the path. Any other URI raises
 * IllegalArgumentException.
 */
package com.zalnomex.facecall.notes;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

public class NotesProvider extends ContentProvider {

    /**
     * The directory type describes the collection URI, and the item type below describes a
     * single-row URI.
     */
    public static final String WORDS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.zalnomex.pndb";

    public static final String DEFINITION_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.zalnomex.pndb";

    private static final int NOTES = 0;
    private static final int NOTE_ID = 1;

    /**
     * Created in onCreate and used by every data operation.
     */
    private NotesdbHelper mDirectory;

    private static String TAG = "NotesProvider";
    public static String AUTHORITY = "com.zalnomex.facecall.NotesProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
    /**
     * The same path with a trailing slash, used as a base for appending a row id.
     */
    public static final Uri CONTENT_FILTER_URI = Uri.parse("content://" + AUTHORITY + "/notes/");

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    /**
     * URIs matching neither pattern return NO_MATCH and fall to the default case of each switch.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, "notes", NOTES);
        matcher.addURI(AUTHORITY, "notes/#", NOTE_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        mDirectory = new NotesdbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sURIMatcher.match(uri)) {
            case NOTES:
                // selection and selectionArgs are not passed to the helper; only the URI,
                // projection and sort order are.
                return mDirectory.getAllMessages(uri, projection, sortOrder);

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        String type;

        switch (sURIMatcher.match(uri)) {
            case NOTES:
                type = WORDS_MIME_TYPE;
                break;

            case NOTE_ID:
                type = DEFINITION_MIME_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Rows are inserted only at the collection URI; a single-row URI is rejected.
        if (sURIMatcher.match(uri) != NOTES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // The values are copied so the defaults added below do not change the caller's object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }


        // A missing title or phone is stored as an empty string.
        if (values.containsKey("title") == false) {
            values.put("title", "");
        }

        if (values.containsKey("phone") == false) {
            values.put("phone", "");
        }


        // A null row URI from the helper is reported as an SQLException.
        Uri rowUri = mDirectory.insert(values);
        if (rowUri != null) {
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) throws IllegalArgumentException {

        int count;

        switch (sURIMatcher.match(uri)) {
            case NOTES:
                count = mDirectory.delete(uri, where, whereArgs);
                break;

            case NOTE_ID:
                // The "#" pattern guarantees the id segment is numeric. The caller's own
                // condition is ANDed onto the id match.
                String segment = uri.getPathSegments().get(NotesdbContract.NoteEntry.NOTE_ID_PATH_POSITION);
                // For example, an id segment of 7 with where "title = ?" gives "_id = 7 AND (title
                // = ?)", and whereArgs still fill the placeholders.
                String finalWhere = "_id = " + segment;
                if (where != null) {
                    finalWhere = finalWhere + " AND (" + where + ")";
                }

                count = mDirectory.delete(uri, finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count;

        switch (sURIMatcher.match(uri)) {
            case NOTES:
                count = mDirectory.update(uri, values, selection, selectionArgs);
                break;

            case NOTE_ID:
                // Builds the single-row condition the same way as delete, with the caller's
                // selection ANDed on in parentheses.
                String segment = uri.getPathSegments().get(NotesdbContract.NoteEntry.NOTE_ID_PATH_POSITION);
                String finalWhere = "_id = " + segment;

                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = mDirectory.update(uri, values, finalWhere, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

}
