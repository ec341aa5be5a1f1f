/*
 * Loads contact images from several sources and decodes them to the target size inherited from
 * ImageResizer. The sources are the contacts provider, an HTTP download, a generated placeholder
 * with a name drawn on it, and a web URL. processBitmap dispatches on the ImageInfo contact type.
 * The cache-backed paths write into a DiskLruCache keyed by the hashed photo URL, then read the
 * committed entry back as a file descriptor and decode it; downloaded images are also re-encoded
 * as JPEG and handed to PhotoContactManager. All HTTP cache access is serialized on one lock, and
 * readers block until initHttpDiskCache clears the starting flag, so a directory-backed instance
 * must have its disk cache initialised before any cache-backed read can return.
 */
package com.zalnomex.facecall.bitmap.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.model.PhotoContactManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images
 * fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    /**
     * Used twice: as the byte cap given to DiskLruCache.open, and as the free space the cache
     * directory must exceed (20 * 1024 * 1024 = 20,971,520 bytes) before the cache is opened at
     * all.
     */
    private static final int HTTP_CACHE_SIZE = 20 * 1024 * 1024; // 20MB
    /**
     * The cache is opened with one value per entry, so index 0 is the only stream; the same number
     * becomes the suffix of the disk file name, giving key + ".0".
     */
    private static final int DISK_CACHE_INDEX = 0;
    /**
     * False when no cache directory was given; every init, clear, flush and close method checks it
     * first, so mHttpCacheDir is only used when it was set.
     */
    private boolean mIsInitHttpDiskCache = true;
    /**
     * Source of the content resolver for provider reads and of the shared preferences read for the
     * avatar path.
     */
    private Context				mContext;
    // Http Cache
    private DiskLruCache mHttpDiskCache;
    /**
     * Guards mHttpDiskCache and mHttpDiskCacheStarting, and is also the monitor that readers wait
     * on while the cache is starting.
     */
    private final Object mHttpDiskCacheLock = new Object();
    /**
     * Stays true from construction until initHttpDiskCache finishes; every cache-backed reader
     * loops on wait() while it is true.
     */
    private boolean mHttpDiskCacheStarting = true;
    /**
     * Stays null with the width-only constructor or a null directory name; mIsInitHttpDiskCache is
     * false in exactly those cases.
     */
    private File mHttpCacheDir = null;
    /**
     * Null with the width-only constructor; getHTTPContact and the save steps of the HTTP and web
     * paths call it without a null check, so those paths need the three-argument constructor.
     */
    private PhotoContactManager mpPhotoContactManager = null;

    /**
     * Initialize providing a single target image size (used for both width and height),
     * without an http disk cache.
     *
     * @param context
     * @param imageWidth
     */
    public ImageFetcher(Context context, int imageWidth) {
        // Only one target size is passed, so width and height share it.
        super(context, imageWidth);
        mContext = context;
        // With no http cache there is nothing to wait for, so the HTTP paths find a null cache.
        mIsInitHttpDiskCache = false;
        mHttpDiskCacheStarting = false;
    }

    /**
     * Initialize with a contact manager and the name of the http disk cache directory
     * (no http disk cache if the name is null).
     *
     * @param context
     * @param pPhotoContactManager
     * @param HttpDiskCacheDirName
     */
    public ImageFetcher(Context context, PhotoContactManager pPhotoContactManager, String HttpDiskCacheDirName) {
        super(context);
        mContext = context;
        mpPhotoContactManager = pPhotoContactManager;
        // With a null name both flags are cleared so HTTP readers find a null cache instead of
        // waiting forever; otherwise only the directory is resolved here, and the cache itself
        // opens later in initDiskCacheInternal.
        if ( null == HttpDiskCacheDirName) {
            mIsInitHttpDiskCache = false;
            mHttpDiskCacheStarting = false;
        } else {
            mHttpCacheDir = ImageCache.getDiskCacheDir(context, HttpDiskCacheDirName);
        }


    }


    /**
     * Initialize the things necessary for disk caching.
     */
    @Override
    protected void initDiskCacheInternal() {
        // The base disk cache is set up first, then the HTTP cache at version 1.
        super.initDiskCacheInternal();
        initHttpDiskCache(1);
    }

    /**
     * The version is passed straight to DiskLruCache.open. The regular init and both clears
     * use 1, while processBitmapHTTPByInitAndCloseDisk uses 2. This method does nothing when the
     * instance was built without an http cache directory.
     */
    private void initHttpDiskCache(int iVersion) {
        // When no directory was configured this returns without touching the starting flag, which
        // the constructor already cleared.
        if (mIsInitHttpDiskCache) {

            // Set up disk cache
            if (!mHttpCacheDir.exists()) {
                mHttpCacheDir.mkdirs();
            }

            synchronized (mHttpDiskCacheLock) {
                // If usable space does not exceed HTTP_CACHE_SIZE, mHttpDiskCache keeps whatever
                // it held, null on first start or after a clear, and the cache-backed paths then
                // return null bitmaps.
                if (ImageCache.getUsableSpace(mHttpCacheDir) > HTTP_CACHE_SIZE) {
                    try {
                        mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, iVersion, 1, HTTP_CACHE_SIZE);
                    } catch (IOException e) {
                        // A failed open leaves the cache null, but the flag is still cleared and
                        // waiters still woken below.
                        mHttpDiskCache = null;
                    }
                }
                // Cleared whether or not the open succeeded; without this, readers looping on
                // wait() would block forever.
                mHttpDiskCacheStarting = false;
                mHttpDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
        }
    }

    /**
     * Clears this image cache.
     */
    @Override
    protected void clearCacheInternal() {
        // The base cache is cleared first, then the whole HTTP cache is deleted and reopened.
        super.clearCacheInternal();
        clearHttpDiskCache(true);
    }

    @Override
    protected void clearMyCacheInternal() {
        // Only the HTTP cache is touched here, and only the entries listed in mDiskFilesDB.
        clearHttpDiskCache(false);
    }

    /**
     * With isBrutal true the whole cache is deleted; with false only the entries in mDiskFilesDB
     * go, and nothing is deleted when that list is empty. Either way the cache is then reopened at
     * version 1, but only if it was open to begin with.
     */
    private void clearHttpDiskCache(boolean isBrutal) {
        if (mIsInitHttpDiskCache) {
            synchronized (mHttpDiskCacheLock) {
                if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
                    try {
                        if ( isBrutal ) {
                            mHttpDiskCache.delete();
                        } else {
                            if ( mDiskFilesDB.size() > 0 ) {
                                mHttpDiskCache.delete(mDiskFilesDB);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "clearCacheInternal - " + e);
                    }
                    // Nulling the field and setting the starting flag before reopening all happens
                    // under the held lock, which initHttpDiskCache re-enters, so other threads see
                    // either the old cache or the reopened one, never the gap.
                    mHttpDiskCache = null;
                    mHttpDiskCacheStarting = true;
                    initHttpDiskCache(1);
                }
            }
        }
    }

    /**
     * Flushes the disk cache associated with this ImageCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected void flushCacheInternal() {
        super.flushCacheInternal();
        if (mIsInitHttpDiskCache) {

            // Flushing holds the lock, so it cannot run while a reader is writing or opening a
            // snapshot.
            synchronized (mHttpDiskCacheLock) {
                if (mHttpDiskCache != null) {
                    try {
                        mHttpDiskCache.flush();
                    } catch (IOException e) {
                        Log.e(TAG, "flush - " + e);
                    }
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this ImageCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();
        closeHttpDiskCache();
    }

    private void closeHttpDiskCache() {
        if (mIsInitHttpDiskCache) {

            synchronized (mHttpDiskCacheLock) {
                if (mHttpDiskCache != null) {
                    try {
                        // The field is nulled only after a successful close; an IOException from
                        // close leaves the reference in place.
                        if (!mHttpDiskCache.isClosed()) {
                            mHttpDiskCache.close();
                            mHttpDiskCache = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "closeCacheInternal - " + e);
                    }
                }
            }
        }
    }

    /**
     * This runs a one-shot download with its own cache lifetime. The steps are: open the cache,
     * download and decode, record the file name, delete the listed entries, then close. Passing
     * false means the URL-to-entry map is not updated. The closing call closes the cache that
     * the clear opened again.
     */
    public Bitmap processBitmapHTTPByInitAndCloseDisk(ImageInfo pImageInfo) {
        // Opened at version 2 here, while the clear below reopens it at version 1.
        initHttpDiskCache(2);
        Bitmap bReturnMap =  processBitmapHTTP(pImageInfo, false);
        // The disk file name was set by commitDiskFileName on a successful download, and it is
        // passed to addBitmapFileNameToDB before clearHttpDiskCache(false) deletes the entries
        // listed in mDiskFilesDB.
        addBitmapFileNameToDB(pImageInfo.getDiskFileName());
        clearHttpDiskCache(false);
        closeHttpDiskCache();
        // The bitmap was already decoded from the descriptor before the clear, so it does not
        // depend on the cache file still existing. After this call mHttpDiskCache is null and the
        // starting flag is false, so later cache-backed reads return null until the cache is
        // opened again.
        return bReturnMap;

    }



    /**
     * The main process method, which will be called by the ImageWorker in the AsyncTask background
     * thread.
     *
     * @param pImageInfo The data to load the bitmap, chosen by its contact type
     * @return The loaded and resized bitmap
     */
    @Override
    public Bitmap processBitmap(ImageInfo pImageInfo) {
        Bitmap result = null;

        // Both provider types decode at the inherited target size; the slider type uses a fixed
        // 1800 x 1800 bound, and unknown types yield null.
        switch (pImageInfo.getContactType()) {
            case ImageInfo.CONTACT_PROVIDER:
            case ImageInfo.CALL_LOGS_CONTACT_PROVIDER:
                result = processBitmapContactProvider(pImageInfo.getPhotoURI(), mImageWidth, mImageHeight);
                break;
            case ImageInfo.HTTP:
                result = processBitmapHTTP(pImageInfo, true);
                break;
            case ImageInfo.HTTP_PLACEHOLDER:
                result = processBitmapPlaceholderHttp(pImageInfo);
                break;
            case ImageInfo.WEB_SEARCH:
                result = processBitmapWEB(pImageInfo);
                break;
            case ImageInfo.IMAGE_SLIDER_CONTACT_PROVIDER:
                result = processBitmapContactProvider(pImageInfo.getPhotoURI(), 1800, 1800);
                break;
            default:
                result = null;
                break;
        }
        // Runs for every type, including the default case; in this class only the cache-backed
        // paths call commitDiskFileName, so for other types it passes whatever file name the
        // ImageInfo already held.
        addBitmapFileNameToDB(pImageInfo.getDiskFileName());

        return result;
    }

    @Override
    protected FaceCallContact getHTTPContact(String iconKey) {
        // Looks the contact up by icon key in the manager's fetched contacts.
        return  mpPhotoContactManager.getFetchedPCContact(iconKey);
    }

    @Override
    public Bitmap getprocessBitmapFromDiskCache(String data) {
        // Reads only: nothing is downloaded, so a missing entry, a null cache or a null argument
        // all give null.
        Bitmap result = null;
        if ( data == null ) {
            return null;
        }
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot;
        final String key = ImageCache.hashKeyForDisk(data);
        synchronized (mHttpDiskCacheLock) {
            // An interrupt is logged and the loop keeps waiting, so this returns only once the
            // starting flag is false.
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mHttpDiskCache != null) {
                try {
                    snapshot = mHttpDiskCache.get(key);
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "processBitmap - " + e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "processBitmap - " + e);
                } finally {
                    // The stream is closed here only when no descriptor was obtained; otherwise it
                    // must stay open, because closing it would invalidate the descriptor decoded
                    // after the lock is released.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        // Decoding happens outside the synchronized block, so the lock is not held while the
        // bitmap is decoded.
        if (fileDescriptor != null) {
            result = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, getImageCache());
        }

        // The stream is closed only after decoding, since the descriptor belongs to it.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    private Bitmap processBitmapLMessanger(ImageInfo pImageInfo) {
        // Draws the user's avatar onto the location_messanger resource image. The avatar path
        // comes from the "facecallshared" preferences, and without one the plain resource image is
        // returned.
        Bitmap result = null;

        Bitmap bOriginalMap =  decodeSampledBitmapFromResource(mResources, R.drawable.location_messanger, true, mImageWidth, mImageHeight);
        String sAvatarPath = mContext.getSharedPreferences("facecallshared", Context.MODE_PRIVATE).getString("avatar.path", null);
        if ( !TextUtils.isEmpty(sAvatarPath)) {
            // The avatar is bounded to a quarter of the base width, with a floor of 30: a 400 px
            // base gives 100, and a 100 px base gives 25, raised to 30.
            int iSBMSize = bOriginalMap.getWidth() / 4;
            if ( iSBMSize < 30) iSBMSize = 30;
            Bitmap bAvatarMap = decodeSampledBitmapFromFile(sAvatarPath, iSBMSize, iSBMSize, null);
            if ( null != bAvatarMap) {
                // Canvas rejects immutable bitmaps, so drawing into bOriginalMap needs it to be
                // mutable.
                Canvas canvas = new Canvas(bOriginalMap);

                // Centres the avatar horizontally, 20 px from the top: a 400 px base with a 100 px
                // avatar gives left = 150.
                float left = (bOriginalMap.getWidth() - bAvatarMap.getWidth()) / 2;
                float top = 20;
                canvas.drawBitmap(bAvatarMap, left, top, null);
            }
        }
        result = bOriginalMap;

        return result;
    }

    private Bitmap processBitmapHTTP(ImageInfo pImageInfo, boolean isForMultithreaded) {
        Bitmap result = null;
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot = null;
        // The cache key comes from photoUrl, while the download below fetches from getIconKey.
        final String key = ImageCache.hashKeyForDisk(pImageInfo.photoUrl);
        synchronized (mHttpDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }

            if (mHttpDiskCache != null) {
                try {
                    boolean bAborted = false;
                    // Create an editor and download into the cache
                    final DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                    if (editor != null) {
                        if (NetworkUtilities.downloadUrlToStream(pImageInfo.getIconKey(),
                                editor.newOutputStream(DISK_CACHE_INDEX))) {
                            editor.commit();
                            // Records the cache file name, for example "<hash>.0", so
                            // processBitmap can pass it to addBitmapFileNameToDB.
                            pImageInfo.commitDiskFileName(key + "." + DISK_CACHE_INDEX);
                        } else {
                            editor.abort();
                            bAborted = true;
                        }
                    }

                    // After a failed download the read is skipped, so the result is null even if
                    // an older entry exists for the key.
                    if (!bAborted) {
                        snapshot = mHttpDiskCache.get(key);
                    }
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "processBitmapHTTP - " + e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "processBitmapHTTP - " + e);
                } finally {
                    // Same rule as in the disk-cache read: the stream is closed early only when no
                    // descriptor was obtained.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }

        if (fileDescriptor != null) {
            // The same descriptor is decoded twice: once at the target size for the caller, and
            // once bounded to 800 x 800 for the copy stored with the contact.
            result = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, getImageCache());
            Bitmap bSaveBitMap = decodeSampledBitmapFromDescriptor(fileDescriptor, 800, 800, getImageCache());
            if ( null != bSaveBitMap ) {
                // Initial buffer capacity of four bytes per pixel, for example 800 x 800 x 4 =
                // 2,560,000 bytes.
                int iSize = bSaveBitMap.getWidth() * bSaveBitMap.getHeight() * 4;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(iSize);
                bSaveBitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                try {
                    baos.flush();
                    baos.close();
                    // The JPEG bytes at quality 100 go to the contact manager; a non-null entry
                    // supplies the photo URI written back onto the ImageInfo.
                    HTTPContactEntry entryToSave = mpPhotoContactManager.addOrUpdateContactProvider(pImageInfo.getHTTPContact(),
                            baos.toByteArray());
                    if ( null != entryToSave ) {
                        pImageInfo.setPhotoURI(entryToSave.photoURI);
                        // The URL-to-entry map is updated only from processBitmap, which passes
                        // true; the one-shot path passes false and leaves it unchanged.
                        if ( isForMultithreaded ) {
                            saveDiskUrltoDBMap(pImageInfo.photoUrl, entryToSave);
                        }
                    }
                } catch (IOException pE) {
                    Log.e(TAG, "Failed to conver avatar to ByteArray");
                }
            }
        }

        // Closed after both decodes, since both read through its descriptor.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Nothing is downloaded; a placeholder with the display name drawn on it is rendered into the
     * cache entry, then read back and decoded at the target size. No copy is stored with the
     * contact.
     */
    private Bitmap processBitmapPlaceholderHttp(ImageInfo pImageInfo) {
        Bitmap result = null;
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        final String key = ImageCache.hashKeyForDisk(pImageInfo.photoUrl);
        synchronized (mHttpDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }

            if (mHttpDiskCache != null) {
                try {
                    // Create an editor
                    final DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                    if (editor != null) {
                        if (drawPhoneToBitmapAndCopyToStream(pImageInfo.getdisplayName(),
                                    editor.newOutputStream(DISK_CACHE_INDEX))) {
                            editor.commit();
                            pImageInfo.commitDiskFileName(key + "." + DISK_CACHE_INDEX);
                        } else {
                            // No abort flag is kept here, so the read below still runs after a
                            // failed render and uses an older entry for the key if one exists.
                            editor.abort();
                        }
                    }

                    DiskLruCache.Snapshot snapshot = mHttpDiskCache.get(key);
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "processBitmap - " + e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "processBitmap - " + e);
                } finally {
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        if (fileDescriptor != null) {
            result = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, getImageCache());
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Like the HTTP path, but the image is downloaded from photoUrl, the same string the key is
     * hashed from, and the URL-to-entry map is always updated.
     */
    private Bitmap processBitmapWEB(ImageInfo pImageInfo) {
        Bitmap result = null;
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot snapshot = null;
        final String key = ImageCache.hashKeyForDisk(pImageInfo.photoUrl);
        synchronized (mHttpDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }

            if (mHttpDiskCache != null) {
                try {
                    boolean bAborted = false;
                    // Create an editor and download into the cache
                    final DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                    if (editor != null) {
                        if (NetworkUtilities.downloadUrlToStream(pImageInfo.photoUrl,
                                editor.newOutputStream(DISK_CACHE_INDEX))) {
                            editor.commit();
                            pImageInfo.commitDiskFileName(key + "." + DISK_CACHE_INDEX);
                        } else {
                            editor.abort();
                            bAborted = true;
                        }
                    }

                    // A failed download skips the read, so a stale entry for the same URL is not
                    // returned.
                    if (!bAborted) {
                        snapshot = mHttpDiskCache.get(key);
                    }
                    if (snapshot != null) {
                        fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "processBitmapHTTP - " + e);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "processBitmapHTTP - " + e);
                } finally {
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }

        if (fileDescriptor != null) {
            result = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight, getImageCache());
            // The target-size result goes to the caller, while the 800 x 800 bounded copy is what
            // gets stored with the contact.
            Bitmap bSaveBitMap = decodeSampledBitmapFromDescriptor(fileDescriptor, 800, 800, getImageCache());
            if ( null != bSaveBitMap ) {
                int iSize = bSaveBitMap.getWidth() * bSaveBitMap.getHeight() * 4;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(iSize);
                bSaveBitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                try {
                    baos.flush();
                    baos.close();
                    HTTPContactEntry entryToSave = mpPhotoContactManager.addOrUpdateContactProvider(pImageInfo.getHTTPContact(),
                            baos.toByteArray());
                    if ( null != entryToSave ) {
                        pImageInfo.setPhotoURI(entryToSave.photoURI);
                        // Always recorded here, unlike the HTTP path, which records only when
                        // called from processBitmap.
                        saveDiskUrltoDBMap(pImageInfo.photoUrl, entryToSave);
                    }
                } catch (IOException pE) {
                    Log.e(TAG, "Failed to conver avatar to ByteArray");
                }
            }
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Tries three reads in turn: decoding the asset descriptor, then the photo blob column, then a
     * plain input stream on the URI. Whichever succeeds is centre-cropped to a square. A
     * FileNotFoundException, a null descriptor or three failed reads give null.
     */
    private Bitmap processBitmapContactProvider(String data, int iWidth, int iHeight) {
        AssetFileDescriptor afd = null;
        // Read in Contact's photo from the Contact Provider
        Bitmap bm = null;
        try {
            final Uri thumbUri = Uri.parse(data);
            // A missing photo throws FileNotFoundException, which is caught below and turned into
            // a null result.
            afd = mContext.getContentResolver().openAssetFileDescriptor(thumbUri, "r");

            final FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                bm = decodeSampledBitmapFromDescriptor(fileDescriptor, iWidth, iHeight, getImageCache());
                if (bm == null) {
                    // Attempt 2: Read in thumbnail from the Contacts Provider
                    bm = getThumbnailSizedPhoto(thumbUri);
                    if (bm == null) {
                        // The last fallback decodes straight from an input stream opened on the
                        // same URI.
                        bm = decodeSampledBitmapFromInputStream(mContext.getContentResolver().
                                openInputStream(thumbUri));
                    }
                }
                if (bm != null) {
                    // Produce square image
                    Bitmap results;
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    if (height == width) {
                        results = bm;
                    } else if (height < width) {
                        // Centre crop of a wide image: a 200 x 100 bitmap gives offset (200 - 100)
                        // >> 1 = 50, so the 100 x 100 square starts at x = 50.
                        results = Bitmap.createBitmap(bm, (width - height) >> 1, 0, height, height);
                    } else {
                        // A tall image is cropped the same way along y: 100 x 160 starts at y =
                        // 30.
                        results = Bitmap.createBitmap(bm, 0, (height - width) >> 1, width, width);
                    }
                    // Returning from inside the try still runs the finally block, so the
                    // descriptor is closed after the bitmap is built.
                    return results;
                }
            }
        } catch (FileNotFoundException e) {
        } finally {
            // Once we're done with the descriptor its safe to clean up
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Decodes the photo blob stored for the given contact photo uri.
     *
     * @param photoUri
     * @return the decoded photo, or null if there is none
     */
    private Bitmap getThumbnailSizedPhoto(Uri photoUri) {
        // Queries only the PHOTO column, so the blob is read from index 0 of the first row; no
        // cursor, no rows or a null blob all give null, and the cursor is always closed.
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(photoUri,
                    new String[]{
                            ContactsContract.CommonDataKinds.Photo.PHOTO
                    }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return decodeSampledBitmapFromInputStream(new ByteArrayInputStream(data));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Renders the placeholder resource with the given text near its bottom and writes it as a JPEG
     * into outputStream. It returns true only if compressing and flushing succeed, and the caller
     * commits or aborts the cache edit on that result.
     */
    private boolean drawPhoneToBitmapAndCopyToStream(String sTextOnMap, OutputStream outputStream){
        float fTextSizeRatio = 5;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds, so the sample size can be worked out before any
        // pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mResources, R.drawable.http_placeholder, options);
        options.inSampleSize = calculateInSampleSize(options, mImageWidth, mImageHeight);
        options.inJustDecodeBounds = false;
        // The real decode must be mutable, because the Canvas below draws into this bitmap.
        options.inMutable = true;
        Bitmap bPlaceHolder = BitmapFactory.decodeResource(mResources, R.drawable.http_placeholder, options);

        Canvas canvas ;
        DisplayMetrics dm = mResources.getDisplayMetrics();

        // Sizes are scaled to the display density, so text and positions are measured in screen
        // pixels.
        int iMapHeightScaled = bPlaceHolder.getScaledHeight(dm);
        int iMapWidthScaled = bPlaceHolder.getScaledWidth(dm);

        // The target height converted to density-independent units, for example 200 px at density
        // 2 gives 100; it lowers the text baseline below.
        float fHeightDP = mImageHeight / dm.density;


        if ( null != sTextOnMap) {
            try {
                canvas = new Canvas(bPlaceHolder);
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

                textPaint.setColor(Color.BLACK);
                textPaint.setTypeface(tf);
                // The text starts at one fifth of the scaled height, for example 40 for a 200 px
                // placeholder.
                textPaint.setTextSize(iMapHeightScaled / fTextSizeRatio);

                Rect textBounds = new Rect();
                textPaint.getTextBounds(sTextOnMap, 0, sTextOnMap.length(), textBounds);

                int iTextWidth = Math.abs(textBounds.width());
                // Shrink the text a few times if it does not fit the width
                int iAttempt = 1;
                // While the text leaves under 3 px of spare width, the divisor grows by one, up to
                // five times: sizes run 40, 33.3, 28.6, 25, 22.2 and 20 for a 200 px placeholder.
                // After that the text is drawn even if it still does not fit.
                while ( iAttempt<6 && iMapWidthScaled - iTextWidth < 3) {
                    fTextSizeRatio += 1;
                    textPaint.setTextSize(iMapHeightScaled / fTextSizeRatio);
                    textPaint.getTextBounds(sTextOnMap, 0, sTextOnMap.length(), textBounds);
                    iTextWidth = Math.abs(textBounds.width());
                    iAttempt++;
                }
                float x = (iMapWidthScaled - iTextWidth)/2;
                // The baseline sits below the bottom by half the sum of text height and fHeightDP,
                // measured up from the bottom edge.
                float y = iMapHeightScaled - (Math.abs(textBounds.height()) + fHeightDP)/2;
                canvas.drawText(sTextOnMap, x, y , textPaint);
            } catch (Exception e){
                Log.e(TAG, "Error in drawTextToBitmap - " + e.toString());
                try {
                    // On a drawing failure the cache stream is closed and false returned, so the
                    // caller aborts the edit.
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        }
        // With null text the undecorated placeholder is written.
        boolean result = false;
        BufferedOutputStream out = new BufferedOutputStream(outputStream);
        try {
            bPlaceHolder.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            result = true;
        } catch (IOException pE) {
            Log.e(TAG, "Error in Save Bitmap to OutputStream - " + pE.toString());
        } finally {
            try {
                // Closing the buffered wrapper also closes the cache editor's stream before the
                // caller commits the entry.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
	}




}
