/*
 * Shows the card's back pages full screen and runs a zoom transition between a thumbnail on the
 * calling screen and the page's image. The launching intent gives an image cache key, the original
 * orientation and the thumbnail's screen position and size. The sliding tab fragment is added only
 * on first creation. Pages call back through CardBackImagePagerCallBack: setPageView hands over
 * the image and title views, and the first pre-draw then measures them and runs runEnterAnimation.
 * Back presses go to the fragment, which reports its position; at the first page and item the
 * reverse animation runs before finishing.
 */
package com.zalnomex.facecall;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnomex.facecall.bitmap.util.BitmapUtils;
import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.model.PhotoContactManager;

public class CardBackFCCActivity extends FragmentActivity implements
		CardBackImagePagerCallBack {

	// Adjust the duration scale for each animation.
	float sAnimatorScale = 1;
	private static final int ANIM_IN_DURATION = 300;
	private static final int ANIM_OUT_DURATION = 400;
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();
	private ImageView mImageView;
	private TextView mTextView;
	private int mOriginalOrientation;
	/**
	 * These hold the thumbnail's screen position from the extras until the first pre-draw, then
	 * its offset from the image; for example, a thumbnail at left 40 and an image at left 0 give
	 * 40.
	 */
	int mLeftDelta;
	int mTopDelta;
	/**
	 * Thumbnail size divided by image size; for example, 200 over 800 gives 0.25.
	 */
	float mWidthScale;
	float mHeightScale;
	int thumbnailWidth;
	int thumbnailHeight;
	ColorDrawable mBackground;
	/**
	 * When true, the enter animation is skipped because the views are restored in their final
	 * place.
	 */
	boolean isSavedInstanceState;
	private BitmapDrawable mThumbnail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PhotoContactManager manger = ((GlobalContext) getApplication())
				.getManager();
		Bundle bundle = getIntent().getExtras();
		setContentView(R.layout.activity_cardback_fcc_pager);
		// On a cache miss, a solid bitmap in the first colour of thumbnail_colors is used;
		// getColor falls back to 0 if the array is empty.
		Bitmap bitmap = manger.getImageFetcher().getBitmapFromCache(
				bundle.getString("ImageUrl"), 2000, 2000);
		if (bitmap != null) {
			mThumbnail = new BitmapDrawable(getResources(), bitmap);
		} else {
			TypedArray colors = getResources().obtainTypedArray(R.array.thumbnail_colors);
			mThumbnail = new BitmapDrawable(getResources(), BitmapUtils.createBitmapColorDrawable(colors.getColor(0, 0)));
			colors.recycle();
		}
		mBackground = new ColorDrawable(Color.BLACK);
		// Missing extras read as 0.
		mOriginalOrientation = bundle.getInt("orientation");
		mTopDelta = bundle.getInt("top");
		mLeftDelta = bundle.getInt("left");
		thumbnailWidth = bundle.getInt("width");
		thumbnailHeight = bundle.getInt("height");

		// On restore, the fragment manager brings the fragment back itself, so none is added here.
		if (savedInstanceState == null) {
			isSavedInstanceState = false;
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			CardBackFCCSlidingTabFragment cst = CardBackFCCSlidingTabFragment
					.newInstance(bundle);
			transaction.replace(R.id.sliding_tabs_fragment, cst,
					CardBackFCCSlidingTabFragment.TAG);
			transaction.commit();
		} else {
			isSavedInstanceState = true;
		}
	}

	@Override
	public void onBackPressed() {
		// If the fragment is not found, back does nothing.
		CardBackFCCSlidingTabFragment cst = (CardBackFCCSlidingTabFragment) getSupportFragmentManager()
				.findFragmentByTag(CardBackFCCSlidingTabFragment.TAG);
		if (cst != null) {
			cst.onPageBackBackPressed();
		}
	}

	@Override
	public void onPageBackPressed(int currentSlide, int currentItem) {
		// Only the first slide at its first item closes the activity; anywhere else, the fragment
		// steps back. A card without phone numbers has no page and so no image to zoom back: it
		// just closes.
		if (currentSlide == 0 && currentItem == 0) {
			// mImageView stays null until a page calls setPageView.
			if (mImageView == null) {
				finish();
			} else {
				createRunExitAnimation();
			}
		} else {
			CardBackFCCSlidingTabFragment cst = (CardBackFCCSlidingTabFragment) getSupportFragmentManager()
					.findFragmentByTag(CardBackFCCSlidingTabFragment.TAG);
			if (cst != null) {
				cst.onBackItemPressed(currentSlide);
			}
		}
	}

	@Override
	public void setPageView(View topLevel, ImageView imageView, TextView textView) {
		mImageView = imageView;
		mTextView = textView;
		// The background starts opaque; runEnterAnimation fades it in from 0, and after a restore
		// it stays opaque black.
		topLevel.setBackground(mBackground);
		if (!isSavedInstanceState) {
			// At pre-draw, layout is done, so screen position and size are known. The listener
			// removes itself so it runs once, and the transform is set before the first frame
			// draws.
			final ViewTreeObserver observer = mImageView.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					mImageView.getViewTreeObserver().removeOnPreDrawListener(
							this);
					int[] screenLocation = new int[2];
					mImageView.getLocationOnScreen(screenLocation);
					mLeftDelta -= screenLocation[0];
					mTopDelta -= screenLocation[1];
					// For example, a 200 px thumbnail and an 800 px image give a starting scale of
					// 0.25.
					mWidthScale = (float) thumbnailWidth / mImageView.getWidth();
					mHeightScale = (float) thumbnailHeight
							/ mImageView.getHeight();
					runEnterAnimation();

					return true;
				}

			});
		}
	}

	@Override
	public BitmapDrawable getBitmapDrawable() {
		return mThumbnail;
	}

	@Override
	public void onObtainingNewImage(int resultCode, Intent data) {
	}

	@Override
	public void closeIntent() {
		// Reports that a call was started.
		setResult(PictureZoomActivity.RESULT_CLOSE_APP);
		finish();
	}

	@Override
	public void beforeCloseIntent() {
		// Properly close threads while starting a contact
		PhotoContactManager manger = ((GlobalContext) getApplication())
				.getManager();
		// The cache is cleared, then closed, and then the fetching thread is stopped.
		manger.getImageFetcher().clearMyCache();
		manger.getImageFetcher().closeCache();
		manger.closeFeatchingThread();
	}

	@Override
	public void resetLoaderOnFinish() {
		// This only sets the result; the activity stays open.
		setResult(PictureZoomActivity.RESULT_RESET_LOADER);
	}

	public void runEnterAnimation() {
		// With a scale of 1 this is 300 ms, and the bars and title use half, 150 ms.
		final long duration = (long) (ANIM_IN_DURATION * sAnimatorScale);

		// With the pivot at the top-left corner, the scale and translation place the image exactly
		// over the thumbnail, and animating them to 1 and 0 grows it into place.
		mImageView.setPivotX(0);
		mImageView.setPivotY(0);
		mImageView.setScaleX(mWidthScale);
		mImageView.setScaleY(mHeightScale);
		mImageView.setTranslationX(mLeftDelta);
		mImageView.setTranslationY(mTopDelta);
		final View slidingTabsLayout = findViewById(R.id.sliding_tabs);
		final View callLogsLayout = findViewById(R.id.call_logs_bar);
		final View phoneBarLayout = findViewById(R.id.phone_bar);
		final View tvCardIndicator = findViewById(R.id.cards_indicator);
		// The bars and title stay hidden until the image has landed; the end action slides the top
		// ones down and the bottom ones up.
		slidingTabsLayout.setAlpha(0f);
		tvCardIndicator.setAlpha(0f);
		callLogsLayout.setAlpha(0f);
		phoneBarLayout.setAlpha(0f);
		mTextView.setAlpha(0f);
		mImageView
				.animate()
				.setDuration(duration)
				.scaleX(1)
				.scaleY(1)
				.translationX(0)
				.translationY(0)
				.setInterpolator(sDecelerator)
				.withEndAction(
						new Runnable() {
							public void run() {
								// Animate title into view
								mTextView.setTranslationY(-mTextView
										.getHeight());
								mTextView.animate().setDuration(duration / 2)
										.translationY(0).alpha(1f)
										.setInterpolator(sDecelerator);
								slidingTabsLayout
										.setTranslationY(-slidingTabsLayout
												.getHeight());
								slidingTabsLayout.animate()
										.setDuration(duration / 2)
										.translationY(0).alpha(1f)
										.setInterpolator(sDecelerator);
								phoneBarLayout
										.setTranslationY(phoneBarLayout
												.getHeight());
								phoneBarLayout.animate()
										.setDuration(duration / 2)
										.translationY(0).alpha(1f)
										.setInterpolator(sDecelerator);
								callLogsLayout
										.setTranslationY(callLogsLayout
												.getHeight());
								callLogsLayout.animate()
										.setDuration(duration / 2)
										.translationY(0).alpha(1f)
										.setInterpolator(sDecelerator);
								tvCardIndicator.setTranslationY(-tvCardIndicator
										.getHeight());
								tvCardIndicator.animate()
										.setDuration(duration / 2)
										.translationY(0).alpha(1f)
										.setInterpolator(sDecelerator);
							}
						});

		// Fade in background
		ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0,
				255);
		bgAnim.setDuration(duration);
		bgAnim.start();
	}

	public void createRunExitAnimation() {
		runExitAnimation(new Runnable() {
			@Override
			public void run() {
				finish();
				// Passing 0, 0 turns off the window transition, since the zoom has already played.
				overridePendingTransition(0, 0);
			}
		});
	}

	public void runExitAnimation(final Runnable endAction) {
		// With a scale of 1 this is 400 ms; the bars and title leave in 200 ms, then the image
		// shrinks over 400 ms.
		final long duration = (long) (ANIM_OUT_DURATION * sAnimatorScale);

		// Set the pivot point for SCALE_X and SCALE_Y transformations
		// to the top-left corner of the zoomed-in view (the default
		// is the center of the view).
		mImageView.setPivotX(0);
		mImageView.setPivotY(0);

		// If the orientation changed since the activity started, scale
		// around the center of the image and fade it out instead of
		// moving it back to the thumbnail position.
		boolean fadeOut = false;
		// The stored offsets were measured in the old orientation, so the image shrinks in place
		// around its centre and fades out instead of returning to the thumbnail.
		if (getResources().getConfiguration().orientation != mOriginalOrientation) {
			mImageView.setPivotX(mImageView.getWidth() / 2);
			mImageView.setPivotY(mImageView.getHeight() / 2);
			mLeftDelta = 0;
			mTopDelta = 0;
			fadeOut = true;
		}

		final View slidingTabsLayout = findViewById(R.id.sliding_tabs);
		final View phoneBarLayout = findViewById(R.id.phone_bar);
		final View callLogsLayout = findViewById(R.id.call_logs_bar);
		final View tvCardIndicator = findViewById(R.id.cards_indicator);
		slidingTabsLayout.animate().translationY(-slidingTabsLayout.getHeight()).alpha(0)
				.setDuration(duration / 2).setInterpolator(sAccelerator);
		phoneBarLayout.animate().translationY(phoneBarLayout.getHeight()).alpha(0)
				.setDuration(duration / 2).setInterpolator(sAccelerator);
		callLogsLayout.animate().translationY(callLogsLayout.getHeight()).alpha(0)
				.setDuration(duration / 2).setInterpolator(sAccelerator);
		tvCardIndicator.animate().translationY(-tvCardIndicator.getHeight()).alpha(0)
				.setDuration(duration / 2).setInterpolator(sAccelerator);

		// This copy lets the anonymous Runnable below read the flag.
		final boolean fadeOutImage = fadeOut;
		mTextView
				.animate()
				.translationY(-mTextView.getHeight())
				.alpha(0)
				.setDuration(duration / 2)
				.setInterpolator(sAccelerator)
				.withEndAction(
						new Runnable() {
							public void run() {
								// The image starts only after the title has left; its end action
								// runs endAction, which finishes the activity.
								mImageView
										.animate()
										.setDuration(duration)
										.scaleX(mWidthScale)
										.scaleY(mHeightScale)
										.translationX(mLeftDelta)
										.translationY(mTopDelta)
										.withEndAction(endAction);
								if (fadeOutImage) {
									// This is added to the same animator, so it fades during the
									// shrink.
									mImageView.animate().alpha(0);
								}
								// Fade out background
								ObjectAnimator bgAnim = ObjectAnimator
										.ofInt(mBackground, "alpha", 0);
								bgAnim.setDuration(duration);
								bgAnim.start();
							}
						});
	}

}
