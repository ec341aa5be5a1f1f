/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The start and the tests register it for ContactsContract.AUTHORITY.
 */
package com.zalnomex.facecall.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps raw contacts, data rows and groups in SQLite. One contact stands for each raw contact, so
 * contact_id equals the raw contact's own _id. Contacts and phone lookup rows are views computed
 * from the raw contacts not marked deleted and their data rows.
 */
public class ContactsProvider extends ContentProvider {

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String MEMBER = "vnd.android.cursor.item/group_membership";

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_FILTER = 3, CONTACTS_LOOKUP = 4,
            CONTACTS_LOOKUP_ID = 5, CONTACTS_ID_DATA = 6, CONTACTS_LOOKUP_DATA = 7, CONTACTS_LOOKUP_ID_DATA = 8,
            CONTACTS_ID_PHOTO = 9, RAW_CONTACTS = 10, RAW_CONTACTS_ID = 11, RAW_CONTACTS_ID_DATA = 12,
            DATA = 13, DATA_ID = 14, PHONES = 15, PHONE_LOOKUP = 16, GROUPS = 17, GROUPS_ID = 18,
            GROUPS_SUMMARY = 19;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        final String authority = ContactsContract.AUTHORITY;
        sMatcher.addURI(authority, "contacts", CONTACTS);
        sMatcher.addURI(authority, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
        sMatcher.addURI(authority, "contacts/lookup/*", CONTACTS_LOOKUP);
        sMatcher.addURI(authority, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        sMatcher.addURI(authority, "contacts/#/data", CONTACTS_ID_DATA);
        sMatcher.addURI(authority, "contacts/lookup/*/data", CONTACTS_LOOKUP_DATA);
        sMatcher.addURI(authority, "contacts/lookup/*/#/data", CONTACTS_LOOKUP_ID_DATA);
        sMatcher.addURI(authority, "contacts/#/photo", CONTACTS_ID_PHOTO);
        sMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(authority, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        sMatcher.addURI(authority, "data", DATA);
        sMatcher.addURI(authority, "data/#", DATA_ID);
        sMatcher.addURI(authority, "data/phones", PHONES);
        sMatcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(authority, "groups", GROUPS);
        sMatcher.addURI(authority, "groups/#", GROUPS_ID);
        sMatcher.addURI(authority, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteOpenHelper mHelper;

    public ContactsProvider() {
    }

    @Override
    public boolean onCreate() {
        mHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, whereas the platform's contacts provider answers a MIME type
        // for each directory or item, such as Contacts.CONTENT_TYPE for contacts, so
        // ContentResolver.getType tells callers nothing about these URIs.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String view;
        String where = null;
        String[] args = null;
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                view = "view_contacts";
                break;
            case CONTACTS_ID:
                view = "view_contacts";
                where = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case CONTACTS_FILTER:
                // Names match the term at the start of any word, phone numbers at their start (the
                // dialer's typed digits).
                view = "view_contacts";
                where = "display_name LIKE ? OR display_name LIKE ?"
                        + " OR _id IN (SELECT _id FROM view_phone_lookup WHERE number LIKE ?)";
                args = new String[] { uri.getLastPathSegment() + "%", "% " + uri.getLastPathSegment() + "%",
                        uri.getLastPathSegment() + "%" };
                break;
            case CONTACTS_LOOKUP:
            // The contact id after the lookup key is never read, so only the key picks the rows;
            // the platform's provider first tries that id together with the key and falls back to
            // the key alone only when that finds nothing.
            case CONTACTS_LOOKUP_ID:
                view = "view_contacts";
                where = "lookup=?";
                args = new String[] { uri.getPathSegments().get(2) };
                break;
            case CONTACTS_ID_DATA:
                view = "view_data";
                where = "contact_id=?";
                args = new String[] { uri.getPathSegments().get(1) };
                break;
            case CONTACTS_LOOKUP_DATA:
            case CONTACTS_LOOKUP_ID_DATA:
                view = "view_data";
                where = "lookup=?";
                args = new String[] { uri.getPathSegments().get(2) };
                break;
            case CONTACTS_ID_PHOTO:
                view = "view_data";
                where = "contact_id=? AND mimetype=?";
                args = new String[] { uri.getPathSegments().get(1), PHOTO };
                break;
            case RAW_CONTACTS:
                view = "view_raw_contacts";
                if (uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME) != null) {
                    where = "account_name=? AND account_type=?";
                    args = new String[] { uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME),
                            uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE) };
                }
                break;
            case RAW_CONTACTS_ID:
                view = "view_raw_contacts";
                where = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case RAW_CONTACTS_ID_DATA:
                view = "view_data";
                where = "raw_contact_id=?";
                args = new String[] { uri.getPathSegments().get(1) };
                break;
            case DATA:
                view = "view_data";
                break;
            case DATA_ID:
                view = "view_data";
                where = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case PHONES:
                view = "view_data";
                where = "mimetype=?";
                args = new String[] { PHONE };
                break;
            case PHONE_LOOKUP:
                view = "view_phone_lookup";
                args = matchingPhones(uri.getLastPathSegment());
                where = "data_id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
                break;
            case GROUPS:
                view = "groups";
                break;
            case GROUPS_ID:
                view = "groups";
                where = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case GROUPS_SUMMARY:
                view = "view_groups_summary";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A LIMIT inside the sort order passes through, since the order ends the statement.
        final Cursor c = mHelper.getReadableDatabase().query(view, projection,
                DatabaseUtils.concatenateWhere(where, selection),
                join(args, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /**
     * Returns the ids of the phone rows whose number is the same as the given one, by its digits.
     */
    private String[] matchingPhones(String number) {
        final List<String> ids = new ArrayList<String>();
        final Cursor c = mHelper.getReadableDatabase().query("view_phone_lookup",
                new String[] { "data_id", "number" }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return ids.toArray(new String[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final boolean sync = isSyncAdapter(uri);
        final long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                values = new ContentValues(values);
                values.put("dirty", sync ? 0 : 1);
                id = db.insertOrThrow("raw_contacts", null, values);
                values.clear();
                values.put("contact_id", id);
                db.update("raw_contacts", values, "_id=?", new String[] { String.valueOf(id) });
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                touch(db, "_id=?", new String[] { values.getAsString("raw_contact_id") }, sync);
                break;
            case GROUPS:
                values = new ContentValues(values);
                values.put("dirty", sync ? 0 : 1);
                id = db.insertOrThrow("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final Target t = target(uri, selection, selectionArgs);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final boolean sync = isSyncAdapter(uri);
        if (t.table.equals("data")) {
            touch(db, "_id IN (SELECT raw_contact_id FROM data WHERE " + t.where + ")", t.args, sync);
        } else if (t.table.equals("raw_contacts")) {
            touch(db, t.where, t.args, sync || values.containsKey("dirty"));
        }
        final int count = db.update(t.table, values, t.where, t.args);
        notifyChange();
        return count;
    }

    /**
     * A sync adapter removes raw contacts and groups for good. Any other caller only marks them
     * deleted=1 (and dirty), so the sync adapter can finish the deletion later.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Target t = target(uri, selection, selectionArgs);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final boolean sync = isSyncAdapter(uri);
        final int count;
        if (t.table.equals("data")) {
            touch(db, "_id IN (SELECT raw_contact_id FROM data WHERE " + t.where + ")", t.args, sync);
            count = db.delete("data", t.where, t.args);
        } else if (sync) {
            if (t.table.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + t.where + ")", t.args);
            }
            count = db.delete(t.table, t.where, t.args);
        } else {
            final ContentValues values = new ContentValues();
            values.put("deleted", 1);
            values.put("dirty", 1);
            count = db.update(t.table, values, t.where, t.args);
        }
        notifyChange();
        return count;
    }

    /**
     * Applies the whole batch in one transaction, as the real provider does.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Serves the contact's photo blob as a file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sMatcher.match(uri) != CONTACTS_ID_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        final Cursor c = query(uri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
        try {
            if (!c.moveToFirst() || c.getBlob(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            final File file = File.createTempFile("photo", null, getContext().getCacheDir());
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(c.getBlob(0));
            } finally {
                out.close();
            }
            final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            c.close();
        }
    }

    private static String[] join(String[] args, String[] selectionArgs) {
        return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /**
     * Raises the version of the chosen raw contacts and, for a caller other than the sync adapter,
     * marks them dirty.
     */
    private static void touch(SQLiteDatabase db, String where, String[] args, boolean sync) {
        db.execSQL("UPDATE raw_contacts SET version=version+1" + (sync ? "" : ",dirty=1") + " WHERE " + where,
                args == null ? new String[0] : args);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }

    /** The table and rows an update or delete works on. */
    private static final class Target {
        String table;
        String where;
        String[] args;
    }

    private static Target target(Uri uri, String selection, String[] selectionArgs) {
        final Target t = new Target();
        String where = null;
        String[] args = null;
        // Only raw contact, data and group URIs can be updated or deleted here; contacts URIs,
        // which the platform's provider lets callers update (starred, for one) or delete along
        // with their raw contacts, end in IllegalArgumentException.
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS_ID:
            case DATA_ID:
            case GROUPS_ID:
                where = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                // fall through
            case RAW_CONTACTS:
            case DATA:
            case GROUPS:
                t.table = uri.getPathSegments().get(0);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        t.where = DatabaseUtils.concatenateWhere(where, selection);
        if (t.where.isEmpty()) {
            t.where = "1";
        }
        t.args = join(args, selectionArgs);
        return t;
    }

    private static final class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "contacts2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                    + " sync4 TEXT, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " version INTEGER NOT NULL DEFAULT 1, starred INTEGER NOT NULL DEFAULT 0,"
                    + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER)");
            final StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(", data15 BLOB)").toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, sourceid TEXT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)");

            // The display name is the first name row, else the first phone number.
            final String name = "COALESCE((SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + NAME
                    + "' ORDER BY _id LIMIT 1), (SELECT data1 FROM data WHERE raw_contact_id=r._id AND mimetype='"
                    + PHONE + "' ORDER BY _id LIMIT 1))";
            db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, " + name + " AS display_name FROM raw_contacts r");
            db.execSQL("CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key, photo_uri AS photo_thumb_uri"
                    + " FROM (SELECT r._id AS _id, '0r' || r._id AS lookup, " + name + " AS display_name,"
                    + " CASE WHEN EXISTS (SELECT 1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + PHOTO
                    + "' AND data15 IS NOT NULL) THEN 'content://com.android.contacts/contacts/' || r._id || '/photo'"
                    + " END AS photo_uri, EXISTS (SELECT 1 FROM data WHERE raw_contact_id=r._id AND mimetype='" + PHONE
                    + "') AS has_phone_number, r.starred AS starred, r.times_contacted AS times_contacted,"
                    + " r.last_time_contacted AS last_time_contacted FROM raw_contacts r WHERE r.deleted=0)");
            db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                    + " r.account_type AS account_type, r.sourceid AS sourceid, r.sync1 AS sync1, r.sync2 AS sync2,"
                    + " r.sync3 AS sync3, r.sync4 AS sync4, r.deleted AS deleted, c.lookup AS lookup,"
                    + " c.display_name AS display_name, c.sort_key AS sort_key, c.photo_uri AS photo_uri,"
                    + " c.photo_thumb_uri AS photo_thumb_uri, c.has_phone_number AS has_phone_number"
                    + " FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id LEFT JOIN view_contacts c ON c._id=r.contact_id");
            db.execSQL("CREATE VIEW view_phone_lookup AS SELECT c.*, d._id AS data_id, d.data1 AS number,"
                    + " d.data2 AS type, d.data3 AS label, r.deleted AS deleted FROM data d"
                    + " JOIN raw_contacts r ON r._id=d.raw_contact_id JOIN view_contacts c ON c._id=r.contact_id"
                    + " WHERE d.mimetype='" + PHONE + "'");
            db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT r.contact_id) FROM data d"
                    + " JOIN raw_contacts r ON r._id=d.raw_contact_id WHERE d.mimetype='" + MEMBER
                    + "' AND d.data1=g._id AND r.deleted=0) AS summ_count FROM groups g");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
