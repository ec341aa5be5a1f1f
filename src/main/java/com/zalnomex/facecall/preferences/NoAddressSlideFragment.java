/*
 * Fills the profile map slot when no address is stored, showing a button that opens
 * FaceMapActivity in profile-address mode. The display name and avatar path come from the argument
 * bundle and are passed along as extras. The launch uses ProfileMapSildeFragment's REQUEST_CODE,
 * so the hosting activity receives this result under the same code as an update started from the
 * map slide.
 */
package com.zalnomex.facecall.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.facemap.FaceMapActivity;

public class NoAddressSlideFragment extends ProfileSlideFragmentBase {
	
	private String mDisplayName = null;
	private String mImageUrl = null;
	
	public static NoAddressSlideFragment newInstance(Bundle bundle) {
		NoAddressSlideFragment fragment = new NoAddressSlideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both fields stay null, and the extras are then sent as null.
		Bundle args = getArguments();
		if (args != null) {
			mDisplayName = args.getString("displaynamekey", null);
			mImageUrl = args.getString("avatar.path", null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_no_address, container , false);
		ImageButton bAddMap = (ImageButton)view.findViewById(R.id.button_add_map);
		bAddMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startFaceMapActivity(getActivity());
			}
		});
		return view;
	}
	
	@Override
	public int getSlidePosition() {
		// Reports the same slot as ProfileMapSildeFragment, so either fragment can occupy the map
		// position.
		return ProfileSlidingTabsFragment.MAP_POSITION;
	}
	
	@Override
	public boolean OnBackPressedListener() {
	    // Never consumes the back press.
	    return false;
	}
	
	private void startFaceMapActivity(Activity activity) {
		Intent iFaceMap = new Intent(activity, FaceMapActivity.class);
		iFaceMap.putExtra("activity_type", FaceMapActivity.TYPE_PROFILE_ADDRESS);
		iFaceMap.putExtra("displaynamekey", mDisplayName);
		iFaceMap.putExtra("avatar.path", mImageUrl);
		// Started through the activity, so the result arrives in the activity's onActivityResult,
		// not in this fragment.
		activity.startActivityForResult(iFaceMap, ProfileMapSildeFragment.REQUEST_CODE);
	}
}
