/*
 * The callbacks an image pager needs from its host: back presses report the current page index and
 * page count, new photos arrive as a request code plus an Intent, and setPageView passes in the
 * views for one page.
 */
package com.zalnomex.facecall.controller;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface CardBackImagePagerCallBack {
	void onPageBackPressed(int currentItem, int pagesCount);
	void beforeCloseIntent();
	void closeIntent();
	void resetLoaderOnFinish();
	BitmapDrawable getBitmapDrawable();
	/*
     * manage newly obtained photos
     */
	void onObtainingNewImage(int requestCode, Intent data);
	/*
     * set pager's current view
     */
	void setPageView(View view, ImageView mImageView, TextView text);
}
