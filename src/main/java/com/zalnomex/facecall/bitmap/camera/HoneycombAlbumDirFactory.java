/*
 * Keeps an album folder under the public Pictures directory, creates uniquely named JPEG files in
 * it, and on close deletes those files and the folder. createAlbumDir must succeed before
 * createImageFile works.
 */
package com.zalnomex.facecall.bitmap.camera;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HoneycombAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	private File mAlbumDir = null;
	private boolean isDirCreated = false;

	public boolean createAlbumDir(final String albumName) {

		if (albumName == null) {
			return false;
		}
		else {

			mAlbumDir = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), albumName);

			// The folder is made only when external storage is mounted; isDirCreated becomes true
			// only if the path is a directory afterwards.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				mAlbumDir.mkdirs();

				if (mAlbumDir.isDirectory())
					isDirCreated = true;
			}	    
		}
		return isDirCreated;

	}

	public File createImageFile() throws IOException {

		if (!isDirCreated) {
			// Thrown with no message when no album folder exists.
			throw new IOException();
		}

		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// The name is IMG_ plus a yyyyMMdd_HHmmss stamp and an underscore; createTempFile then
		// appends a generated part and .jpg, so two files made in the same second still differ.
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, mAlbumDir);
	}

	public void closeAlbumDir() {

		if (isDirCreated) {
			File[] files = mAlbumDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}

			mAlbumDir.delete();

		}
	}
}
