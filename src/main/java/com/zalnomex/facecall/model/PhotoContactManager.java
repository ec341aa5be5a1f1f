/*
 * Keeps server-side profile data for the app's account in step with the Android contacts provider,
 * and caches that data for the UI. The constructor binds to the first account of the app's type
 * and resets the shared static caches. setFaceCallContactList fills mFCCProvider from a cursor,
 * and getFCCData reads it. setSearchingList starts a FetchContactsThread, which drops phone
 * numbers searched without a match in the last hour, posts the rest to the server search, and
 * merges matches into the contacts provider and the image caches. The thread also stores results
 * in a static map, read by getFetchedPCContact under postFetchedLock, and reports counts to the
 * handler given to createImageFetcherInstance. The caches and the handler are static, so a new
 * instance clears what older instances see.
 */
package com.zalnomex.facecall.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.DiskLruCache;
import com.zalnomex.facecall.bitmap.util.DiskLruCacheEntry;
import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.bitmap.util.ImageCache;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most methods need an account of the app's type. When none exists, mAccount, mUser and
 * mSearchingServerIDResult stay null, so callers check isUserRegistered first.
 */
public class PhotoContactManager {
    /**
     * Static and replaced on every createImageFetcherInstance call. Every FetchContactsThread
     * sends its result message through whichever handler is current. It must be set before a
     * search returns matches, because run calls obtainMessage on it directly.
     */
    private static Handler pUIHandler = null;

    public static final String HTTP_CACHE_DIR = "com.i2con.http.dir";
    public static final String IMAGE_CACHE_DIR = "com.i2con.image.cache.dir";

    private Context mContext = null;
    private Account mAccount = null;

    private User mUser = null;
    private long mGroupId = 0;

	/**
	 * Server ids already passed through addOrUpdateContactProvider by this instance, guarded by
	 * synchronized(this). A repeated id makes that method return null.
	 */
	private Set<Long> mSearchingServerIDResult = null;
    /**
     * Maps a local contact id to its server data. It is static so the nested fetch thread can
     * write to it through setFCCData without holding an instance.
     */
    private static ConcurrentHashMap<Long, FCCDataCache> mFCCProvider = new ConcurrentHashMap<Long, FCCDataCache>(64);
    /**
     * Maps an E.164 number (from getMobileE164) to the server result for it. Results from every
     * run pile up here until the next constructor call resets the map. Reads and writes happen
     * under postFetchedLock.
     */
    private static HashMap<String, FaceCallContact> mSearchingResult = new HashMap<String, FaceCallContact>();
    private static final Object postFetchedLock = new Object();
    /**
     * True while a fetch thread rewrites mSearchingResult. getFetchedPCContact waits on
     * postFetchedLock until it turns false again.
     */
    private static boolean postFetchedWorking = false;

    /**
     * Only the thread started last is kept, so closeFeatchingThread cannot cancel earlier threads
     * that are still running.
     */
    private FetchContactsThread mfeatchingThread = null;
    private ImageFetcher mImageFetcher = null;

    /**
     * Limit on remembered misses. When the cache of recent misses holds more than 60 entries after
     * filtering, it is emptied, and the file then holds only the current run's misses.
     */
    public static final int CLEAR_BLACK_LIST = 60;
    private final static String TAG = "PhotoContactManager";


    /**
     * Without a matching account, nothing is initialised and the static caches keep their
     * contents.
     */
    public PhotoContactManager(Context context) {
        mContext = context;

        // Only the first account of the type is used, even if several exist.
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.zalnomex.facecall");
        if(accounts.length >= 1) {
            mAccount = accounts[0];
            mUser = new User(mContext, mAccount.name);
            mSearchingServerIDResult = new HashSet<Long>();
            mGroupId = ContactManager.ensurePhotoCallGroupExists(mContext, mAccount);
            // Both branches end the same way: the shared map holds one empty FaceCallContact under
            // a fixed key, and results from earlier instances are gone.
            if (mSearchingResult.size() == 0) {
                mSearchingResult.put("1111111", new FaceCallContact());
            } else {
                mSearchingResult.clear();
                mSearchingResult.put("1111111", new FaceCallContact());
            }
            mFCCProvider.clear();
        }
    }

    /**
     * Reads mAccount.name in the thread, so a registered account is required.
     */
    public void startManagingContacts() {
        new ManagingContactsThread(mAccount, mContext).start();
    }

    /**
     * The handler is swapped on every call, but the fetcher is built only once. Later calls keep
     * the first cache settings and the first activity's fragment manager.
     */
    public void createImageFetcherInstance(Activity activity, Handler httpImageViewHandler) {
        pUIHandler = httpImageViewHandler;

        if (mImageFetcher == null) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);
            // Gives 40 percent of the memory cache budget to decoded bitmaps.
            cacheParams.setMemCacheSizePercent(0.40f);

            mImageFetcher = new ImageFetcher(mContext, this, HTTP_CACHE_DIR);
            mImageFetcher.setLoadingImage(R.drawable.empty_photo);
            mImageFetcher.addImageCache(activity.getFragmentManager(), cacheParams);
        }
    }

    /**
     * The columns must come in this order: profile id, server id, sync version, location, location
     * description. The map is cleared first, so a null, closed or empty cursor leaves it empty.
     * Every cursor that was open gets closed here, so the caller must not use it afterwards.
     */
    public void setFaceCallContactList(Cursor cursor) {
        mFCCProvider.clear();
        if (cursor == null || cursor.isClosed()) return;
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        final int IDX_PROFILE_ID = 0;
        final int IDX_SERVER_ID = 1;
        final int IDX_SYNC_VERSION = 2;
        final int IDX_PROFILE_LOCATION = 3;
        final int IDX_PROFILE_LOC_DESCRIPTION = 4;

        { //add FaceCall provider contact

            while (cursor.moveToNext()) {

                long serverId = cursor.getLong(IDX_SERVER_ID);
                // Rows with no server id are not linked to a server profile and are skipped.
                if (serverId == 0) {
                    continue;
                }

                FCCDataCache dc = new FCCDataCache(serverId);
                dc.setSyncVersion(cursor.getInt(IDX_SYNC_VERSION));
                { // populate location
                    // The location is read as "lat;long@time". For example, "12.5;-3.25@900" gives
                    // latitude "12.5", longitude "-3.25" and sync time "900". If there is no "@",
                    // or nothing comes before it, the location fields stay unset.
                    String latRow = cursor.getString(IDX_PROFILE_LOCATION);
                    if (!TextUtils.isEmpty(latRow)) {
                        String[] locAtTimeArr = latRow.split("@", 2);
                        if (locAtTimeArr.length == 2 && !TextUtils.isEmpty(locAtTimeArr[0])) {
                            String[] latLongArr = locAtTimeArr[0].split(";", 2);
                            dc.loc_latitude = latLongArr[0];
                            dc.loc_longitude = latLongArr[1];
                            dc.locationSyncTime = locAtTimeArr[1];
                            dc.location_description = cursor.getString(IDX_PROFILE_LOC_DESCRIPTION);
                        }
                    }
                }
                // Keyed by the profile id in column 0. A later row with the same id replaces the
                // earlier one.
                mFCCProvider.put(cursor.getLong(IDX_PROFILE_ID), dc);
            }
            cursor.close();
        }
    }

    /**
     * On a miss it returns a fresh FCCDataCache with server id 0 that is not stored in the map, so
     * callers never receive null.
     */
    public FCCDataCache getFCCData(long ContactID) {
        if (!mFCCProvider.containsKey(ContactID)) {
            return new FCCDataCache(0);
        }
        return mFCCProvider.get(ContactID);
    }

    /**
     * putIfAbsent means the first value wins. Newer data from a fetch thread is ignored for a
     * contact that already has an entry, until setFaceCallContactList or the constructor clears
     * the map.
     */
    public static void setFCCData(long ContactID, FCCDataCache dc) {
        if (dc != null) {
            mFCCProvider.putIfAbsent(ContactID, dc);
        }
    }

    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Sets the cancel flag and aborts the HTTP post of the latest fetch thread; it does nothing if
     * no search has started.
     */
    public void closeFeatchingThread(){
        if (mfeatchingThread != null) {
            mfeatchingThread.onCancelled();
        }
    }

    public boolean isUserRegistered() {
        return (mAccount == null) ? false : true;
    }

    public User getUser() {
        return mUser;
    }

    public long getAccountGroupId() {
        return mGroupId;
    }

    /**
     * Dereferences mAccount, so it throws NullPointerException when no account is registered.
     */
    public String getAccountName() {
        return mAccount.name;
    }

    public String getUserCountryIso() {
        return mUser.getSimCountryIso();
    }

    /**
     * An empty list starts no thread and keeps the old thread reference. Building the thread reads
     * the account name and mUser, so a registered account is required.
     */
    public void setSearchingList(List<HttpPhoneEntry>  httpQueue) {
        if (httpQueue.size() > 0) {
            mfeatchingThread = new FetchContactsThread(
                    mContext,
                    httpQueue,
                    mImageFetcher,
                    getAccountName(),
                    getAccountGroupId(),
                    getUserCountryIso());
            mfeatchingThread.start();
        }
    }

    public FaceCallContact getFetchedPCContact(String phoneNumber) {
        // Returns null for null input, or for input shorter than two characters after trimming.
        // Any other input gets a non-null contact.
        if (phoneNumber == null || phoneNumber.trim().length() < 2) return null;
        String phoneNumnerE164 = phoneNumber;
        // The trimmed length is at least two, so the raw string is too, and charAt(1) cannot go
        // out of range. Numbers that already start with '+' are looked up as given. If conversion
        // returns null, the raw number is used.
        if (phoneNumnerE164.charAt(0) != '+' && PhoneNumberUtils.isCharDialable(phoneNumnerE164.charAt(1))) {
            phoneNumnerE164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, mUser.getSimCountryIso());
            if (phoneNumnerE164 == null) phoneNumnerE164 = phoneNumber;
        }

        FaceCallContact fcc = null;
        synchronized (postFetchedLock) {

            // The loop re-checks the flag after each wakeup. An interrupt is only logged and the
            // wait goes on, so this blocks until a fetch thread or releasePostFetchedLock clears
            // the flag.
            while (postFetchedWorking == true) {
                try {
                    postFetchedLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Keys are the E.164 numbers reported by the server, so a number in any other form
            // misses and yields an empty FaceCallContact.
            fcc = mSearchingResult.get(phoneNumnerE164);
            if (fcc == null) {
                fcc = new FaceCallContact();
            }
        }
        return fcc;
    }

    /**
     * Inserts or updates the provider row for one server contact, then reads back the merged
     * contact to build an entry for the UI. It returns null when either argument is null, when the
     * server id was already handled by this instance, or when no contact can be resolved.
     */
    public HTTPContactEntry addOrUpdateContactProvider(FaceCallContact fcc, byte[] iconData) {
        HTTPContactEntry httpCE = null;
        if (fcc != null && iconData != null) {

            boolean isUniqueInSearchingMap = false;
            // Checking and adding under the instance lock lets only one caller handle each server
            // id.
            synchronized (this) {
                if (!mSearchingServerIDResult.contains(fcc.getServerId())) {
                    mSearchingServerIDResult.add(fcc.getServerId());
                    isUniqueInSearchingMap = true;
                }
            }
            if (isUniqueInSearchingMap) {
                ContentResolver resolver = mContext.getContentResolver();
                BatchOperation batchOperation = new BatchOperation(resolver);
                long rawID = ContactManager.lookupRawContact(resolver, fcc.getServerId());

                SharedPreferences pref = mContext.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
                // The country code used to format the mobile number defaults to 0 when the
                // preference is missing.
                Long profileCountryCode = pref.getLong("usercoutrycode", 0);

                // A non-zero raw id means the account already owns a row for this server id, so it
                // is updated in place instead of added.
                if (rawID != 0) {
                    ContactManager.updateContact(
                            mContext, resolver,
                            fcc,
                            fcc.getMobile(profileCountryCode),
                            iconData,
                            true,
                            rawID,
                            batchOperation);
                    batchOperation.execute();
                }
                else {
                    if (ContactManager.addContact(
                            mContext,
                            mAccount.name,
                            fcc,
                            fcc.getMobile(profileCountryCode),
                            iconData,
                            mGroupId,
                            true,
                            batchOperation)) {

                        // The batch must run before the lookup; until it does, the new raw contact
                        // does not exist and the lookup would return 0.
                        batchOperation.execute();
                        //lookup new row
                        rawID = ContactManager.lookupRawContact(resolver, fcc.getServerId());
                    }
                }

                Uri RawContactUri = null;
                if (rawID != 0) {
                    RawContactUri = ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI,
                            rawID);
                }

                Uri lookupUri = null;
                // Turns the raw contact into the lookup URI of its aggregate contact, so the query
                // below returns display data for the merged contact.
                if (RawContactUri != null) {
                    lookupUri = ContactsContract.RawContacts.getContactLookupUri(resolver, RawContactUri);
                }

                if (lookupUri != null) {
                    final Cursor c = resolver.query(
                        lookupUri,
                        ContactsQuery.PROJECTION,
                        null,
                        null,
                        null);
                    try {
                        // If the query returns several rows, only the entry from the last row is
                        // kept.
                        while (c.moveToNext()) {

                            //build local HTTPContactEntry
                            httpCE = new HTTPContactEntry(
                                c.getLong(ContactsQuery.ID),
                                c.getString(ContactsQuery.LOOKUP_KEY),
                                c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY),
                                c.getString(ContactsQuery.PHOTO_URI),
                                //switch server cache to local cache
                                new FCCDataCache(
                                    fcc.getServerId(),
                                    fcc.getSyncVersion(),
                                    fcc.getLatitude(),
                                    fcc.getLongitude(),
                                    fcc.getLocationDescription(),
                                    new Date().getTime()));
                        }
                    } finally {
                        if (c != null) {
                            c.close();

                        }
                    }
                }
            }
        }
        return httpCE;
    }

    /**
     * Lets code outside the fetch thread clear the busy flag and wake every reader blocked in
     * getFetchedPCContact.
     */
    public static void releasePostFetchedLock(){
        synchronized (postFetchedLock) {
            postFetchedWorking = false;
            postFetchedLock.notifyAll();
        }
    }

    /**
     * Background cleanup of this account's raw contacts. It keeps its own copies of the account
     * and context, so it does not depend on the manager instance.
     */
    private static class ManagingContactsThread extends Thread{

        private Account pAccount;
        private Context pContext;

        public ManagingContactsThread(Account account, Context context) {
            pContext = context;
            pAccount = account;
        }

        public void run() {

            BatchOperation batchOperation = new BatchOperation(pContext.getContentResolver());
            List<Long> toClear = new ArrayList<Long>();

            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, pAccount.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, pAccount.type)
                    .build();

            // The selection "DELETED <> 0" matches only raw contacts of this account that are
            // already flagged as deleted.
            final Cursor c = pContext.getApplicationContext().
                    getContentResolver().query(
                    rawContactUri,
                    new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.DELETED + "<>?",
                    new String[]{String.valueOf(0)},
                    null);

            if (c != null && c.getCount() > 0) {
                try {
                    while (c.moveToNext()) {
                        ContactManager.deleteContact(c.getLong(0), batchOperation);
                        toClear.add(c.getLong(0));
                    }
                    // The delete batch runs before the dirty-flag updates are queued, so the two
                    // groups go out as separate batches. Any exception is printed and the rest is
                    // skipped, but the cursor is still closed below.
                    batchOperation.execute();
                    for (Long rawContactId : toClear) {
                        ContactManager.clearDirtyFlag(pContext, rawContactId, batchOperation);
                    }
                    batchOperation.execute();
                    toClear.clear();
                }
                catch (Exception e) {e.printStackTrace();}
            }

            if (c != null) c.close();
        }
    }

    /**
     * Does one server search for a snapshot of phone entries. A file of recent misses stops the
     * same numbers being searched again within an hour.
     */
    private static class FetchContactsThread extends Thread{
        private static final long UPDATE_THRESHOLD = DateUtils.HOUR_IN_MILLIS;

        private List<HttpPhoneEntry> queue;
        private ImageFetcher pImageFetcher;

        /**
         * Volatile because onCancelled runs on another thread while run polls this flag.
         */
        private volatile boolean isCancelled = false;
        /**
         * One post object per thread, so onCancelled can abort the request that SearchSync is
         * running.
         */
        private final HTTPAuthPost post = new HTTPAuthPost();
        private Context pContext = null;

        private String pCountryIso = null;
        private String pAccountName = null;
        private long pGroupId = 0;

        public FetchContactsThread(
            Context context,
            List<HttpPhoneEntry> list,
            ImageFetcher imgFetcher,
            String accName,
            long groupId,
            String countryIso) {

            pContext = context;
            // Copies the caller's list, so later changes to it do not affect this run.
            queue  = new ArrayList<HttpPhoneEntry>(list.size());
            for (HttpPhoneEntry r : list) {
                queue.add(r);
            }

            pImageFetcher = imgFetcher;
            pAccountName = accName;
            pGroupId = groupId;
            pCountryIso = countryIso;
        }

        /**
         * The flag is set before the abort, so result processing stops even if the abort fails.
         * The abort is wrapped because calling it on the main thread can raise
         * NetworkOnMainThreadException.
         */
        public void onCancelled() {
            isCancelled = true;
            if (!post.isAborted()) {
                try {
                    post.abort();
                } catch (NetworkOnMainThreadException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        @Override
        public void run() {

            SharedPreferences defaultPref =
                    PreferenceManager.getDefaultSharedPreferences(pContext);
            // The limit is stored as a string preference with a default of "100". A non-numeric
            // value makes Integer.valueOf throw, which ends the thread.
            String strMaxFCC = defaultPref.getString("contacts_max_number", "100");
            int maxGroupCount = Integer.valueOf(strMaxFCC);
            int groupCount = ContactManager.getGroupCount(pContext, pGroupId);

            // Nothing is searched once the contact group already holds more members than the
            // limit.
            if (groupCount <= maxGroupCount) {

                File pcContactDirectory = new File(
                    pContext.getCacheDir().getPath() + File.separator + "com.i2con.fcc.db.dir");

                File pccDBFile = new File(pcContactDirectory, "fetchcontactsdb");

                LinkedHashMap<String, DiskLruCacheEntry> fccCache = new LinkedHashMap<String, DiskLruCacheEntry>(64);
                long utc = new Date().getTime();
                //Make sure we have a valid location to read the cache file from
                //if it doesn't exists let's create it
                if (!pcContactDirectory.exists()) {
                    // A failed mkdirs is only logged. The later write to the file then fails, and
                    // its IOException is printed.
                    if (!pcContactDirectory.mkdirs()) {
                        Log.e(TAG, "Failed to create directory");
                    }
                }
                //the directory exists but is there a cache file?
                else if (pccDBFile.exists()) {

                    InputStream dbIn = null;
                    try {
                        dbIn = new BufferedInputStream(new FileInputStream(pccDBFile), 8192);
                        do {
                            // Loads one "phone lastUpdate" line per pass; the loop ends only
                            // through the exceptions caught below.
                            readDBLine(DiskLruCache.readAsciiLine(dbIn), fccCache);
                        } while (true);
                    } catch (EOFException ex) {
                        //The input is exhausted
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // any other read failure ends the thread
                        throw rethrowUnchecked(e);
                    }
                    finally {
                        DiskLruCache.closeQuietly(dbIn);
                    }
                }

                // Keyed by phone key, so duplicate keys in the queue collapse into one request,
                // with the last entry winning.
                HashMap<String, HttpPhoneEntry> filteredQueue = new HashMap<String, HttpPhoneEntry>(queue.size());
                { //do pre filter by updated within hour
                    for (HttpPhoneEntry entry : queue) {
                        if (fccCache.containsKey(entry.getPhoneKey())) {
                            DiskLruCacheEntry entryCE = fccCache.get(entry.getPhoneKey());
                            // An entry is searched again only when its miss is more than an hour
                            // old. With lastUpdate 1000000 and utc 4700000, 1000000 + 3600000 =
                            // 4600000 is less than 4700000, so it is requested again. With utc
                            // 4500000, it is skipped.
                            if (Long.valueOf(entryCE.lastUpdate) + UPDATE_THRESHOLD < utc) {
                                filteredQueue.put(entry.getPhoneKey(), entry);
                            }
                        }
                        else {
                            filteredQueue.put(entry.getPhoneKey(), entry);
                        }
                    }
                }

                // The clear happens after filtering, so filtering still used every cached miss.
                // Only misses recorded in this run survive.
                if (fccCache.size() > CLEAR_BLACK_LIST) fccCache.clear();

                List<FaceCallContact> contactsList = new ArrayList<FaceCallContact>();
                { //filter search criteria
                    for (HttpPhoneEntry rd : filteredQueue.values()) {
                        FaceCallContact fcc = new FaceCallContact(rd.getSearchingPhone(), rd.getPhoneKey(), null, null);
                        contactsList.add(fcc);
                    }
                }

                // With nothing to search and an empty cache, the file is truncated so stale
                // entries are not read next time.
                if (contactsList.size() == 0) {
                    if (fccCache.size() == 0) {
                        // truncate the cache file
                        try {
                            FileWriter pccDBFileWriter = new FileWriter(pccDBFile, false);
                            pccDBFileWriter.flush();
                            pccDBFileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    Gson gson = new Gson();
                    String json = gson.toJson(contactsList);
                    ArrayList<String> jsonContactEntry = new ArrayList<String>();

                    try {

                        //load nessesery credential
                        SharedPreferences pref = pContext.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
                        String username = pref.getString("usernamekey", "");
                        // The search password is derived from the stored username, which is empty
                        // when the preference is missing.
                        String lPass = User.hashSearchPassword(username);
                        //Make HTTP request
                        final List<FaceCallContact> searchedContactsResult =
                                NetworkUtilities.SearchSync(
                                    post,
                                    pContext,
                                    username,
                                    lPass,
                                    json);

                        int resultSize = 0;
                        for (FaceCallContact fcc : searchedContactsResult) {
                            // Results are matched back by E.164 number against the phone keys, so
                            // a result whose number is not a key in filteredQueue is ignored.
                            HttpPhoneEntry rd = filteredQueue.get(fcc.getMobileE164());
                            if (rd != null) {
                                // After cancellation, results are no longer applied to contacts or
                                // caches, but they are still stored in memory and the miss file is
                                // still written.
                                if (!isCancelled()) {
                                    // No local contact id: the photo is loaded through the HTTP
                                    // path, keyed by a URL built from the E.164 number.
                                    if (rd.getContactId() == null) {

                                        ImageInfo bitmapInfo = new ImageInfo(
                                            ImageInfo.HTTP,
                                            "http.searchingPhone=" + fcc.getMobileE164(),
                                            fcc.getMobileNational());
                                        bitmapInfo.setHTTPContact(fcc);
                                        final Bitmap bitmap = pImageFetcher.processBitmap(bitmapInfo);
                                        if (bitmap != null) {
                                            // Removing first makes the fresh bitmap replace any
                                            // bitmap already cached under this URL.
                                            pImageFetcher.removeBitmapFromMemCache(bitmapInfo.photoUrl);
                                            pImageFetcher.addBitmapToCatch(bitmapInfo.photoUrl, bitmap);

                                            // If the fetcher knows a local contact for this URL,
                                            // the bitmap is also cached under that contact's photo
                                            // URI, and its server data is stored under its id.
                                            HTTPContactEntry ceTemp = pImageFetcher.getHTTPContactEntryFromDBMap(bitmapInfo.photoUrl);
                                            if (ceTemp != null) {
                                                pImageFetcher.addBitmapToCatch(ceTemp.photoURI, bitmap);

                                                setFCCData(
                                                    ceTemp.id,
                                                    new FCCDataCache(fcc.getServerId().longValue(),
                                                        fcc.getSyncVersion(),
                                                        fcc.getLatitude(),
                                                        fcc.getLongitude(),
                                                        fcc.getLocationDescription(),
                                                        new Date().getTime()));
                                            }
                                            // Counts any decoded bitmap, even when no local
                                            // contact entry was found.
                                            resultSize++;
                                        }
                                    }
                                    else {
                                        // The number belongs to an existing local contact, which
                                        // is converted into a contact of this account; the UI gets
                                        // the old and new ids to swap them.
                                        ReplaceableContactEntry rce = null;
                                        {

                                            // Collects every raw contact behind the local contact,
                                            // so the conversion can act on all of them.
                                            final Cursor c = pContext.getContentResolver().query(
                                                ContactsContract.RawContacts.CONTENT_URI,
                                                new String[]{ContactsContract.RawContacts._ID},
                                                ContactsContract.RawContacts.CONTACT_ID + "=?",
                                                new String[]{String.valueOf(rd.getContactId())}, null);

                                            // Collect the raw contact ids of the local contact
                                            List<Long> rowContactIds = new ArrayList<Long>();
                                            try {
                                                while (c.moveToNext()) {
                                                    rowContactIds.add(c.getLong(0));
                                                }
                                            } finally {
                                                if (c != null) {
                                                    c.close();
                                                }
                                            }

                                            ContentResolver resolver = pContext.getContentResolver();
                                            BatchOperation batchOperation = new BatchOperation(resolver);

                                            I2conContact i2con = new I2conContact(
                                                fcc.getDisplayName(),
                                                fcc.getMobile(Long.valueOf(PhoneNumberUtils.getCountryCodeForCountryIso(pCountryIso))),
                                                fcc.getImageKey(),
                                                fcc.getServerId(),
                                                fcc.getSyncVersion());
                                            i2con.setLocation(fcc.getLatitude(), fcc.getLongitude());
                                            i2con.setLocationDescription(fcc.getLocationDescription());

                                            final Uri lookupUri = ContactManager.convertProviderToFaceCallContact
                                                (pContext, resolver, pAccountName, i2con, rowContactIds, pGroupId, batchOperation);

                                            if (lookupUri != null) {
                                                Cursor cu = resolver.query(
                                                    lookupUri,
                                                    ContactsQuery.PROJECTION,
                                                    null,
                                                    null,
                                                    null);
                                                if (cu != null) {
                                                    try {
                                                        // Only the first row of the converted contact is
                                                        // used.
                                                        if (cu.moveToFirst()) {
                                                            rce = new ReplaceableContactEntry(
                                                                rd.getContactId(),
                                                                cu.getLong(ContactsQuery.ID),
                                                                cu.getString(ContactsQuery.LOOKUP_KEY),
                                                                cu.getString(ContactsQuery.DISPLAY_NAME_PRIMARY),
                                                                cu.getString(ContactsQuery.PHOTO_URI));
                                                        }
                                                    } finally {
                                                        cu.close();
                                                    }
                                                }
                                            }
                                        }

                                        if (rce != null) {
                                            // Each converted contact is sent to the UI as a JSON
                                            // string in the "new_contact_info" list.
                                            jsonContactEntry.add(gson.toJson(rce));

                                            final Bitmap bitmap = pImageFetcher.processBitmap(
                                                new ImageInfo(
                                                    ImageInfo.CONTACT_PROVIDER,
                                                    rce.getPhotoUri(),
                                                    rce.getDisplayNamePrimary()));

                                            if (bitmap != null) {
                                                pImageFetcher.addBitmapToCatch(rce.getPhotoUri(), bitmap);
                                            }
                                            setFCCData(
                                                rce.getId(),
                                                new FCCDataCache(
                                                    fcc.getServerId().longValue(),
                                                    fcc.getSyncVersion(),
                                                    fcc.getLatitude(),
                                                    fcc.getLongitude(),
                                                    fcc.getLocationDescription(),
                                                    new Date().getTime()));
                                            resultSize++;
                                        }
                                    }
                                }
                            }
                        }

                        // Set before taking the lock, so a reader that gets the lock in between
                        // waits instead of seeing a half-updated map.
                        postFetchedWorking = true;
                        synchronized (postFetchedLock) { //Save in memory helper
                            for (FaceCallContact c : searchedContactsResult) {
                                mSearchingResult.put(c.getMobileE164(), c);
                            }

                            String dateStr = String.valueOf(utc);
                            // Phone keys with no result in the shared map are recorded as misses
                            // stamped with this run's start time. Numbers that ever matched are
                            // not recorded, so they are searched again on every run.
                            for (HttpPhoneEntry v : filteredQueue.values()) {
                                if (!mSearchingResult.containsKey(v.getPhoneKey())) {
                                    fccCache.put(v.getPhoneKey(), new DiskLruCacheEntry(v.getPhoneKey(), dateStr));
                                }
                            }

                            postFetchedWorking = false;
                            postFetchedLock.notifyAll();
                        }

                        // A message goes out only when something was applied and the thread was
                        // not cancelled. It carries "resultCount" and, if any contacts were
                        // converted, "new_contact_info".
                        if (resultSize > 0 && !isCancelled()) {
                            final Message msgObj = pUIHandler.obtainMessage();
                            final Bundle bundleResults = new Bundle();
                            bundleResults.putInt("resultCount", resultSize);
                            if (jsonContactEntry.size() != 0) {
                                bundleResults.putStringArrayList("new_contact_info", jsonContactEntry);
                            }
                            msgObj.setData(bundleResults);
                            pUIHandler.sendMessage(msgObj);
                        }

                        {

                            Writer writer_db = null;
                            try {
                                // Rewrites the whole miss file from fccCache as "phone lastUpdate"
                                // lines. A phone key containing a space would split into more than
                                // two tokens and be dropped when read back.
                                writer_db =  new BufferedWriter(new FileWriter(pccDBFile, false), 8192);
                                for (DiskLruCacheEntry v : fccCache.values()) {
                                    String line = v.phone + " " + v.lastUpdate + "\r\n";
                                    writer_db.write(line);
                                }
                                writer_db.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (writer_db != null) {
                                    try {
                                        writer_db.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                        // A failed or aborted search is swallowed here, so neither the message nor
                        // the file write happens. The busy flag is still cleared so waiting
                        // readers wake.
                        if (postFetchedWorking == true) {
                            synchronized (postFetchedLock) {
                                postFetchedWorking = false;
                                postFetchedLock.notifyAll();
                            }
                        }
                    }
                    finally {
                        // Clears the flag on any other way out, including runtime exceptions, so
                        // getFetchedPCContact cannot block forever.
                        if (postFetchedWorking == true) {
                            synchronized (postFetchedLock) {
                                postFetchedWorking = false;
                                postFetchedLock.notifyAll();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Accepts only lines with exactly two space-separated tokens. A later line with the same
         * phone key replaces an earlier one.
         */
        private void readDBLine(String line, LinkedHashMap<String, DiskLruCacheEntry> pPCCCache) {
            String [] array = line.split(" ");
            if (array.length == 2) {
                final String key = array[0];
                final String value = array[1];
                if (key != null && value != null) {
                    pPCCCache.put(key, new DiskLruCacheEntry(key, value));
                }
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The type parameter is inferred as RuntimeException at the call site, so a checked
            // exception can be thrown without being declared. The "throw" at the call site tells
            // the compiler that control ends there.
            throw (T) thrown;
        }
    }
}
