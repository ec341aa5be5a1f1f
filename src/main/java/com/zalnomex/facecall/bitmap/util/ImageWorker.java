package com.zalnomex.facecall.bitmap.util;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory cache, running the work in a background
 * thread and setting a placeholder image. Subclasses do the work in
 * {@link #processBitmap(ImageInfo)} and keep their disk caches through the cache hooks, which
 * run off the main thread, one after another in the order they were asked for.
 */
public abstract class ImageWorker {
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;
    private static final int MESSAGE_CLEAR_MY = 4;

    /**
     * Runs the cache work on one background thread, in order, so a clear or close asked for
     * right after addImageCache finds the disk caches open. The thread ends when idle.
     */
    private static final Executor CACHE_EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private final Map<String, HTTPContactEntry> mHTTPEntryMap =
            Collections.synchronizedMap(new HashMap<String, HTTPContactEntry>());

    protected Resources mResources;
    /** Names of the files this worker wrote to the http disk cache ("key.0"). */
    protected final Set<String> mDiskFilesDB = new CopyOnWriteArraySet<String>();

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Load an image specified by the info into an ImageView. If the image is found in the memory
     * cache under info.photoUrl, it is set immediately, otherwise an {@link AsyncTask} will be
     * created to asynchronously load the bitmap, showing the loading image meanwhile.
     *
     * @param info The image to load
     * @param imageView The ImageView to bind the downloaded image to
     */
    public void loadImage(ImageInfo info, ImageView imageView) {
        Bitmap bitmap = null;
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(info.photoUrl);
        }
        if (bitmap != null) {
            // Bitmap found in memory cache
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(info.photoUrl, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(info, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Set placeholder bitmap that shows when the background thread is running.
     *
     * @param resId a bitmap resource
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Adds an {@link ImageCache} to this worker, then starts the disk caches in the background.
     *
     * @param fragmentManager the caller's fragment manager; the cache lives with this worker
     * @param cacheParams The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
        executeCacheTask(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * If set to true, the pending loads end without setting their image, and new ones skip
     * their work. Also resumes paused work.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Pause any ongoing background work, e.g. during a fling, or resume it.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * Returns the bitmap kept in the memory cache under the key, or null. The size is that of the
     * caller's view; the cached bitmap is returned as it is.
     */
    public Bitmap getBitmapFromCache(String key, int width, int height) {
        return mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
    }

    /**
     * Adds a bitmap to the memory cache; safe from any thread.
     */
    public void addBitmapToCatch(String key, Bitmap bitmap) {
        if (mImageCache != null) {
            mImageCache.addBitmapToMemCache(key, bitmap);
        }
    }

    public void removeBitmapFromMemCache(String key) {
        if (mImageCache != null) {
            mImageCache.removeBitmapFromMemCache(key);
        }
    }

    /**
     * Remembers the contact an http image url was saved for.
     */
    public void saveDiskUrltoDBMap(String url, HTTPContactEntry entry) {
        mHTTPEntryMap.put(url, entry);
    }

    /**
     * @return the contact saved for the http image url, or null
     */
    public HTTPContactEntry getHTTPContactEntryFromDBMap(String url) {
        return mHTTPEntryMap.get(url);
    }

    /**
     * Records the name of a file written to the http disk cache, for clearMyCache. A null name
     * (nothing was written) is ignored.
     */
    public void addBitmapFileNameToDB(String fileName) {
        if (fileName != null) {
            mDiskFilesDB.add(fileName);
        }
    }

    /**
     * Subclasses should override this to define any processing or work that must happen to
     * produce the final bitmap. This will be executed in a background thread and be long running.
     *
     * @param info The data to identify which image to process, as provided by
     *            {@link ImageWorker#loadImage(ImageInfo, ImageView)}
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(ImageInfo info);

    /**
     * Returns the FaceCall contact found for a phone number, called in the background before an
     * http image whose contact is not known yet is processed. The result is given to
     * {@link ImageInfo#setHTTPContact}. This worker knows no contacts and returns null.
     */
    protected FaceCallContact getHTTPContact(String phoneNumber) {
        return null;
    }

    /**
     * Returns the bitmap already kept in the disk cache for the data, without processing it, or
     * null. This worker has no disk cache.
     */
    protected Bitmap getprocessBitmapFromDiskCache(String data) {
        return null;
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in progress on
     * this image view. Returns false if the work in progress deals with the same data. The work
     * is not stopped in that case.
     */
    private static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            if (TextUtils.equals(bitmapWorkerTask.mInfo.photoUrl, data)) {
                // The same work is already in progress.
                return false;
            }
            bitmapWorkerTask.cancel(true);
        }
        return true;
    }

    /**
     * @return The work task currently associated with the ImageView, or null
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageInfo mInfo;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageInfo info, ImageView imageView) {
            mInfo = info;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Background processing: finds the contact of an http image first if needed, then
         * processes the image and adds it to the memory cache.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Skipped if the task was cancelled, the view is bound to other work, or the worker
            // was told to exit early
            if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                if (!mInfo.isReadyToFetch()) {
                    // the phone number is the display name of an http image
                    mInfo.setHTTPContact(getHTTPContact(mInfo.getdisplayName()));
                }
                bitmap = processBitmap(mInfo);
                if (bitmap != null) {
                    addBitmapToCatch(mInfo.photoUrl, bitmap);
                }
            }
            return bitmap;
        }

        /**
         * Once the image is processed, sets it on the ImageView if it is still bound to this task.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            return this == getBitmapWorkerTask(imageView) ? imageView : null;
        }
    }

    /**
     * The loading image shown while the work runs, holding the task that will replace it.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private void executeCacheTask(final int message) {
        CACHE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                switch (message) {
                    case MESSAGE_CLEAR:
                        clearCacheInternal();
                        break;
                    case MESSAGE_INIT_DISK_CACHE:
                        initDiskCacheInternal();
                        break;
                    case MESSAGE_FLUSH:
                        flushCacheInternal();
                        break;
                    case MESSAGE_CLOSE:
                        closeCacheInternal();
                        break;
                    case MESSAGE_CLEAR_MY:
                        clearMyCacheInternal();
                        break;
                }
            }
        });
    }

    /** Starts the disk caches; runs in the background. This worker has none. */
    protected void initDiskCacheInternal() {
    }

    /** Empties the memory cache; subclasses empty their disk caches too. */
    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    /** Deletes the disk cache files recorded in mDiskFilesDB. This worker has none. */
    protected void clearMyCacheInternal() {
    }

    protected void flushCacheInternal() {
    }

    protected void closeCacheInternal() {
    }

    /** Clears the memory cache and the disk caches, in the background. */
    public void clearCache() {
        executeCacheTask(MESSAGE_CLEAR);
    }

    /** Deletes the disk cache files this worker recorded, in the background. */
    public void clearMyCache() {
        executeCacheTask(MESSAGE_CLEAR_MY);
    }

    /** Writes the disk caches out, in the background. */
    public void flushCache() {
        executeCacheTask(MESSAGE_FLUSH);
    }

    /** Closes the disk caches, in the background. */
    public void closeCache() {
        executeCacheTask(MESSAGE_CLOSE);
    }
}
