/*
 * Shows an image-cache clearing screen with a timed progress bar, then finishes the activity with
 * a result code. The activity only embeds the fragment. The fragment builds an ImageFetcher with a
 * cache in onCreate. In onActivityCreated it starts a worker thread. That thread posts the cache
 * clear to the UI thread, raises the progress value by 20 every half second until it reaches 100,
 * posts each value to the bar, and finally posts closeActivity. The progress is a fixed timer and
 * does not track how long the clear takes.
 */
package com.zalnomex.facecall.preferences;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageCache;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;

public class ClearCacheActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the DialogFragment is added into a container rather than shown with show(), it
		// appears as ordinary content filling the activity, not as a floating dialog.
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, new ClearCacheFragment()).commit();
	}
		
	public static class ClearCacheFragment extends DialogFragment {
		
		private ProgressBar mProgress;
		/**
		 * The worker thread writes this and posted UI runnables read it. Each runnable reads the
		 * value current when it runs, not when it was posted.
		 */
		private int mProgressStatus = 0;
		/**
		 * Created while the fragment is built on the main thread, so every runnable posted here
		 * runs on the UI thread.
		 */
		private Handler mHandler = new Handler();
		private ImageFetcher mImageFetcher = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity().getApplicationContext(),
					"com.i2con.image.cache.dir");
			cacheParams.setMemCacheSizePercent(0.40f);
			mImageFetcher = new ImageFetcher(getActivity().getApplicationContext(), null, "com.i2con.http.dir");
			mImageFetcher.addImageCache(getFragmentManager(), cacheParams);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.clear_cache_dialog, container, false);
			mProgress = (ProgressBar) view.findViewById(R.id.progressbar1);
			return view;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			new Thread(new Runnable() {
		            public void run() {
		            	// The clear is posted before the loop starts, so it runs on the UI thread
		            	// while the worker only sleeps.
		            	mHandler.post(new Runnable(){
		    				public void run() {
		    					mImageFetcher.clearCache();
		    				}
		    			});
		               	// The value goes 0, 20, 40, 60, 80, 100, which takes five passes and about
		               	// 2.5 seconds before the close is posted.
		               	while (mProgressStatus < 100) {
		                	mProgressStatus = doWork();
		                	mHandler.post(new Runnable() {
		                			public void run() {
		                				mProgress.setProgress(mProgressStatus);
		                			}
		                	});
		                }
		                
		                // Progress complete: close the screen on the UI thread
		                mHandler.post(new Runnable() {
		                        public void run() {
		                        	   closeActivity();
		                        }
		                });
		            }

					// Advances the progress bar in steps of 20 every half second
					private int doWork() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						// The compound assignment updates the field itself and returns the new
						// value, which the caller then assigns again.
						return mProgressStatus += 20;
					}
		    }).start();
		}
		
		public void closeActivity() {
			// After a back press or a rotation this fragment is detached and closes nothing.
			if (getActivity() == null) return;
			// The caller of this activity receives 889 as the result code.
			getActivity().setResult(889);
			getActivity().finish();
		}
		
	}
}
