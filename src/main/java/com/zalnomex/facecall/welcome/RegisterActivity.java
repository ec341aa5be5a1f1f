/*
 * Runs a two-page registration wizard in which the action bar's previous and next items move the
 * pager. One User instance is shared: pages read it through getRegisteringUser, and on each
 * previous or next step the adapter passes it to onSlideSwitched on both the page being left and
 * the page being entered. Picture choice is handed to BrowseAndCrop, and onActivityResult routes
 * its browse, camera and crop results. A non-empty cropped path becomes the avatar and is shown on
 * the image page. The page listener retitles the action bar and invalidates the menu, so
 * onCreateOptionsMenu re-enables the buttons for the new page.
 */
package com.zalnomex.facecall.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.camera.BrowseAndCrop;
import com.zalnomex.facecall.i2conSyncAdapter.User;

public class RegisterActivity extends FragmentActivity implements RegisterActivityCallBack{

    /**
     * The number of pages (wizard steps) to show.
     */
    private static final int NUM_PAGES = 2;

    /**
     * The pager widget, which handles animation and shows the previous
     * and next wizard steps.
     */
    private NonSwipeableViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;

    /**
     * Created in onCreate; the same object goes to every onSlideSwitched call and receives the
     * cropped avatar path.
     */
    private User mUser;
    /**
     * Created in onCreate and closed in onDestroy.
     */
    private BrowseAndCrop mBrowseAndCrop = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getActionBar().setTitle(R.string.register_obtain_fragment_title);
        // A single User is created per activity instance and shared with the pages through
        // getRegisteringUser and onSlideSwitched.
        mUser = new User(getApplicationContext(), null);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (NonSwipeableViewPager) findViewById(R.id.non_swipe_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Title follows the selected page; invalidateOptionsMenu makes onCreateOptionsMenu run
        // again and recompute which buttons are enabled.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                case RegisterObtainImageFragment.PAGER_POSITION:
                    getActionBar().setTitle(R.string.register_obtain_fragment_title);
                    break;
                case RegisterLoginFragment.PAGER_POSITION:
                    getActionBar().setTitle(R.string.register_login_fragment_title);
                    break;
                }
                invalidateOptionsMenu();
            }
        });
        mBrowseAndCrop = new BrowseAndCrop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_activity, menu);
        // With NUM_PAGES 2: on page 0, previous is disabled and next is enabled (0 < 1); on page
        // 1, previous is enabled and next is disabled. This keeps the computed targets below
        // between 0 and 1.
        menu.findItem(R.id.action_previous).setEnabled(mPager.getCurrentItem() > 0);
        menu.findItem(R.id.action_next).setEnabled(mPager.getCurrentItem() < mPagerAdapter.getCount() - 1);
        return true;
    }

    /**
     * Handles action bar item selection: up navigation and moving
     * between the wizard pages.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, WelcomeActivity.class));
                result = true;
                break;
            case R.id.action_previous: {
                // From page 1 the target is 0, and the adapter is told (1, 0), the source being
                // recomputed as target plus one.
                int toPreviousPosition = mPager.getCurrentItem() - 1;
                mPager.setCurrentItem(toPreviousPosition);
                mPagerAdapter.OnPageChangeListener(toPreviousPosition + 1, toPreviousPosition);
                result = true;
                break;
            }
            case R.id.action_next: {
                // From page 0 the target is 1, and the adapter is told (0, 1).
                int toNextPosition = mPager.getCurrentItem() + 1;
                mPager.setCurrentItem(toNextPosition);
                mPagerAdapter.OnPageChangeListener(toNextPosition - 1, toNextPosition);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
            case BrowseAndCrop.ACTION_BROWSE_PICTURE:
                mBrowseAndCrop.browsePictureActivityResult(data);
                break;
            case BrowseAndCrop.ACTION_TAKE_PHOTO:
                mBrowseAndCrop.cameraPhotographActivityResult();
                break;
            case BrowseAndCrop.ACTION_CROP_PICTURE:
                // A null or empty path leaves the avatar unchanged and shows an alert with the
                // invalid image size message instead.
                String cropedUrl = mBrowseAndCrop.cropPictureActivityResult();
                if (!TextUtils.isEmpty(cropedUrl)) {
                    // The avatar is stored on the user even when no image page is held; the page
                    // is refreshed only if the adapter has a reference to it.
                    mUser.setAvatarUrl(cropedUrl);
                    if (mPagerAdapter.getObtainImageFragment() != null) {
                        mPagerAdapter.getObtainImageFragment().loadImageView(cropedUrl);
                    }
                } else {
                    AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.intent_chooser_title)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(R.string.user_invalid_profile_image_size)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // Empty handler: the OK button only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                        }).create();
                    alert.show();
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the BrowseAndCrop helper once the activity is torn down.
        mBrowseAndCrop.close();
    }
    
    @Override
    public User getRegisteringUser() {
        return mUser;
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public void browsePicture() {
        mBrowseAndCrop.browsePicture();
    }

    @Override
    public void photographPicture() {
        mBrowseAndCrop.photographPicture();
    }

    /**
     * A pager adapter that provides the registration wizard pages, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Current image page from getItem or instantiateItem; null until that page is first
         * created or restored.
         */
        private RegisterObtainImageFragment obtain;
        /**
         * Keyed by pager position. The raw casts below let any fragment be stored, but
         * OnPageChangeListener reads each entry back as SaveUserData.
         */
        private SparseArray<SaveUserData> mPagerMap = new SparseArray<SaveUserData>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            obtain = null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment rt = null;
            // Positions other than the two page constants return null.
            switch (position) {
            case RegisterObtainImageFragment.PAGER_POSITION:
                obtain = new RegisterObtainImageFragment();
                rt = obtain;
                mPagerMap.put(RegisterObtainImageFragment.PAGER_POSITION, obtain);
                break;               
            case RegisterLoginFragment.PAGER_POSITION:
                rt  = RegisterLoginFragment.newInstance();
                ((SparseArray) mPagerMap).put(RegisterLoginFragment.PAGER_POSITION, rt);
                break;
            }
            return rt;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages the manager restores come back here without getItem, so they are kept too.
            Fragment rt = (Fragment) super.instantiateItem(container, position);
            // Keeps obtain pointing at a restored image page too, so crop results can still reach
            // it.
            if (position == RegisterObtainImageFragment.PAGER_POSITION) obtain = (RegisterObtainImageFragment) rt;
            ((SparseArray) mPagerMap).put(position, rt);
            return rt;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        public RegisterObtainImageFragment getObtainImageFragment() { return obtain; }
        
        /**
         * Both pages receive the target position. For example, next from 0 gives page 0
         * onSlideSwitched(1, user) and then page 1 onSlideSwitched(1, user). A page with no entry
         * in the map is skipped.
         */
        public void OnPageChangeListener(int fromPosition , int toPosition) {
            SaveUserData sdFrom = mPagerMap.get(fromPosition);
            if (sdFrom != null)
                sdFrom.onSlideSwitched(toPosition, mUser);
            SaveUserData sdTo = mPagerMap.get(toPosition);
            if (sdTo != null)
                sdTo.onSlideSwitched(toPosition, mUser);
        }
    }
}
