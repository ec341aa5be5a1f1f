/*
 * Shows the back of a contact card as a pager of icon tabs: an info page, a map page, and a web
 * page that appears only when the arguments carry a "web_page" string. onCreate builds the tab
 * list and the adapter from the fragment arguments. onViewCreated then wires the ViewPager and
 * SlidingTabLayout to them, and the adapter turns each tab position into a page fragment. The tab
 * list is shared by the page count, the tab icons and the colorizer, so its order decides which
 * fragment each position gets. Back presses either step back one page or are handed to the first
 * page's fragment.
 */
package com.zalnomex.facecall;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnomex.facecall.customViews.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardBackFCCSlidingTabFragment extends Fragment
{
	
	/**
	 * A {@link SlidingTabLayout} showing one icon tab per page.
	 */
	private SlidingTabLayout mSlidingTabLayout;
	
	/**
	 * Created in onCreate with the child fragment manager, so the page fragments are nested inside
	 * this fragment rather than held by the activity.
	 */
	private FCCSlidingTabAdapter mTabAdapter;

	/**
	 * One entry per page, in page order; index 0 must stay the info page and index 2 the web page,
	 * because createFragment picks the fragment type by position alone.
	 */
	private List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();

	private ViewPager mViewPager;
	
    public static final String TAG = "CardBackFCCSlidingTabFragment";
	
	/**
	 * args must not be null: onCreate reads "web_page" from it directly, and the same bundle is
	 * handed to every page fragment.
	 */
	public static CardBackFCCSlidingTabFragment newInstance(Bundle args) 
	{
		
		CardBackFCCSlidingTabFragment f = new CardBackFCCSlidingTabFragment();
		
		f.setArguments( args );
	
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.mTabAdapter = new FCCSlidingTabAdapter(this.getChildFragmentManager(),this.getArguments());
        
        this.mTabs.add(new SamplePagerItem(
        		Color.GRAY,
				Color.GRAY,
				R.drawable.ic_contact_list));
        
        this.mTabs.add(new SamplePagerItem(
        		Color.GRAY,
				Color.GRAY,
				R.drawable.ic_location));
        
        // A missing key yields the null default, which leaves two tabs and a page count of 2.
        String web_page = this.getArguments().getString("web_page",null);
    	
        // The web tab is only shown when a web page is supplied
        if(web_page != null)
        {
        	
        	
        	this.mTabs.add(new SamplePagerItem(
        			Color.GRAY,
    				Color.GRAY,
    				R.drawable.web_site));
        
        }
        
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	
    	return inflater.inflate(R.layout.fragment_card_back_fcc, container, false);
    	
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
    	
    	
        this.mViewPager = (ViewPager) view.findViewById(R.id.sliding_tab_viewpager);
        // ViewPager raises any limit below 1 to 1, so the neighbouring page is still created and
        // kept.
        this.mViewPager.setOffscreenPageLimit(0);
        this.mViewPager.setAdapter(this. mTabAdapter);
        
        
        

        // Set a TabColorizer to customize the indicator and divider colors.
        // Here we just retrieve the tab at the position, and return it's
        // set color
        this.mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        
       
     
        // Icons are assigned by index from mTabs, one per entry; the tabs carry no text because
        // getPageTitle returns empty strings.
        for(int x = 0; x < this.mTabs.size() ;x++)
        {
        	
        	mSlidingTabLayout.setCustomTabIcon(x,this.mTabs.get(x).getIconResId());
        	
        }
              
        this.mSlidingTabLayout.setViewPager(this.mViewPager);
        
        this.mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() 
        {
            @Override
            public int getIndicatorColor(int position)
            {
               
            	return CardBackFCCSlidingTabFragment.this.mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) 
            {

                return CardBackFCCSlidingTabFragment.this.mTabs.get(position).getDividerColor();
            }

        });
    	
        
    }
    
    /**
     * Position 0 forwards the press to the info page fragment; any other position moves the pager
     * one page left, e.g. from the web page (2) to the map page (1). onViewCreated must have run
     * first, since mViewPager is set there.
     */
    public void onBackItemPressed(int currentSlide)
    {
    	
    	if(currentSlide == 0)
        {
        	
        	
			// Null until the pager has instantiated page 0 in this adapter instance, in which
			// case back does nothing.
			if(this.mTabAdapter.getCurrentFragment(0) != null)
			{
        	
				// The cast holds because createFragment builds a CardBackFCCInfoPagerFragment for
				// position 0.
				CardBackFCCInfoPagerFragment cfp = (CardBackFCCInfoPagerFragment)this.mTabAdapter.getCurrentFragment(0);
        	
				if(cfp != null)
				{
					cfp.onBackItemPressed();
				}
			}
		
        }
        else
        {
        	this.mViewPager.setCurrentItem(this.mViewPager.getCurrentItem() - 1);
        }
    	
    }
    
    public void onPageBackBackPressed()
    {
    	
    	// Reads the pager's own current page, so callers need not track it.
    	this.onBackItemPressed(this.mViewPager.getCurrentItem());
    	
    }
    
	
	/**
	 * Records each fragment that getItem creates, or that the manager restores without calling
	 * getItem, so the parent can reach it.
	 */
	public class FCCSlidingTabAdapter extends FragmentPagerAdapter
	{

		private Bundle mBundle;
		
		/**
		 * Keyed by page position; an entry is replaced when its position is instantiated again and
		 * is never removed.
		 */
		private HashMap<Integer, Fragment> fragmentContainer = new HashMap<Integer, Fragment>();
		
		FCCSlidingTabAdapter(FragmentManager fm,Bundle bundle)
		{
		   
			super(fm);
		
			this.mBundle = bundle;
		
		}

		@Override
        public Fragment getItem(int position) 
		{
			
			// Positions above 2 would get null from createFragment, but getCount limits positions
			// to the size of mTabs, which onCreate fills with at most 3 entries.
			Fragment fr = CardBackFCCSlidingTabFragment.this.mTabs.get(position).createFragment(position, mBundle);
 			 
			this.fragmentContainer.put(position, fr);
			
			return fr;
			 
        }

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Recording what the superclass returns covers both new pages and pages it found
			// already attached in the fragment manager.
			Fragment fr = (Fragment) super.instantiateItem(container, position);
			this.fragmentContainer.put(position, fr);
			return fr;
		}
    
		@Override
        public int getCount() 
		{
            
			return CardBackFCCSlidingTabFragment.this.mTabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{

			// Empty titles, since the tabs show only icons.
			return "";
		}
		
		/* Returns the fragment created for the given page position */
		public Fragment getCurrentFragment(int position)
		{
			
			return this.fragmentContainer.get(position);
			
		}

	}
	static class SamplePagerItem 
	{
	
		private final int mIndicatorColor;
		private final int mDividerColor;
		private final int mIconResId;
	
	   
		SamplePagerItem(int indicatorColor, int dividerColor, int iconResId) 
		{
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
			mIconResId = iconResId;
	           
		}
	       
		/**
		 * Maps a page position to a new page fragment, each given the same argument bundle; any
		 * position outside 0 to 2 returns null.
		 */
		Fragment createFragment(int position,Bundle bundle)
		{
	           
			Fragment fragmentToReturn = null;
	           
	        switch(position)
	        {
	           
	           
	            //////////// Info Fragment Container ////////////
	            case 0:
	           
	                fragmentToReturn = CardBackFCCInfoPagerFragment.newInstance(bundle);
	                break;
	               
	            case 1:
	               
	            	fragmentToReturn = CardBackMapFragment.newInstance(bundle);
	                break;
	                
	            case 2:
	                
	            	fragmentToReturn = CardBackFCCWebFragment.newInstance(bundle);
	                break;
	           
	        }
	           
	        return fragmentToReturn;
	       
	    }
		    
		int getIndicatorColor() 
		{
	           
			return mIndicatorColor;
		}
	
	    int getDividerColor()
	    {
	        return mDividerColor;
	    }
	       
	    int getIconResId()
		{
			
			return this.mIconResId;
	       
		}
	   
	}
	   
    

}
