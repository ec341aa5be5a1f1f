package com.zalnomex.facecall.bitmap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalnomex.facecall.i2conSyncAdapter.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link ImageWorker} that keeps a target size for the images it processes, with the static
 * helpers that decode images sampled down to a requested size.
 */
public abstract class ImageResizer extends ImageWorker {
    private static final String TAG = "ImageResizer";
    /** The size used until {@link #setImageSize} is called. */
    private static final int DEFAULT_IMAGE_SIZE = 200;
    /** forceBitmapFromFileMaxSize: the longest side of the image written back, in pixels. */
    private static final int MAX_FILE_IMAGE_SIDE = 800;
    /** forceBitmapFromFileMaxSize: the file size the JPEG quality is lowered to meet. */
    private static final int MAX_FILE_BYTES = Constants.IMAGE_MAX_SIZE;

    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Initialize providing a single target image size (used for both width and height).
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        setImageSize(imageSize, imageSize);
    }

    /**
     * Initialize with a default size until {@link #setImageSize} gives the real one.
     *
     * @param context
     */
    public ImageResizer(Context context) {
        this(context, DEFAULT_IMAGE_SIZE);
    }

    /**
     * Set the target image width and height.
     *
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and height.
     *
     * @param res The resources object containing the image data
     * @param resId The resource id of the image data
     * @param mutable true for a bitmap that can be drawn on
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     *         that are equal to or greater than the requested width and height, or null
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, boolean mutable,
            int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = mutable;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     *
     * @param filename The full path of the file to decode
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cache The ImageCache of the caller, or null; decoding does not use it
     * @return A bitmap sampled down from the original, or null if the file cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight,
            ImageCache cache) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Decode and sample down a bitmap from a file descriptor to the requested width and height.
     * The position of the descriptor is left as it was, so it can be decoded again.
     *
     * @param fileDescriptor The file descriptor to read from
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param cache The ImageCache of the caller, or null; decoding does not use it
     * @return A bitmap sampled down from the original, or null if it cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
            int reqWidth, int reqHeight, ImageCache cache) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Decode a bitmap from a stream at its full size. The stream is left open.
     *
     * @return the bitmap, or null if the stream cannot be decoded
     */
    public static Bitmap decodeSampledBitmapFromInputStream(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}: the largest power of 2 that
     * keeps both sides of the decoded bitmap larger than the requested ones, so the narrower side
     * decides. A requested size larger than the image gives 1.
     *
     * @param options An options object with out* params already populated (run through a decode*
     *            method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int halfHeight = options.outHeight / 2;
        final int halfWidth = options.outWidth / 2;
        int inSampleSize = 1;
        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Limits an image file in place: it is decoded, scaled down so that its longest side is at
     * most 800 px, and written back as a JPEG whose quality is lowered in steps until the file is
     * at most 300 KB (or the quality reaches 10).
     *
     * @param filename The full path of the image file
     * @return the new size of the file in bytes, or 0 if the file could not be decoded or written
     */
    public static int forceBitmapFromFileMaxSize(String filename) {
        Bitmap bitmap = decodeSampledBitmapFromFile(filename, MAX_FILE_IMAGE_SIDE, MAX_FILE_IMAGE_SIDE, null);
        if (bitmap == null) {
            return 0;
        }
        final int longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longestSide > MAX_FILE_IMAGE_SIDE) {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    bitmap.getWidth() * MAX_FILE_IMAGE_SIDE / longestSide,
                    bitmap.getHeight() * MAX_FILE_IMAGE_SIDE / longestSide, true);
        }

        int quality = 90;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > MAX_FILE_BYTES && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bytes.writeTo(out);
            out.close();
            out = null;
        } catch (IOException e) {
            Log.e(TAG, "forceBitmapFromFileMaxSize - " + e);
            return 0;
        } finally {
            DiskLruCache.closeQuietly(out);
        }
        return bytes.size();
    }
}
