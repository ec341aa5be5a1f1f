/*
 * Full-screen pager opened from a contact thumbnail; it zooms the image up from the thumbnail's
 * screen rectangle on entry and back down to it on exit. onCreate reads the launch extras (contact
 * type, thumbnail position, size and orientation, contact data). It then chooses either a single
 * call-logs page for the HTTP_PLACEHOLDER type or one image page per phone number. Each page
 * fragment reports its views through setPageView, which on a fresh start measures the image view
 * and runs runEnterAnimation. Back on the first page and onObtainingNewImage reverse this through
 * runExitAnimation before finishing. The exit reuses the deltas and scales left by that
 * measurement.
 */
package com.zalnomex.facecall;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnomex.facecall.bitmap.util.BitmapUtils;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.model.PhotoContactManager;

import java.util.List;

public class CardBackImagePagerActivity extends FragmentActivity implements CardBackImagePagerCallBack 
{

    /**
     * Base durations in milliseconds before sAnimatorScale is applied; the bars use half of each,
     * e.g. 150 ms in and 140 ms out.
     */
    private static final int ANIM_IN_DURATION = 300;
    private static final int ANIM_OUT_DURATION = 280;
    
    private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
    private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    
    private ImageView mImageView;
    private TextView mTextView;
    
    /**
     * Thumbnail size in pixels from the launch extras, divided by the image view's size to get the
     * start and end scales.
     */
    int thumbnailWidth;
    int thumbnailHeight;
    
    /**
     * Launch-time values kept unchanged so they can be returned with a result even after
     * mLeftDelta and mTopDelta have been turned into offsets.
     */
    private int mOriginalOrientation;
    private int mOriginalLeftDelta;
    private int mOriginalTopDelta;
    
    /**
     * True when the activity is recreated from saved state; setPageView then skips the enter
     * animation.
     */
    boolean isSavedInstanceState;
    
    /**
     * These start as the thumbnail's screen position and become its offset from the image view
     * once setPageView measures the view.
     */
    int mLeftDelta;
    int mTopDelta;
    float mWidthScale;
    float mHeightScale;
    
    /**
     * Multiplier for both animation durations; 1 keeps them at their base lengths.
     */
    float sAnimatorScale = 1;
    
    ColorDrawable mBackground;
    
    private int contactType;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        
    	super.onCreate(savedInstanceState);
        
        // The application object must be a GlobalContext; its manager supplies the image cache
        // read below.
        PhotoContactManager manger = ((GlobalContext)this.getApplication()).getManager();
        
        Bundle bundle = this.getIntent().getExtras();
        
        this.contactType = bundle.getInt("contactType");
        
        Bitmap cachedThumbnail; 
        
        // Contact type 6 shows the call logs page instead of the image pages
        if(this.contactType == ImageInfo.HTTP_PLACEHOLDER)
        {
        	
            this.setContentView(R.layout.activity_cardback_image_pager);
            
            mPagerAdapter = new ScreenPageAdapter(this.getSupportFragmentManager(),bundle);
        	
            // This type draws its thumbnail from a bundled background image instead of the image
            // cache.
            cachedThumbnail = BitmapFactory.decodeResource(getResources(),R.drawable.note_background);
        	
        }
        else
        {
        	
        	this.setContentView(R.layout.activity_cardback_image_pager);
        	
            mPagerAdapter = new ScreenSlidePagerAdapter(this.getSupportFragmentManager(),bundle);
            
            // Looks the photo up by its "ImageUrl" extra; a null result sends control to the
            // colour fallback below.
            cachedThumbnail = manger.getImageFetcher().getBitmapFromCache(bundle.getString("ImageUrl"),2000,2000);
            
        }
        
        
        
        mPager = (ViewPager) findViewById(R.id.viewpager);
        
        mPager.setAdapter(mPagerAdapter);
        
        
        if(cachedThumbnail != null)
        {
        	
        	this.mThumbnail = new BitmapDrawable(this.getResources(),cachedThumbnail);
        	        	
        }
        else
        {
        	
        	// Without a cached bitmap, the thumbnail is a bitmap filled with the first
        	// thumbnail_colors entry (0 if there is none), and the TypedArray is recycled once it
        	// has been read.
        	final TypedArray colors = this.getResources().obtainTypedArray(R.array.thumbnail_colors);
        	
        	this.mThumbnail = new BitmapDrawable(this.getResources(),BitmapUtils.createBitmapColorDrawable(colors.getColor(0,0)));
        	colors.recycle();
        	
        }
        
        this.mBackground = new ColorDrawable(Color.BLACK);
        
        this.mOriginalOrientation = bundle.getInt("orientation");
        this.mOriginalLeftDelta   = bundle.getInt("left");
        this.mOriginalTopDelta    = bundle.getInt("top");
        this.mLeftDelta = this.mOriginalLeftDelta;
        this.mTopDelta  = this.mOriginalTopDelta;
        this.thumbnailWidth  = bundle.getInt("width");
        this.thumbnailHeight = bundle.getInt("height");
        
        if (savedInstanceState == null) 
        {
        	this.isSavedInstanceState = false;
        } 
        else 
        {
            this.isSavedInstanceState = true;
        }
           
        
    }

    @Override
    public void onBackPressed() 
    {
    	
    	// Only the first page animates out and finishes; on later pages back moves one page left,
    	// so from page 2 it takes two presses to reach page 0.
    	if(this.mPager.getCurrentItem() == 0)
    	{
        	
    		
    		this.runExitAnimation(new Runnable() 
    		{
    	        	
    			public void run() 
    			{
    	            	
    				CardBackImagePagerActivity.this.finish();
    				
    				// Passing 0, 0 turns off the window transition, leaving the zoom-out as the
    				// only visible exit.
    				CardBackImagePagerActivity.this.overridePendingTransition(0, 0);
    				 
    	        }
    	    
    		});//end runExitAnimation
    		
    	}
    	else
    	{
			this.mPager.setCurrentItem(this.mPager.getCurrentItem() - 1);
    	}
    	
    }

    
    /**
     * Drawable that page fragments read through getBitmapDrawable; set once in onCreate.
     */
    private BitmapDrawable mThumbnail = null;
    
    /**
     * Called by a page fragment with its views; the most recent caller's image and text views
     * become the ones both animations move.
     */
    @Override
	public void setPageView(View topLevel,ImageView imageView,TextView textView) 
    {
		
    	
    	this.mImageView = imageView;
		
    	this.mTextView  = textView;
    	
		topLevel.setBackground(this.mBackground);
		
		// The zoom-in runs only for the first page and only on a fresh start, so a recreated
		// activity shows the page directly.
		if(this.mPager.getCurrentItem() == 0 && isSavedInstanceState == false)
		{
			
			final ViewTreeObserver observer = this.mImageView.getViewTreeObserver();
			
		    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		    {
		    	
			        @Override
			        public boolean onPreDraw() 
			        {
			        
			        	// Removing the listener first makes the measurement and the enter
			        	// animation happen once, at the first pre-draw, when the image view has
			        	// its laid-out size.
			        	CardBackImagePagerActivity.this.mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
			            
			             int[] screenLocation = new int[2];
			                    
			             CardBackImagePagerActivity.this.mImageView.getLocationOnScreen(screenLocation);
			             
			             // Turns the thumbnail's screen position into an offset from the image
			             // view: with the thumbnail at (100, 400) and the view at (0, 200), the
			             // deltas become 100 and 200. A 200 px wide thumbnail over a 1000 px wide
			             // view gives a width scale of 0.2.
			             CardBackImagePagerActivity.this.mLeftDelta = CardBackImagePagerActivity.this.mLeftDelta - screenLocation[0];
			             
			             CardBackImagePagerActivity.this.mTopDelta = CardBackImagePagerActivity.this.mTopDelta - screenLocation[1];
			             
			             CardBackImagePagerActivity.this.mWidthScale = (float) CardBackImagePagerActivity.this.thumbnailWidth / CardBackImagePagerActivity.this.mImageView.getWidth();
			             
			             CardBackImagePagerActivity.this.mHeightScale = (float) CardBackImagePagerActivity.this.thumbnailHeight / CardBackImagePagerActivity.this.mImageView.getHeight();
			             
			             CardBackImagePagerActivity.this.runEnterAnimation();
			             
			       return true;
			    
		        }
		    
		    });
    	
		}
		    	
	}
    
    @Override
    public BitmapDrawable getBitmapDrawable()
    {
    	
    	return this.mThumbnail;
    
    }

	@Override
	public void onObtainingNewImage(final int resultCode,final Intent data) 
	{
		
		
        // Sends the launch-time geometry back with the result, so it describes the same thumbnail
        // rectangle the activity opened from.
        data
        .putExtra("orientation", this.mOriginalOrientation)
		.putExtra("left", this.mOriginalLeftDelta)
		.putExtra("top", this.mOriginalTopDelta)
		.putExtra("width", this.thumbnailWidth)
		.putExtra("height", this.thumbnailHeight);

		
		// The exit animation shrinks the image back to the geometry measured for the first page's
		// zoom-in, so the pager returns there first.
		if(this.mPager.getCurrentItem() != 0)
		{
		
			this.mPager.setCurrentItem(0);
		
		}
		
		
		this.runExitAnimation(new Runnable() 
		{
	        	
			public void run() 
			{
	            
				// Result and finish wait for the exit animation's end action, so they take effect
				// only after the zoom-out completes.
				CardBackImagePagerActivity.this.setResult(resultCode, data);
				
				CardBackImagePagerActivity.this.finish();
				
				CardBackImagePagerActivity.this.overridePendingTransition(0, 0);

				
	        }
	    
		});//end runExitAnimation
			
	}//end onObtainingNewImage
    
    
	@Override
    public void closeIntent() 
	{
    	
    	// Unlike the other exits, this one finishes at once, with no exit animation.
    	this.setResult(PictureZoomActivity.RESULT_CLOSE_APP);
    	
    	this.finish();
    	
	}


	@Override
	public void beforeCloseIntent() 
	{
		
		
		PhotoContactManager manger = ((GlobalContext)this.getApplication()).getManager();
        
		// Clears the fetcher's cache, closes it, then stops the fetching thread, in that order.
		manger.getImageFetcher().clearMyCache();
        manger.getImageFetcher().closeCache();
    	manger.closeFeatchingThread();
		
		
	}
	
	
	@Override
	public void resetLoaderOnFinish()
	{
		
		
		// Only sets the result code; the activity keeps running until another path finishes it.
		this.setResult(PictureZoomActivity.RESULT_RESET_LOADER);
		
		
	}
	
	 /**
	  * Single-page adapter for the HTTP_PLACEHOLDER type, showing the call logs for the
	  * "callLogsPhoneNumber" extra.
	  */
	 private class ScreenPageAdapter extends FragmentStatePagerAdapter 
     {
	
		 String phoneNumber;
	    	
		 
		 String ImageUrl;
		 
		 public ScreenPageAdapter(FragmentManager fm,Bundle bundle) 
		 {
	            
			 super(fm);
		 
			 this.phoneNumber = bundle.getString("callLogsPhoneNumber");
			 this.ImageUrl = bundle.getString("ImageUrl");
	            
		 }

	        @Override
	        public Fragment getItem(int position) 
	        {
	           
	        	return CardBackCallLogsFragment.newInstance(this.phoneNumber);
	        
	        }

	        @Override
	        public int getCount() 
	        {
	            
	        	return 1;
	        
	        }
	    }
	 
	/**
	 * phones must not be null because getCount reads its size, and phoneLabels needs at least as
	 * many entries as phones, since getItem indexes both with the same position.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter 
	{
	
		int contactType;
    	
    	long contactID;
	    
		String contactName;
    	
    	String ImageUrl;
    	
    	List<String> phones;
    	
    	List<String> phoneLabels;
    	
		public ScreenSlidePagerAdapter(FragmentManager fm,Bundle bundle) 
		{
            
			super(fm);
		
			this.contactType = bundle.getInt("contactType");
			
			this.contactID = bundle.getLong("contactID");
             
			this.contactName = bundle.getString("contactName");
            
			this.ImageUrl = bundle.getString("ImageUrl");
            
			this.phones = bundle.getStringArrayList("phones");
           
			this.phoneLabels = bundle.getStringArrayList("phoneLabels");
            
		}

        @Override
        public Fragment getItem(int position) 
        {
           
        	// Each page gets its position and the page total, along with the shared contact data
        	// and the number and label at that position.
        	return CardBackImagePagerFragment.newInstance(position, this.getCount(),this.contactType,this.contactID,this.contactName,this.phones.get(position),this.phoneLabels.get(position),this.ImageUrl);
        
        }

        @Override
        public int getCount() 
        {
            
        	return this.phones.size();
        
        }
    }

  
    /**
     * Shrinks pages as they slide: the scale falls from 1 at the centre to MIN_SCALE at position
     * ±0.15 and stays there out to ±1. Pages beyond ±1 are left untouched.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer 
    {
       
    	private static final float MIN_SCALE = 0.85f;
        
    	private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) 
        {
        	
        	int pageWidth = view.getWidth();
        	
            int pageHeight = view.getHeight();

            if (position < -1) 
            {
            	
                // [-Infinity,-1)
                // This page is way off-screen to the left.

            } 
            else if (position <= 1) 
            {
            	
                // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                
                // At position 0.5 on a 1000 by 1600 page, the scale is 0.85, the vertical margin
                // 120 and the horizontal margin 75, so the page shifts by -75 + 60 = -15 px.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                // Pages on the left are pushed right and pages on the right pushed left, drawing
                // both toward the centre as they shrink.
                if (position < 0)
                {
                    view.setTranslationX(horzMargin - vertMargin / 2);
               
                } 
                else 
                {
                
                	view.setTranslationX(-horzMargin + vertMargin / 2);
                
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } 
            else
            {// (1,+Infinity]
               
            	// This page is way off-screen to the right.
            }
        }
    }


	@Override
	public void onPageBackPressed(int currentSlide,int currentItem) 
	{
		
		
		
		
	}


	
	public void runEnterAnimation() 
	{
	   
		// 300 ms at the default multiplier of 1.
		final long duration = (long) (ANIM_IN_DURATION * this.sAnimatorScale);

	    // Set starting values for properties we're going to animate. These
	    // values scale and position the full size version down to the thumbnail
	    // size/location, from which we'll animate it back up
	    this.mImageView.setPivotX(0);
	    
	    this.mImageView.setPivotY(0);
	    
	    this.mImageView.setScaleX(this.mWidthScale);
	    
	    this.mImageView.setScaleY(this.mHeightScale);
	    
	    this.mImageView.setTranslationX(this.mLeftDelta);
	    
	    this.mImageView.setTranslationY(this.mTopDelta);
	    
	    final View callLogsLayout      = findViewById(R.id.call_logs_bar);
	    
	    final View phoneBarLayout      = findViewById(R.id.phone_bar);
	    
	    final View callLogsABLayout    = findViewById(R.id.call_logs_action_bar);
    
	    final View imagePageToolbar    = findViewById(R.id.image_page_upper_toolbar);
	    
	    // Only the upper bar belonging to this contact type is hidden and later animated; the
	    // other is left as laid out.
	    if(this.contactType == ImageInfo.HTTP_PLACEHOLDER)
	    {
	    	callLogsABLayout.setAlpha(0f);
	    }
	    else
	    {
	    	imagePageToolbar.setAlpha(0f);
	    }
	    
	    // Hiding every bar before the zoom means they appear only after the image reaches full
	    // size.
	    callLogsLayout.setAlpha(0f);
	    phoneBarLayout.setAlpha(0f);
	    
	    this.mTextView.setAlpha(0f);
	    
	    // Animate scale and translation to go from thumbnail to full size
	    this.mImageView.animate().setDuration(duration).scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(sDecelerator)
	        .withEndAction(new Runnable()
	        {
	    	
	    		public void run() 
	    		{
	    		        
	    			// Each bar starts one full height beyond its edge, the text view and upper bar
	    			// above and the phone and call-log bars below. Each then slides in while
	    			// fading in over half the duration.
	    			CardBackImagePagerActivity.this.mTextView.setTranslationY(-CardBackImagePagerActivity.this.mTextView.getHeight());
	    		        
	    			CardBackImagePagerActivity.this.mTextView.animate().setDuration(duration / 2).translationY(0).alpha(1).setInterpolator(sDecelerator);
	    		
	    			phoneBarLayout.setTranslationY(phoneBarLayout.getHeight());
				        
	    			phoneBarLayout.animate().setDuration(duration / 2).translationY(0).alpha(1).setInterpolator(sDecelerator);
			        
	    			callLogsLayout.setTranslationY(callLogsLayout.getHeight());
				        
	    			callLogsLayout.animate().setDuration(duration / 2).translationY(0).alpha(1).setInterpolator(sDecelerator);
				    
			        if(CardBackImagePagerActivity.this.contactType == ImageInfo.HTTP_PLACEHOLDER)
			        {
			        	
			        	
				        callLogsABLayout.setTranslationY(-callLogsABLayout.getHeight());
						        
				        callLogsABLayout.animate().setDuration(duration / 2).translationY(0).alpha(1).setInterpolator(sDecelerator);
			        	
			        }
			        else
			        {
			        	
			        	imagePageToolbar.setTranslationY(-imagePageToolbar.getHeight());
				        
				        imagePageToolbar.animate().setDuration(duration / 2).translationY(0).alpha(1).setInterpolator(sDecelerator);
			        	
			        }
			        
	    		}

		});
	
	    // Fade in the black background
	    ObjectAnimator bgAnim = ObjectAnimator.ofInt(this.mBackground, "alpha", 0, 255);
	   
	    bgAnim.setDuration(duration);
	   
	    bgAnim.start();
	    
	}
	
	public void runExitAnimation(final Runnable endAction) 
	{
		
	    // 280 ms at the default multiplier.
	    final long duration = (long) (ANIM_OUT_DURATION * this.sAnimatorScale);
	    
	    // Pivot at the top-left corner so the image shrinks back towards
	    // the thumbnail position
	    mImageView.setPivotX(0);
	    
	    mImageView.setPivotY(0);
	    
	    boolean fadeOut = false;
	    
	    if(this.getResources().getConfiguration().orientation != this.mOriginalOrientation)
	    {
	    	// If the original and current orientation are different then we don't really want to
	        // to animate out from the original position. Instead, we'll just fade out the image
	        // view.
	
	    	mImageView.setPivotX(mImageView.getWidth() / 2);
	        
	    	mImageView.setPivotY(mImageView.getHeight() / 2);
	        
	        // Zero deltas keep the image in place, so it only scales about its centre while
	        // fading.
	        mLeftDelta = 0;
	        
	        mTopDelta = 0;
	        
	        fadeOut = true;
	    
	    }
	    
	    final View phoneBarLayout    = findViewById(R.id.phone_bar);
	    
	    final View callLogsLayout    = findViewById(R.id.call_logs_bar);
	    
	    final View callLogsABLayout  = findViewById(R.id.call_logs_action_bar);

	    final View imagePageToolbar  = findViewById(R.id.image_page_upper_toolbar);
	    
	    // The bars leave over half the duration, each sliding toward the edge it entered from
	    // while fading out.
	    phoneBarLayout.animate().translationY(phoneBarLayout.getHeight()).alpha(0).setDuration(duration / 2).setInterpolator(sAccelerator);
	    
	    callLogsLayout.animate().translationY(callLogsLayout.getHeight()).alpha(0).setDuration(duration / 2).setInterpolator(sAccelerator);
	    
	    if(this.contactType == ImageInfo.HTTP_PLACEHOLDER)
        {
		    
		    callLogsABLayout.animate().translationY(-callLogsABLayout.getHeight()).alpha(0).setDuration(duration / 2).setInterpolator(sAccelerator);
            
        }
        else
        {
        	
        	imagePageToolbar.animate().translationY(-imagePageToolbar.getHeight()).alpha(0).setDuration(duration / 2).setInterpolator(sAccelerator);
            
        }
	    
	    // A final copy is needed because the anonymous Runnable cannot capture fadeOut, which is
	    // reassigned above.
	    final boolean shouldFade = fadeOut;
	    
	    // The image zoom-out waits for the text view's slide-out to finish, giving a two-stage
	    // exit: bars first, then the image shrinks while the background fades.
	    this.mTextView.animate().translationY(-this.mTextView.getHeight()).alpha(0).setDuration(duration / 2).setInterpolator(sAccelerator)
        .withEndAction(new Runnable() 
        {
    	        public void run() 
    	        {
    	        	    	        
    	        	// endAction runs when this image animation ends, so finishing the activity
    	        	// waits for the zoom-out; the scales and deltas read here come from
    	        	// setPageView's measurement, or are zero deltas after an orientation change.
    	        	CardBackImagePagerActivity.this.mImageView.animate().setDuration(duration)
    		                .scaleX(mWidthScale).scaleY(mHeightScale)
    		                .translationX(mLeftDelta).translationY(mTopDelta)
    		                .withEndAction(endAction);

        	    	        
	    	        if (shouldFade) 
	    	        {
	    	            
	    	        	// Adds a fade to the same view's animator, so it runs together with the
	    	        	// shrink.
	    	        	CardBackImagePagerActivity.this.mImageView.animate().alpha(0);
	    	        
	    	        }
	    	        // Fade out background
	    	        ObjectAnimator bgAnim = ObjectAnimator.ofInt(CardBackImagePagerActivity.this.mBackground, "alpha", 0);
	    	       
	    	        bgAnim.setDuration(duration);
	    	        
	    	        bgAnim.start();
    	
    	        }
        	
        });

	}


}
