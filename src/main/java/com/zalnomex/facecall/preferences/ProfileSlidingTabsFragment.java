/*
 * Shows a profile as two swipeable pages, a card page and a map page, under a SlidingTabLayout.
 * Each page is built from a PagerItem that holds its own copy of the fragment's arguments plus the
 * tab icon and colors. onCreate builds the items and onViewCreated wires the adapter, tab icons,
 * colorizer and page listener. invalidateView swaps an item's bundle and marks its position, so
 * the adapter reports that page as gone and rebuilds it. The adapter also records every page
 * fragment it creates or restores, so onBackPressedListener can hand back presses to the live map
 * page.
 */
package com.zalnomex.facecall.preferences;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.customViews.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileSlidingTabsFragment extends ProfileSlidingTabsFragmentBase {

	public static final String TAG = "ProfileSlidingTabsFragment";
	public static final int CARD_POSITION = 0;
	public static final int MAP_POSITION = 1;
	/**
	 * Set in onAttach and null before that; the page listener calls it without a null check, so
	 * attachment must happen first.
	 */
	private ProfileTabsActivityCallBack mListener;
	
	/**
	 * List index doubles as pager position: the adapter, colorizer and icon loop all index this
	 * list by page position.
	 */
	private List<PagerItem> mTabs = new ArrayList<PagerItem>();
	private SlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	private ProfileFragmentPagerAdapter mFragmentPagerAdapter;

	public static ProfileSlidingTabsFragment newInstance(Bundle bundle) {
		ProfileSlidingTabsFragment fragment = new ProfileSlidingTabsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public ProfileSlidingTabsFragment() {
		super();
		mListener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both items get the same arguments, but each clones them, so a later updateBundle on one
		// leaves the other unchanged.
		Bundle bundle = getArguments();

		// The position passed here must equal the item's index in mTabs, because createFragment
		// picks the page type by it while the adapter looks items up by index.
		mTabs.add(new PagerItem(
				bundle,
				CARD_POSITION,
				R.drawable.ic_contact_list,
				Color.GRAY,
				Color.GRAY
				));
		mTabs.add(new PagerItem(
				bundle,
				MAP_POSITION,
				R.drawable.ic_location,
				Color.GRAY,
				Color.GRAY
				));
	}

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
	     return inflater.inflate(R.layout.fragment_profile_sliding_tabs, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Pages are nested fragments owned by this fragment's child manager, not the activity's.
		mFragmentPagerAdapter = new ProfileFragmentPagerAdapter(getChildFragmentManager());

		mSlidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs);
		 // Registers one icon per tab index, here 0 and 1.
		 for (int i = 0; i < mTabs.size(); i++) {
		  mSlidingTabLayout.setCustomTabIcon(i, mTabs.get(i).getIconResId());
		 }
		mViewPager.setAdapter(mFragmentPagerAdapter);
		mSlidingTabLayout.setViewPager(mViewPager);
		// Set a TabColorizer to customize the indicator and divider colors.
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			 public int getIndicatorColor(int position) {
				 return mTabs.get(position).getIndicatorColor();
			 }
			 @Override
			 public int getDividerColor(int position) {
				 return mTabs.get(position).getDividerColor();
			}
		});
		 
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position){
				// The map tab is rebuilt on selection only when the activity returns a non-null
				// bundle, meaning the picture changed.
				if (position == MAP_POSITION) {
					// mListener must already be set by onAttach.
					Bundle bundle = mListener.isPictureChanged();
					if (bundle != null)
						invalidateView(position, bundle);
				}
			}
		});
	}

	/**
     * Called when the Fragment is attached to its parent Activity.
     *
     * @param activity Activity to attach Fragment to
     */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mListener = (ProfileTabsActivityCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProfileTabsActivityCallBack");
        }
	}

	/**
	 * Stores a clone of args and marks the position; notifyDataSetChanged then makes the adapter
	 * call getItemPosition for each live page. The page whose slide position matches gets
	 * POSITION_NONE and is destroyed, and getItem rebuilds it through createFragment from the new
	 * bundle.
	 */
	@Override
	public void invalidateView(int position, Bundle args) {
		mTabs.get(position).updateBundle(args);
		mFragmentPagerAdapter.setRefreshPosition(position);
		mFragmentPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true when the back press was handled here. On the map page with a recorded fragment,
	 * that fragment gets the press, and if it returns false the pager moves to the card page; both
	 * outcomes count as consumed. On the card page, or with no map fragment recorded, it returns
	 * false so the caller handles it.
	 */
	public boolean onBackPressedListener () {
	    boolean consumed = true;
		if (mViewPager.getCurrentItem() == ProfileSlidingTabsFragment.MAP_POSITION) {
        	ProfileSlideFragmentBase fragment = (ProfileSlideFragmentBase)mFragmentPagerAdapter.getCurrentFragment(ProfileSlidingTabsFragment.MAP_POSITION);
        	if (fragment != null) {
        		if (!fragment.OnBackPressedListener()) {
        			mViewPager.setCurrentItem(ProfileSlidingTabsFragment.CARD_POSITION);
        		}
        	} else {
        		consumed = false;
        	}
        } else {
        	consumed = false;
        }
		return consumed;
	}
	
	/**
	 * Per-tab data: fixed position, icon and colors, plus a replaceable argument bundle.
	 */
	static class PagerItem {
		private final int mPosition;
		private final int mIconResId;
		private final int mIndicatorColor;
		private final int mDividerColor;
		private Bundle mBundle;
		
		PagerItem (Bundle bundle, int position, int iconResId, int indicatorColor, int dividerColor) {
			// Cloning gives the item its own top-level bundle, so later changes to the caller's
			// bundle don't reach it.
			mBundle = (Bundle) bundle.clone();
			mPosition = position;
			mIconResId = iconResId;
			mIndicatorColor = indicatorColor;
			mDividerColor = dividerColor;
		}
		
		Fragment createFragment() {
			ProfileSlideFragmentBase fragment = null;
			switch (mPosition) {
				case CARD_POSITION:
					fragment = ProfileCardSildeFragment.newInstance(mBundle);
					break;
				case MAP_POSITION:
					// For example, a bundle without a "gps.latitude" string yields the no-address
					// page; any non-null latitude string yields the map page.
					if (mBundle.getString("gps.latitude", null) == null) {
						fragment = NoAddressSlideFragment.newInstance(mBundle);
					} else {
						fragment = ProfileMapSildeFragment.newInstance(mBundle);
					}
					break;
			}
			// Null for any position other than CARD_POSITION and MAP_POSITION.
			return fragment;
		}
		
		int getIconResId(){
			return mIconResId;
		}
		
		int getIndicatorColor() {
			return mIndicatorColor;
		}
		
		int getDividerColor() {
			return mDividerColor;
		}

		public Bundle getBundle() { return mBundle; }
		public void updateBundle(Bundle bundle) { mBundle = (Bundle) bundle.clone(); }
	}
	
	class ProfileFragmentPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Starts at -1 so no page matches in getItemPosition until invalidateView sets a real
		 * position.
		 */
		private int positionToRefresh;
		/**
		 * Latest fragment per pager position, filled by getItem and instantiateItem and read by
		 * getCurrentFragment.
		 */
		private HashMap<Integer, Fragment> fragmentContainer;

		ProfileFragmentPagerAdapter(FragmentManager fm) {
		    super(fm);
			this.positionToRefresh = -1;
			fragmentContainer = new HashMap<Integer, Fragment>();
	    }
		
		public void setRefreshPosition(int position) {
			this.positionToRefresh = position;
		}
		
		@Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = mTabs.get(position).createFragment();
	    	fragmentContainer.put(position, fragment);
	    	return fragment;
	    }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages the manager restores come back here without getItem, so they are kept too.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragmentContainer.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public int getItemPosition (Object object) {
			
			// The cast requires every page to be a ProfileSlideFragmentBase, which all pages from
			// createFragment are.
			ProfileSlideFragmentBase slideFragment = (ProfileSlideFragmentBase)object;
			
			return (slideFragment.getSlidePosition() == positionToRefresh) ? POSITION_NONE : POSITION_UNCHANGED;
		}
		
		public Fragment getCurrentFragment(int position) {
			// Null if the page at this position has not been created or restored yet.
			return fragmentContainer.get(position);
		}
	}
}
