/*
 * Launches Android picker, camera and crop activities for a host Activity and keeps the files that
 * link those steps. A picked or photographed image goes to performCrop, which writes the crop into
 * a new album file and remembers its path for cropPictureActivityResult. startCropIntent is a
 * separate route: its output file is kept in mPhotoFile and read back through getCropIntentResult.
 * photographPicture must run before cameraPhotographActivityResult, since both use mPhotoFile.
 * close empties the album on a background thread.
 */
package com.zalnomex.facecall.bitmap.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BrowseAndCrop {

	/**
	 * Request codes passed to startActivityForResult so a result can be matched to its launch;
	 * browse, camera and performCrop use 1 to 3, and startCropIntent uses 4.
	 */
	public static final int ACTION_BROWSE_PICTURE = 1;
	public static final int ACTION_TAKE_PHOTO = 2;
	public static final int ACTION_CROP_PICTURE = 3;
	public static final int ACTION_CROP_INTENT = 4;


	public final static String ACTION_CROP_IMAGE = "com.android.camera.action.CROP";

	private static final String ALBUM_DIR = "FaceCallPictures";
	/**
	 * Static, so each constructor call replaces the factory that every instance and close share.
	 */
	private static AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	private Activity mActivity = null;
	private File mPhotoFile = null;
	private String mcropedOutPath = null;

	public BrowseAndCrop(final Activity activity) {
		mActivity = activity;
		// A failed album creation is not reported here; createImageFile then throws, which callers
		// turn into false or a null photo file.
		mAlbumStorageDirFactory = new HoneycombAlbumDirFactory();
		mAlbumStorageDirFactory.createAlbumDir(ALBUM_DIR);
	}

	@SuppressLint("InlinedApi")
	public void browsePicture() {

		if (Utils.hasKITKAT()) {
			// For KITKAT and up
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			mActivity.startActivityForResult(intent,  ACTION_BROWSE_PICTURE);
		} else {
			// For Pre-Kitkat.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Before KitKat the GET_CONTENT request is wrapped in a chooser whose title comes from
			// the app's string resources.
			mActivity.startActivityForResult(Intent.createChooser(intent, mActivity.getResources().getString(R.string.intent_chooser_title)),
					ACTION_BROWSE_PICTURE);
		}
	}

	public void photographPicture() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// setUpPhotoFile stores the new file in mPhotoFile before the camera writes to it, and
			// cameraPhotographActivityResult later reads it; if the file cannot be created, no
			// camera is launched and mPhotoFile is cleared.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(setUpPhotoFile()));
			mActivity.startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO);
		} catch (IOException e) {
			mPhotoFile = null;
		}
	}

	/* Starts cropping the picked image; returns false if no crop was started */
	public boolean browsePictureActivityResult(final Intent data) {

		// Expects a non-null result Intent; its data URI is the picked image.
		final Uri selectedImageUri = data.getData();
		File outResult = null;

		try {
			// The crop output file is created first; an IOException is only printed, leaving
			// outResult null.
			outResult = mAlbumStorageDirFactory.createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A missing URI or output file returns false, as no crop is started.
		return selectedImageUri == null || outResult == null ? false : performCrop(selectedImageUri, outResult);

	}
	public boolean cameraPhotographActivityResult() {

		File outResult = null;

		try {
			outResult = mAlbumStorageDirFactory.createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Crops the photo the camera wrote to mPhotoFile; returns false while mPhotoFile is null,
		// as after a failed setUpPhotoFile.
		return mPhotoFile == null || outResult == null ? false : performCrop(Uri.fromFile(mPhotoFile), outResult);

	}

	public String cropPictureActivityResult(){
		// Path from the last successful performCrop, or null if none has started; it is never
		// cleared, so a later failed crop leaves the earlier path.
		return mcropedOutPath;
	}

	public boolean startCropIntent(Uri uri) {
		Intent intent = new Intent(ACTION_CROP_IMAGE);
		intent.setType("image/*");

		// Resolves the crop action and pins the intent to the first matching activity; with none,
		// returns false before any file is made.
		List<ResolveInfo> list = mActivity.getPackageManager()
				.queryIntentActivities(intent, 0);

		if (list.size() > 0) {
			ResolveInfo res = list.get(0);

			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
		} else {
			return false;
		}
		intent.setData(uri);

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// Requests a square 1200 by 1200 crop, matching the 1:1 aspect, written to a file rather
		// than returned as data.
		intent.putExtra("outputX", 1200);
		intent.putExtra("outputY", 1200);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scale", false);
		intent.putExtra("return-data", false);
		try {
			// The output file becomes mPhotoFile, which getCropIntentResult returns; an
			// IOException clears it so that method yields null.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(setUpPhotoFile()));
			mActivity.startActivityForResult(intent, ACTION_CROP_INTENT);
			return true;
		} catch (IOException e) {
			mPhotoFile = null;
		}
		return false;
	}

	public String getCropIntentResult() {
		return mPhotoFile == null ? null : mPhotoFile.getAbsolutePath();
	}

	public void close() {
		// Passes the current static factory to the task, which deletes the album's files and
		// directory off the main thread.
		new CloseAlbumAsyncTask().execute(mAlbumStorageDirFactory);
	}

	private boolean performCrop(final Uri picUri, final File cropedOut) {

		boolean result = false;

		try {

			// Unlike startCropIntent, no target is resolved first; if no activity handles the crop
			// action, startActivityForResult throws ActivityNotFoundException and false is
			// returned.
			final Intent cropIntent = new Intent(ACTION_CROP_IMAGE);

			cropIntent.setDataAndType(picUri, "image/*");

			cropIntent.putExtra("crop", "true");
			// aspect ratio
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			// stop device from performing face detection
			cropIntent.putExtra("noFaceDetection", true);

			cropIntent.putExtra("scale",false);

			cropIntent.putExtra("return-data", false);

			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropedOut));

			mActivity.startActivityForResult(cropIntent, ACTION_CROP_PICTURE);

			// Recorded only after the launch succeeds, so a failed crop leaves mcropedOutPath
			// unchanged.
			mcropedOutPath = cropedOut.getAbsolutePath();

			result = true;

		} catch (ActivityNotFoundException anfe) {
			// no crop activity available
		}

		return result;

	}

	private File setUpPhotoFile() throws IOException {

		// The file is stored in mPhotoFile before it is returned; if createImageFile throws,
		// mPhotoFile keeps its old value and the callers clear it.
		mPhotoFile = mAlbumStorageDirFactory.createImageFile();

		return mPhotoFile;
	}


	/* 
	 * Cleans up the album directory off the main thread.
	 */
	private class CloseAlbumAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object...params) {
			// params[0] is the factory passed in by close.
			AlbumStorageDirFactory asd = (AlbumStorageDirFactory)params[0];
			asd.closeAlbumDir();
			return null;
		}    	
	}

}
