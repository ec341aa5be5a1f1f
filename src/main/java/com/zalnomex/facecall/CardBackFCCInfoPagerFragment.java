/*
 * Hosts a ViewPager that shows one CardBackFCCInfoFragment page per phone number of a contact.
 * onCreate hands the arguments bundle to the adapter, which reads the contact fields and the
 * parallel phones and phoneLabels lists, and onViewCreated attaches that adapter to the pager.
 * onBackItemPressed steps back one page; on the first page it passes the back action to the host
 * activity, which must implement CardBackImagePagerCallBack.
 */
package com.zalnomex.facecall;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;

import java.util.List;

public class CardBackFCCInfoPagerFragment extends Fragment {

    private CardBackFCCPagerAdapter mFCCPagerAdapter;
    private ViewPager mViewPager;
    private CardBackImagePagerCallBack mListener;

    public static CardBackFCCInfoPagerFragment newInstance(Bundle bundle){

        CardBackFCCInfoPagerFragment fragment = new CardBackFCCInfoPagerFragment();
        fragment.setArguments(bundle);

        return fragment;

    }

    //Empty constructor for Android system to use
    public CardBackFCCInfoPagerFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        mFCCPagerAdapter =  new CardBackFCCPagerAdapter(getChildFragmentManager(), getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_fcc_pager_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById( R.id.fcc_contact_info_viewpager);
        mViewPager.setAdapter(mFCCPagerAdapter);

    }

    public void onBackItemPressed(){
        if (mViewPager.getCurrentItem() == 0) {
            // From page 2 a back press goes to page 1; only on page 0 is the host told, with both
            // arguments 0.
            mListener.onPageBackPressed(0, 0);
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (CardBackImagePagerCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CardBackImagePagerCallBack");
        }
    }

    /**
     * A state pager adapter, so pages that are off screen can be destroyed, keeping only their
     * saved state.
     */
    private class CardBackFCCPagerAdapter extends FragmentStatePagerAdapter {

        long serverId;
        boolean isCompany;
        long contactID;
        String contactName;
        String ImageUrl;
        List<String> phones;
        List<String> phoneLabels;

        public CardBackFCCPagerAdapter(FragmentManager fm, Bundle bundle) {
            super(fm);
            serverId = bundle.getLong("serverId");
            isCompany = bundle.getBoolean("isCompany",false);
            contactID = bundle.getLong("contactID");
            contactName = bundle.getString("contactName");
            ImageUrl = bundle.getString("ImageUrl");
            // Both lists must be present, and phoneLabels must hold at least as many entries as
            // phones, because getItem reads them by the same index.
            phones = bundle.getStringArrayList("phones");
            phoneLabels = bundle.getStringArrayList("phoneLabels");
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own number and label, while every page shares the same contact
            // fields; getCount supplies the total shown in each page's indicator.
            return CardBackFCCInfoFragment.newInstance(
                    position,
                    getCount(),
                    serverId,
                    isCompany,
                    contactID,
                    contactName,
                    phones.get(position),
                    phoneLabels.get(position),
                    ImageUrl
            );
        }

        @Override
        public int getCount() {
            return phones.size();
        }
    }

}
