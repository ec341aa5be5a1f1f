package com.zalnomex.facecall.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Loads location messages in the background and appends the sender's contact
 * display name and photo URI to each row.
 */
public class LMListLoader extends CursorLoader {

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
        // Output columns are the projection plus display name and photo URI, so the projection
        // must be non-null.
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

    // The do-while reads a row before moving, so it expects the cursor to already sit on its first
    // row.
    Cursor cursor = super.loadInBackground();
    if (cursor==null) {
      return null;
    }
    try {
      // An empty result gives null, not an empty cursor.
      if (cursor.getCount()!=0) {
        MatrixCursor mCursor = new MatrixCursor(mColumnNames, cursor.getCount());
        do {
            final String sender = cursor.getString(1);
            // One contacts lookup per row, keyed by the sender in column 1.
            final String[] contInfo = getContactInfo(sender);
            final Integer pIndx = mColumnNames.length;

            // Fixed indices expect a six-column projection with a long in column 2. Slots 6 and 7
            // hold the appended name and photo.
            Object aNr[] = new Object[pIndx];
            aNr[0] = cursor.getString(0);
            aNr[1] = sender;
            aNr[2] = cursor.getLong(2);
            aNr[3] = cursor.getString(3);
            aNr[4] = cursor.getString(4);
            aNr[5] = cursor.getString(5);
            aNr[6] = contInfo[0];
            aNr[7] = contInfo[1];

            mCursor.addRow(aNr);
        } while (cursor.moveToNext());

          return mCursor;
      } else
        return null;
    } finally {
      cursor.close();
    }

  }

  private String[] getContactInfo(String senderId) {
        // Empty-string defaults give rows with no matching contact "" instead of null.
        String []contactInfoReto = new String[2];
        contactInfoReto[0] = "";
        contactInfoReto[1] = "";

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor contactInfoCurser = null;

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(senderId));

        try {
            contactInfoCurser = contentResolver.query(uri, new String[] {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_URI }, "deleted=?",
                    new String[] { "0" }, null);

            // Only the first matching contact is used.
            if (contactInfoCurser != null && contactInfoCurser.moveToFirst()) {
                contactInfoReto[0] = contactInfoCurser.getString(0);
                contactInfoReto[1] = contactInfoCurser.getString(1);
            }
        } finally {
            // Closed in finally, so the lookup cursor is released even if the query throws.
            if (contactInfoCurser != null && !contactInfoCurser.isClosed())
                contactInfoCurser.close();
        }

    return contactInfoReto;
  }

}
