/*
 * Extends CursorLoader so that each background load copies the message rows into a MatrixCursor.
 * Its columns are the projection followed by the contact display name and photo URI, and those two
 * are found by one PhoneLookup query per row, keyed on the sender. An empty result yields null
 * instead of an empty cursor, and the source cursor is closed on every path after the null check.
 */
package com.zalnomex.facecall.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalnomex.facecall.controller.LMListQuery;

/**
 * Loads location messages in the background and appends the sender's contact
 * display name and photo URI to each row.
 */
public class LMListLoader extends CursorLoader {

    /**
     * The projection's names plus two appended ones. A six-column projection gives eight names,
     * with indices 6 and 7 holding the display name and photo URI.
     */
    final String[] mColumnNames;
    final private static String TAG = "LMListLoader";
    private Context mContext=null;
    private Uri mSuggestionUri = null;
    private String mSearchTerm = null;

    public LMListLoader(Context context, Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder)
    {
      super(context, uri, projection, selection, selectionArgs, sortOrder);
      mContext = context;
    mSuggestionUri = uri;
        // Two slots are reserved beyond the projection for the contact columns added below.
        mColumnNames = new String[projection.length+2];
        int i=0;
        for (;i<projection.length;i++) {
          mColumnNames[i] = projection[i];
        }
        mColumnNames[i++] = ContactsContract.PhoneLookup.DISPLAY_NAME;
        mColumnNames[i++] = ContactsContract.PhoneLookup.PHOTO_URI;
    }

  @Override
  public Cursor loadInBackground() {

    Cursor cursor = super.loadInBackground();
    if (cursor==null) {
      return null;
    }
    try {
      if (cursor.getCount()!=0) {
        MatrixCursor mCursor = new MatrixCursor(mColumnNames, cursor.getCount());
        // Rows are read before moveToNext, so the incoming cursor must already sit on its first
        // row.
        do {
            final String sender = cursor.getString(LMListQuery.SENDER_PHONE);
            // One contacts lookup per row, keyed by the sender.
            final String[] contInfo = getContactInfo(sender);

            // The slot layout is fixed: id, sender, date, latitude, longitude, description, then
            // the two contact values. The projection must therefore have exactly these six columns
            // in this order for indices 6 and 7 to line up with the appended names.
            Object[] rowData = new Object[mColumnNames.length];
            rowData[0] = cursor.getString(LMListQuery._ID);
            rowData[1] = sender;
            rowData[2] = cursor.getLong(LMListQuery.DATE);
            rowData[3] = cursor.getString(LMListQuery.LATITUDE);
            rowData[4] = cursor.getString(LMListQuery.LONGITUDE);
            rowData[5] = cursor.getString(LMListQuery.LOCATION_DESC);
            rowData[6] = contInfo[0];
            rowData[7] = contInfo[1];

            mCursor.addRow(rowData);
        } while (cursor.moveToNext());

          // Returning from inside the try still runs the finally, so the source cursor is closed.
          return mCursor;
      } else
        return null;
    } finally {
      cursor.close();
    }

  }

  /**
   * Returns {displayName, photoUri}. Both are empty strings when the lookup yields no cursor or no
   * row, and only the first matching contact is used.
   */
  private String[] getContactInfo(String senderId) {
        String []contactInfo = new String[2];
        contactInfo[0] = "";
        contactInfo[1] = "";

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor contactInfoCurser = null;

        // Uri.encode escapes characters such as '+' and spaces so that the number fits in one path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(senderId));

        try {
            // "deleted=?" with "0" restricts the lookup to contacts not marked deleted.
            contactInfoCurser = contentResolver.query(uri, new String[] {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_URI }, "deleted=?",
                    new String[] { "0" }, null);

            if (contactInfoCurser != null && contactInfoCurser.moveToFirst()) {
                contactInfo[0] = contactInfoCurser.getString(0);
                contactInfo[1] = contactInfoCurser.getString(1);
            }
        } finally {
            // Closed on both the normal and the exception path.
            if (contactInfoCurser != null && !contactInfoCurser.isClosed())
                contactInfoCurser.close();
        }

    return contactInfo;
  }

}
