/*
 * Holds the SQLite schema for a single notes table: its name, column names, the CREATE and DROP
 * statements built from them, the default sort order and the base content URI for single rows.
 * NotesdbHelper runs SQL_CREATE_ENTRIES when the database file is first created, and uses these
 * names for its queries and writes.
 */
package com.zalnomex.facecall.notes;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the database schema for the notes database.
 */
public final class NotesdbContract {
    public static String AUTHORITY = "com.zalnomex.facecall.NotesProvider";
    /**
     * Declaring _ID as INTEGER PRIMARY KEY makes it an alias of the SQLite rowid, which is the
     * value SQLiteDatabase.insert returns for a new row.
     */
    public static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + NoteEntry.TABLE_NAME + " (" +
            NoteEntry._ID + " INTEGER PRIMARY KEY," +
            NoteEntry.COLUMN_NAME_TITLE + " TEXT," +
            NoteEntry.COLUMN_NAME_PHONE_NUMBER + " TEXT," +
            NoteEntry.COLUMN_NAME_CREATE_DATE + " INTEGER," +
            NoteEntry.COLUMN_NAME_MODIFICATION_DATE + " INTEGER" +
        ");";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + NoteEntry.TABLE_NAME;

    private NotesdbContract() {}

    public static final class NoteEntry implements BaseColumns {
		public static final String COLUMN_NAME_PHONE_NUMBER = "phone";
		public static final String TABLE_NAME = "notes";
        public static final String COLUMN_NAME_CREATE_DATE = "created";
        public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";
        public static final String COLUMN_NAME_TITLE = "title";
        /**
         * Uses the literal column name "modified", so it must be changed along with
         * COLUMN_NAME_MODIFICATION_DATE.
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        /**
         * Gives the index of the row ID among the path segments of a row URI. For .../notes/7 the
         * segments are notes and 7, so position 1 holds 7.
         */
        public static final int NOTE_ID_PATH_POSITION = 1;
        
		/**
		 * Built once, when the class loads, from AUTHORITY. NotesdbHelper.insert appends a new row
		 * ID to this base.
		 */
		public static final Uri CONTENT_ID_URI_BASE = 
                Uri.parse("content://" + AUTHORITY + "/notes/");        

        private NoteEntry() {}

    }

}
