/*
 * Wraps CursorLoader so that each query result is copied into an in-memory MatrixCursor holding
 * only the first row per number in sort order, and the source cursor is closed afterwards.
 */
package com.zalnomex.facecall.model;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zalnomex.facecall.controller.CallLogQuery;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads call log rows in the background, keeping only the first row for each distinct
 * number (column 3) longer than two characters.
 */
public class CallLogLoader extends CursorLoader {
  /**
   * Kept because the MatrixCursor needs the column names and the row copy needs the column count.
   */
  private String[] mProjection;

  public CallLogLoader(Context context, Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
    this.mProjection = projection;
  }




  @Override
  public Cursor loadInBackground() {
    Cursor cursor = null;
    try {
      // A SQLiteException is only logged, which leaves cursor null, so the loader then returns
      // null.
      cursor = super.loadInBackground();
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    if (cursor == null) {
      return null;
    }

    MatrixCursor mCursor = new MatrixCursor(mProjection, cursor.getCount());
    // Holds the numbers already copied. Matching is on the exact string, so "+15550100" and
    // "15550100" count as different numbers.
    final Set<String> container = new HashSet<>(cursor.getCount());
    try {
      while (cursor.moveToNext()) {

        // Null numbers and numbers of two characters or fewer are skipped.
        String phone = cursor.getString(CallLogQuery.NUMBER);
        if (phone!=null) {
          if (!(phone.length()>2))
            continue;
        } else
          continue;

        if (!container.contains(phone)) {

          container.add(phone);

          Object[] rowData = new Object[mProjection.length];
          for (int i = 0; i < mProjection.length; i++) {
            // Every column is copied as a string, so numeric columns come out as text. Column i of
            // the projection must be column i of the source cursor.
            rowData[i] = cursor.getString(i);


          }
          mCursor.addRow(rowData);
        }
      }
    } finally {
      // The source is closed even if copying throws, and only the MatrixCursor leaves this method.
      cursor.close();
    }
    return mCursor;

  }

}
