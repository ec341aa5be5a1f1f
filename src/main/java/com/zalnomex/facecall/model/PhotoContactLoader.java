/*
 * Background loader that merges contacts-provider queries, call-log history and a server company
 * search into one MatrixCursor with six fixed columns, for a photo grid or a dialer list.
 * loadInBackground picks the path. With any URI other than Contacts.CONTENT_URI it runs the parent
 * query and reshapes the matches, then adds call-log numbers and web results when the term allows.
 * With Contacts.CONTENT_URI it builds a cached list: recent callers followed by the remaining
 * contacts, or, for the dialer, recent callers that have a photo. The favorites pass shares a key
 * map with the contact pass so that no contact appears twice, and it hands numbers still needing a
 * lookup to the PhotoContactManager.
 */
package com.zalnomex.facecall.model;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.CallLogQuery;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.i2conSyncAdapter.CompanyContact;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends the support CursorLoader to reuse its query; each non-null result returned is a
 * MatrixCursor built here.
 */
public class PhotoContactLoader extends CursorLoader {

  /**
   * Values for mLoaderType. With any other value the search branch returns null and the contacts
   * branch takes the grid path.
   */
  public static final int IMAGE_GRID_LOADER = 0;
  public static final int DIALER_LOADER = 1;

  /**
   * Supplies the SIM country ISO for number parsing and receives the searching list from
   * getContentFavorites.
   */
  private final PhotoContactManager mPCManager;

  private Context mContext;

  /**
   * URI handed to the parent query; loadInBackground compares it by identity with
   * Contacts.CONTENT_URI to choose search mode or full-list mode.
   */
  private Uri mSuggestionUri;

  private int mLoaderType;

  /**
   * Result of the Contacts.CONTENT_URI path, kept between loads and returned again unless
   * mForceReset is set.
   */
  private MatrixCursor mPhotoContactCursor;

  /**
   * The search-term constructor always passes true, so the contacts path rebuilds instead of
   * reusing mPhotoContactCursor.
   */
  private boolean mForceReset;

  /**
   * At most this many search matches are accepted for the dialer, and recent-number collection
   * stops once it holds one more than this.
   */
  private static final int DIALER_QUERY_LIMIT = 12; //фиксировано

  /**
   * The dialer list scans the 120 most recent calls.
   */
  private static final int DIALER_CALL_LOGS_QUERY_LIMIT = DIALER_QUERY_LIMIT * 10; //фиксировано

  /**
   * Maximum call-log matches added to a search result; toMatrixCursor also reserves this much
   * spare capacity.
   */
  private static final int SEARCH_IN_CALL_LOGS_QUERY_LIMIT = 4;

  /**
   * Maximum favorite rows placed before the full contact list.
   */
  private static final int FAVORITES_RESULT_LIMIT = 6; //фиксировано

  /**
   * Number of call-log rows read for favorites; the value is spliced as text after LIMIT in the
   * sort order.
   */
  private static final String FAVORITES_QUERY_LIMIT = "60";//фиксировано


  private static final String TAG = "PhotoContactLoader";

  /**
   * Column layout of every row built here: 0 id, 1 lookup key (or search term, phone or company
   * JSON), 2 display name, 3 photo URI (or a marker string), 4 an ImageInfo type constant, 5 the
   * number to call.
   */
  final String[] mColumnNames;

  /**
   * Only the first constructor sets this. While it is null, toMatrixCursor skips the call-log
   * search and searchInWeb returns at once.
   */
  private String mSearchTerm = null;

  public PhotoContactLoader(PhotoContactManager PCManager, int loaderType, Context context,
                            String searchTerm, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
    // Delegates with forceReset true, so a search loader never reuses a cached contacts cursor;
    // the term is assigned after this() because that call must come first.
    this(PCManager, loaderType, true, context, uri, selection, selectionArgs, sortOrder);
    this.mSearchTerm = searchTerm;
  }

  public PhotoContactLoader(PhotoContactManager PCManager, int loaderType, boolean forceReset,
                            Context context, Uri uri, String selection, String[] selectionArgs,
                            String sortOrder) {
    // The parent always queries with ContactsQuery.PROJECTION, so the ContactsQuery column indexes
    // used below refer to that projection.
    super(context, uri, ContactsQuery.PROJECTION, selection, selectionArgs, sortOrder);
    this.mPCManager = PCManager;
    this.mLoaderType = loaderType;
    this.mForceReset = forceReset;
    this.mContext = context;
    this.mSuggestionUri = uri;
    mPhotoContactCursor = null;
    mColumnNames = new String[]{Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY,
        Contacts.PHOTO_URI, "contact_type", "calls_phone"};
  }

  /**
   * GRID MODE with a search uri:
   * 1. matching contacts
   * 2. matching call log numbers (_ID = 111)
   * 3. when neither matched, companies found on the server (type 7)
   * <p>
   * GRID MODE with the contacts uri:
   * 1. favorites from the call log
   * 2. all remaining contacts
   */
  @Override
  public Cursor loadInBackground() {
    // Stays null when the loader type is unrecognized or nothing matched. The branch test below
    // compares references, so only the Contacts.CONTENT_URI object itself selects the cached
    // contacts path.
    MatrixCursor results = null;
    //DATA SOURCE IS CP2
    if (mSuggestionUri != Contacts.CONTENT_URI) {
      Cursor cursor = null;
      // A SQLiteException is only logged. The null cursor still lets toMatrixCursor try the call
      // log and the web, while toDialerSearchTermCursor returns null.
      try {
        cursor = super.loadInBackground();
      } catch (SQLiteException se) {
        se.printStackTrace();
      }

      if (mLoaderType == IMAGE_GRID_LOADER) {
        // Grid search adds contacts first, then call-log numbers, then server results if the
        // cursor is still empty.
        results = toMatrixCursor(cursor, mColumnNames, true, true);
      } else if (mLoaderType == DIALER_LOADER) {
        results = toDialerSearchTermCursor(cursor, mColumnNames);
      }
    } else { //DATA SOURCE IS CP1
      //cache the data if necessary
      if (mPhotoContactCursor != null) {
        if (mForceReset) {
          // Force a content change and reset the mPhotoContactCursor. The old cursor may still be
          // shown; deliverResult closes it once the new one has replaced it.
          mPhotoContactCursor = null;
        } else {
          // We already have the data cached
          return mPhotoContactCursor;
        }
      }
      if (mLoaderType == DIALER_LOADER) {
        // A null dialer result leaves nothing cached, so the next load rebuilds it.
        mPhotoContactCursor = toDialerCursor(mColumnNames);
        results = mPhotoContactCursor;
      } else { //e.g. mLoaderType = IMAGE_GRID_LOADER
        Cursor c = super.loadInBackground();
        if (c != null) {
          // Capacity is the contact count plus room for the favorites added first.
          mPhotoContactCursor = new MatrixCursor(mColumnNames, c.getCount() + FAVORITES_RESULT_LIMIT);
          // Shared with getContentFavorites, which fills it with the favorites' lookup keys and
          // dialable numbers; the loop below skips any contact whose lookup key is already
          // present.
          HashMap<String, String> keys = new HashMap<String, String>(160);
          // Favorites are added before the contact list so they appear at the top.
          getContentFavorites(mPhotoContactCursor, keys);
          // 3rd Part List ALL Contacts
          try {
            while (c.moveToNext()) {
              if (!keys.containsKey(c.getString(ContactsQuery.LOOKUP_KEY))) {
                Object[] rowData = new Object[mColumnNames.length];
                rowData[0] = c.getLong(ContactsQuery.ID);
                rowData[1] = c.getString(ContactsQuery.LOOKUP_KEY);
                rowData[2] = c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
                rowData[3] = c.getString(ContactsQuery.PHOTO_URI);
                // Plain contacts carry no number; column 4 only records whether a provider photo
                // exists.
                rowData[5] = "";
                if (rowData[3] == null) {
                  rowData[4] = ImageInfo.CONTACT_PLACEHOLDER;
                } else {
                  rowData[4] = ImageInfo.CONTACT_PROVIDER;
                }
                mPhotoContactCursor.addRow(rowData);
              }
            }
          } finally {
            c.close();
          }
          results = mPhotoContactCursor;
        }
      }
    }
    return results;
  }

  /**
   * Copies the parent query rows into the six-column layout and appends extra search rows; the
   * only call passes true for both flags.
   */
  @SuppressWarnings("resource")
  private MatrixCursor toMatrixCursor(Cursor cursor, String[] columnNames,
                                      boolean addWebUser, boolean addCallLogs) {
    // SIZE is the count of contact matches before any extra rows; a single contact match (SIZE 1)
    // suppresses the call-log search.
    int SIZE = (cursor != null) ? cursor.getCount() : 0;
    MatrixCursor resultMatrixCursor = new MatrixCursor(columnNames,
        SIZE + SEARCH_IN_CALL_LOGS_QUERY_LIMIT);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          Object[] rowData = new Object[columnNames.length];
          rowData[0] = cursor.getLong(ContactsQuery.ID);
          rowData[1] = cursor.getString(ContactsQuery.LOOKUP_KEY);
          rowData[2] = cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
          rowData[3] = cursor.getString(ContactsQuery.PHOTO_URI);
          rowData[5] = "";
          if (rowData[3] == null) {
            rowData[4] = ImageInfo.CONTACT_PLACEHOLDER;
          } else {
            rowData[4] = ImageInfo.CONTACT_PROVIDER;
          }
          resultMatrixCursor.addRow(rowData);
        }
      } finally {
        // The parent's cursor is closed here once copied.
        cursor.close();
      }
    }

    //the user explicitly wants to search for the term
    if (addCallLogs) {
      // Search in recent call list.
      if (mSearchTerm != null && SIZE != 1) {
        // For the term "55" with three matching contacts, up to four distinct call-log numbers
        // containing 55 are appended after them.
        searchInCallLogs(resultMatrixCursor, mSearchTerm);
      }
    }

    if (addWebUser) {
      // The web search runs only when neither contacts nor the call log produced a row, for
      // example the term "acme" with no local matches. Terms shorter than three characters never
      // reach the server.
      if (resultMatrixCursor.getCount() == 0) {
        // Nothing local matched: look for companies on the server.
        searchInWeb(resultMatrixCursor, mSearchTerm);
      }
    }

    // An empty cursor is closed and replaced by null, so callers see null when there are no
    // results.
    if (resultMatrixCursor.getCount() == 0) {
      resultMatrixCursor.close();
      resultMatrixCursor = null;
    }

    return resultMatrixCursor;
  }

  /**
   * Builds the dialer's recent list. Distinct numbers from the newest calls are normalized to
   * E.164 and looked up as contacts, and only contacts with a photo are kept, one row per contact.
   */
  @SuppressWarnings("resource")
  private MatrixCursor toDialerCursor(String[] columnNames) {
    MatrixCursor resultMatrixCursor = null;
    // Without CALL_PHONE or READ_CALL_LOG the dialer list is null.
    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext,
        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      return resultMatrixCursor;
    } else {
      resultMatrixCursor = new MatrixCursor(columnNames, DIALER_QUERY_LIMIT);
    }
    ContentResolver cr = mContext.getContentResolver();
    // Get Call Logs
    Cursor callLogsCursor = cr.query(CallLog.Calls.CONTENT_URI,
        new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DATE + " DESC LIMIT " + DIALER_CALL_LOGS_QUERY_LIMIT);

    // A null call-log cursor ends the method with null.
    if (callLogsCursor == null) return null;
    Set<String> container = new LinkedHashSet<String>();
    Set<Long> contactIdContainer = new HashSet<Long>();

    try {
      // Stops after 13 distinct numbers (DIALER_QUERY_LIMIT + 1) or when the 120 fetched calls run
      // out; the LinkedHashSet keeps them in newest-first order.
      while (callLogsCursor.moveToNext() && container.size() < DIALER_QUERY_LIMIT + 1) {
        String phone = PhoneNumberUtils.getDialableChars(callLogsCursor.getString(0));
        // A dialable form starting with '+' is used as it is. Otherwise the raw log text is parsed
        // with the SIM country, and a number that fails to parse or validate becomes null and is
        // dropped.
        boolean alreadyE164 = !TextUtils.isEmpty(phone) && phone.charAt(0) == '+';
        if (!alreadyE164) {
          //call to google libaries which parse and check E164 and return null if failure
          phone = PhoneNumberUtils.formatNumberToE164(callLogsCursor.getString(0),
              mPCManager.getUser().getSimCountryIso());
        }

        // Repeated calls to the same number collapse into one entry.
        if (phone != null && !container.contains(phone)) {
          container.add(phone);
        }
      }
    } finally {
      callLogsCursor.close();
    }

    for (String num : container) {
      Uri lookupUri = Uri.withAppendedPath(
          PhoneLookup.CONTENT_FILTER_URI,
          Uri.encode(num));
      // Excludes contacts flagged as deleted.
      String selection = "deleted=?";
      String args[] = new String[]{"0"};
      Cursor tmp = cr.query(lookupUri, ContactsQuery.PROJECTION, selection, args, null);
      if (tmp != null) {
        try {
          while (tmp.moveToNext()) {
            // Rows without a photo are passed over, and each contact id is added once even if
            // several numbers map to it. The break keeps only the first qualifying contact per
            // number.
            if (!TextUtils.isEmpty(tmp.getString(ContactsQuery.PHOTO_URI))) {
              Long contact_id = tmp.getLong(ContactsQuery.ID);
              if (!contactIdContainer.contains(contact_id)) {
                contactIdContainer.add(contact_id);
                Object[] rowData = new Object[columnNames.length];
                rowData[0] = contact_id;
                rowData[1] = tmp.getString(ContactsQuery.LOOKUP_KEY);
                rowData[2] = tmp.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
                rowData[3] = tmp.getString(ContactsQuery.PHOTO_URI);
                // The number column holds the national format of the E.164 string for the SIM
                // country, or null if it cannot be parsed.
                rowData[5] = PhoneNumberUtils.getUnformattedPhoneNumber(
                    num, mPCManager.getUser().getSimCountryIso());
                rowData[4] = ImageInfo.CONTACT_PROVIDER;
                resultMatrixCursor.addRow(rowData);
                break;
              }
            }
          }
        } finally {
          tmp.close();
          tmp = null;
        }
      }
    }

    // When no recent caller has a photo, the result is null.
    if (resultMatrixCursor.getCount() == 0) {
      resultMatrixCursor.close();
      resultMatrixCursor = null;
    }
    return resultMatrixCursor;
  }

  /**
   * Dialer search accepts 1 to 12 matching contacts and attaches one phone number to each; an
   * empty match or a larger one gives null.
   */
  @SuppressWarnings("resource")
  private MatrixCursor toDialerSearchTermCursor(Cursor cursor, String[] columnNames) {
    MatrixCursor resultMatrixCursor = null;
    if (cursor == null || cursor.getCount() == 0
        || cursor.getCount() > DIALER_QUERY_LIMIT) return resultMatrixCursor;

    resultMatrixCursor = new MatrixCursor(columnNames, cursor.getCount());
    ContentResolver cr = mContext.getContentResolver();
    try {
      while (cursor.moveToNext()) {
        // Stays empty when the contact has no phone rows.
        String fastDialNumber = "";
        String contactId = cursor.getString(ContactsQuery.ID);
        // The contact id from the provider row is concatenated directly into the selection.
        String selection = Phone.CONTACT_ID + " = " + contactId;
        Cursor tmp = cr.query(CommonDataKinds.Phone.CONTENT_URI,
            null, selection, null, null);
        if (tmp != null) {
          try {
            // take the first mobile number, otherwise the last number of the contact
            while (tmp.moveToNext()) {
              fastDialNumber = tmp.getString(tmp.getColumnIndex(CommonDataKinds.Phone.NUMBER));
              int type = tmp.getInt(tmp.getColumnIndex(CommonDataKinds.Phone.TYPE));
              if (type == Phone.TYPE_MOBILE) {
                break;
              }
            }
          } finally {
            tmp.close();
            tmp = null;
          }
        }
        Object[] rowData = new Object[columnNames.length];
        rowData[0] = cursor.getLong(ContactsQuery.ID);
        rowData[1] = cursor.getString(ContactsQuery.LOOKUP_KEY);
        rowData[2] = cursor.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
        rowData[3] = cursor.getString(ContactsQuery.PHOTO_URI);
        rowData[5] = fastDialNumber;
        if (rowData[3] == null) {
          rowData[4] = ImageInfo.CONTACT_PLACEHOLDER;
        } else {
          rowData[4] = ImageInfo.CONTACT_PROVIDER;
        }
        resultMatrixCursor.addRow(rowData);
      }
    } finally {
      cursor.close();
    }

    if (resultMatrixCursor.getCount() == 0) {
      resultMatrixCursor.close();
      resultMatrixCursor = null;
    }

    return resultMatrixCursor;
  }

  /**
   * Adds call log numbers containing the term as rows with the fixed _ID 111 and the term in the
   * lookup key column. Requires CALL_PHONE, READ_CALL_LOG and a term of at least two digits only.
   */
  private void searchInCallLogs(MatrixCursor resultMatrixCursor, String constraint) {
    // Search permission
    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext,
        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Search only numbers
    if (!constraint.matches("[0-9]+") || constraint.length() < 2) {
      // "7" and "12a" return here, while "12" goes on to the query.
      return;
    }

    ContentResolver cr = mContext.getContentResolver();
    // Get Call Logs
    Cursor callLogsCursor = null;
    try {
      // Matches logged numbers containing the term anywhere, newest first, capped at four rows;
      // for example "12" matches both "5512" and "1299".
      callLogsCursor = cr.query(CallLog.Calls.CONTENT_URI,
          new String[]{CallLog.Calls.NUMBER},
          CallLog.Calls.NUMBER + " like ?",
          new String[]{"%" + constraint + "%"},
          CallLog.Calls.DATE + " DESC LIMIT " + SEARCH_IN_CALL_LOGS_QUERY_LIMIT);
      if (callLogsCursor != null && callLogsCursor.moveToFirst()) {
        Set<String> container = new HashSet<String>();

        do {
          String phoneNumber = callLogsCursor.getString(0);
          // A number called several times is added only once.
          if (!container.contains(phoneNumber)) {
            container.add(phoneNumber);

            Object[] rowData = new Object[mColumnNames.length];
            rowData[0] = 111L;
            rowData[1] = constraint;
            rowData[2] = phoneNumber;
            rowData[3] = ""; // photo uri is empty
            rowData[4] = ImageInfo.CALL_LOGS_NUMBER;
            rowData[5] = phoneNumber;
            resultMatrixCursor.addRow(rowData);
          }

        } while (callLogsCursor.moveToNext());
      }
    } finally {
      if (callLogsCursor != null) {
        callLogsCursor.close();
      }
    }
  }

  /**
   * Queries the server for companies matching a term of at least three characters and appends one
   * row per company, with ids numbered from 1. Each whole company is serialized to JSON in the
   * lookup-key column, and its phone action goes in the number column. An IOException from the
   * search is only logged and adds no rows.
   */
  private void searchInWeb(MatrixCursor resultMatrixCursor, String constraint) {
    if (TextUtils.isEmpty(constraint)) return;
    if (constraint.length() < 3) return;

    HTTPAuthPost poster = new HTTPAuthPost();
    Gson gson = new Gson();
    try {

      long rowNumber = 1;

      List<CompanyContact> companies = NetworkUtilities.startWebSearch(poster, mContext, constraint);

      for (CompanyContact company : companies) {
        Object[] rowData = new Object[mColumnNames.length];
        rowData[0] = rowNumber++;
        rowData[1] = gson.toJson(company);
        rowData[2] = company.getDepartmentName();
        rowData[3] = company.getImageKey();
        rowData[4] = ImageInfo.WEB_SEARCH;
        rowData[5] = company.getPhoneAction();
        resultMatrixCursor.addRow(rowData);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /*
   * Adds up to FAVORITES_RESULT_LIMIT recently called numbers to resultMatrixCursor and records
   * their lookup keys and numbers in keys. Numbers still to be resolved are handed to the manager.
   */
  private void getContentFavorites(MatrixCursor resultMatrixCursor, HashMap<String, String> keys) {
    ContentResolver cr = mContext.getContentResolver();
    Cursor callLogsCursor = null;
    Cursor tmp = null;
    // Collects the numbers left to resolve: contacts with a name but no photo, and numbers with no
    // contact at all.
    List<HttpPhoneEntry> searchingList = new ArrayList<>(FAVORITES_RESULT_LIMIT);
    // Stays true on every path except a missing or empty call log, including when an exception
    // cuts the scan short.
    boolean publishSearchingList = true;
    try {
      // Favorites contacts
      int i = 1;
      // i is one more than the number of favorite rows added, so the loop ends once six rows
      // exist; up to 60 of the newest calls are scanned.
      callLogsCursor =
          cr.query(
              CallLogQuery.CONTENT_URI,
              CallLogQuery.PROJECTION,
              null,
              null,
              CallLog.Calls.DATE + " DESC LIMIT " + FAVORITES_QUERY_LIMIT
          );
      if (callLogsCursor != null && callLogsCursor.moveToFirst()) {
        int LogsCount = callLogsCursor.getCount();
        // k walks the fetched rows; the cursor is advanced by hand at the end of each pass.
        for (int k = 0; k < LogsCount && i <= FAVORITES_RESULT_LIMIT; k++) {
          //Do not add if phone is already added
          String phone = PhoneNumberUtils.getDialableChars(callLogsCursor.getString(CallLogQuery.NUMBER));
          //avoid false results, only add numbers with more than 3 digits
          if (!TextUtils.isEmpty(phone) && phone.length() > 3 && !keys.containsKey(phone)) {
            String phoneE164 = phone;
            boolean alreadyE164 = phoneE164.charAt(0) == '+';
            // A number without a leading '+' is parsed with the SIM country. If that fails, the
            // dialable form is used as the E.164 value, so keys and searching entries never hold
            // null.
            if (!alreadyE164) {
              phoneE164 = PhoneNumberUtils.formatNumberToE164(phone,
                  mPCManager.getUser().getSimCountryIso());
              if (phoneE164 == null) phoneE164 = phone;
            }
            // The lookup uses the dialable form, not the E.164 one.
            Uri lookupUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone));

            String selection = "deleted=?";
            String args[] = new String[]{"0"};

            tmp = cr.query(
                lookupUri,
                ContactsQuery.PROJECTION,
                selection,
                args,
                null);
            if (tmp != null) {
              // Only the first matching contact is used.
              if (tmp.moveToFirst()) {
                Long contact_id = tmp.getLong(ContactsQuery.ID);
                String lookup_key = tmp.getString(ContactsQuery.LOOKUP_KEY);
                //avoid duplicates
                if (!keys.containsKey(lookup_key)) {
                  Object[] rowData = new Object[mColumnNames.length];
                  rowData[0] = contact_id;
                  rowData[1] = lookup_key;
                  // A contact without a display name shows the number as its name.
                  rowData[2] = TextUtils.isEmpty(tmp.getString(ContactsQuery.DISPLAY_NAME_PRIMARY)) ? phone : tmp.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
                  rowData[5] = phone;
                  rowData[3] = tmp.getString(ContactsQuery.PHOTO_URI);
                  if (rowData[3] == null) {
                    if (!TextUtils.isEmpty(tmp.getString(ContactsQuery.DISPLAY_NAME_PRIMARY))) {
                      rowData[4] = ImageInfo.CALL_LOGS_CONTACT_PLACEHOLDER; //be aware we trust on DisplayName Primary
                      searchingList.add(new HttpPhoneEntry(phone, phoneE164, contact_id));
                    } else {
                      rowData[4] = ImageInfo.CALL_LOGS_NUMBER;
                    }
                  } else {
                    rowData[4] = ImageInfo.CALL_LOGS_CONTACT_PROVIDER;
                  }
                  resultMatrixCursor.addRow(rowData);
                  i++;
                  // Both keys are recorded. The lookup key hides the contact from the full list in
                  // loadInBackground, and the number stops repeat calls from being looked up
                  // again.
                  keys.put(lookup_key, phoneE164);
                  keys.put(phone, phoneE164);
                }
              } else {
                // No contact owns this number, so a row is added with the row counter as id and
                // the number as both key and name.
                if (!keys.containsKey(phone)) {
                  Object[] rowData = new Object[mColumnNames.length];
                  // Column 0 here is the Integer counter i rather than a contact id, for example 3
                  // for the third favorite.
                  rowData[0] = i;
                  rowData[1] = phone;
                  rowData[2] = phone;
                  // Column 3 carries the E.164 number after a fixed prefix instead of a photo URI.
                  rowData[3] = "http.searchingPhone=" + phoneE164;
                  rowData[4] = ImageInfo.HTTP;
                  rowData[5] = phone;
                  resultMatrixCursor.addRow(rowData);
                  i++;
                  keys.put(phone, phoneE164);
                  searchingList.add(new HttpPhoneEntry(phone, phoneE164));
                }
              }
              // Each lookup cursor is closed inside the loop; the finally block only closes the
              // last one if it is still open.
              tmp.close();
            }
          }
          // Advancing here, after any skip, keeps k and the cursor position in step.
          callLogsCursor.moveToNext();
        }
      } else {
        // no call log entries: the searching list is left untouched
        publishSearchingList = false;
      }
    } catch (Exception e) {
      // keep the favorites found so far
    } finally {
      if (callLogsCursor != null) {
        callLogsCursor.close();
      }
      if (tmp != null && !tmp.isClosed()) {
        tmp.close();
      }
    }
    // Publishes even after an exception, so the manager receives whatever was collected. With no
    // call-log entries, setSearchingList is not called.
    if (publishSearchingList) {
      mPCManager.setSearchingList(searchingList);
    }
  }

}
