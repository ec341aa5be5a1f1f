/*
 * Shows the profile card with the avatar and display name, and lets the user pick a new picture or
 * edit the name. The hosting activity must implement ProfileTabsActivityCallBack. onAttach
 * enforces this, and picture choice and name changes are handed to it through browsePicture,
 * photographPicture and updateTabData with CARD_POSITION. On each resume the avatar is loaded only
 * if the image view is still empty. Decoding happens in an AsyncTask and the bitmap is set back on
 * the UI thread. A name edit updates the label at once and shows a toast saying a sync is needed.
 */
package com.zalnomex.facecall.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageResizer;

public class ProfileCardSildeFragment extends ProfileSlideFragmentBase {

	/**
	 * Static, so it is shared by every instance. It is written on the AsyncTask worker thread.
	 */
	private static int newProfileImageSize = 0;
	/**
	 * Static, and refreshed in each onCreate. The picture dialog reads it to decide whether the
	 * camera choice may run.
	 */
	public static boolean hasCamea = false;
	
	private ImageView mProfileImageView;
	private TextView etDisplayName;
				
	private ProfileTabsActivityCallBack mListener = null;
	private String mDisplayName = null;
	private String mImageUrl = null;
		
	public static ProfileCardSildeFragment newInstance(Bundle bundle) {
		ProfileCardSildeFragment fragment = new ProfileCardSildeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		hasCamea = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		Bundle args = getArguments();
		if (args != null) {
			mDisplayName = args.getString("displaynamekey", null);
			mImageUrl = args.getString("avatar.path", null);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_card, container, false);
		mProfileImageView = (ImageView)view.findViewById(R.id.profile_image_view);
		mProfileImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog d =  new AlertDialog.Builder(v.getContext())
					.setTitle(R.string.select_pic_dialog_title)
					.setItems(R.array.select_picture_dialog_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                		// Item 0 browses for a picture. Any other item takes a photograph
		                		// only when a camera exists; otherwise the tap does nothing.
		                		if (which == 0)
		                			mListener.browsePicture();
		                		else if (hasCamea)
		                			mListener.photographPicture();
		                }
					})
	    	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	         public void onClick(DialogInterface dialog, int whichButton) {
	    	         }
	    	    })
	    	   .create();
				d.show();
			}
		});	
		
		etDisplayName = (TextView)view.findViewById(R.id.profile_user_name);
		// A null name leaves whatever text the layout provides.
		if (mDisplayName != null)
			etDisplayName.setText(mDisplayName);
		
		ImageButton bUpdateName = (ImageButton)view.findViewById(R.id.button_profile_edit_name);
		bUpdateName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				final Context context = v.getContext();
				LayoutInflater factory = LayoutInflater.from(context);
	    		final View textEntryView = factory.inflate(R.layout.alert_dialog_display_name_entry, null);
				
	    		AlertDialog d =  new AlertDialog.Builder(context)
				.setIcon(null)
				.setTitle(R.string.write_name_dialog_title)
		        .setIconAttribute(android.R.attr.alertDialogIcon)
		        .setView(textEntryView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
						// The field is looked up at click time inside the view inflated for this
						// dialog.
						EditText pTextName = (EditText) textEntryView.findViewById(R.id.username_edit);
						InputMethodManager imm = (InputMethodManager)
					      	context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard before the dialog closes, so it does not stay on
						// screen.
						imm.hideSoftInputFromWindow(pTextName.getWindowToken(), 0);
		        		String newName = pTextName.getText().toString();
		        		// Empty input is ignored: the label, the tab data and the toast are all
		        		// skipped.
		        		if (!TextUtils.isEmpty(newName)) {
		        			etDisplayName.setText(newName);
		        			// Uses the same key the argument bundle uses for the name.
		        			mListener.updateTabData(ProfileSlidingTabsFragment.CARD_POSITION, "displaynamekey", 
		        						newName);
		        			Toast.makeText(getActivity(), getString(R.string.profile_sync_needed),
      					    		 Toast.LENGTH_SHORT).show();
		        		}
		        	}
		        })
	    	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	         public void onClick(DialogInterface dialog, int whichButton) {
	    	        	// Cancel also hides the keyboard, matching the OK path.
	    	        	EditText pTextName = (EditText) textEntryView.findViewById(R.id.username_edit);
	    	        	InputMethodManager imm = (InputMethodManager)
	    					      	context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	        	imm.hideSoftInputFromWindow(pTextName.getWindowToken(), 0);	
	    	         }
	    	    })
	    	   .create();
				d.show();
			}
		});		
		return view;
	}
	
	
	@Override
	public void onAttach (Activity activity ) {
		super.onAttach(activity);
		try {
			// The listener is needed by both dialogs and the background loader. A host that does
			// not implement the interface fails here with a message naming the activity.
			mListener = (ProfileTabsActivityCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
                    + " must implement ProfileTabsActivityCallBack");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadImageIfNeeded();
	}
	
	@Override
	public int getSlidePosition() {
		return ProfileSlidingTabsFragment.CARD_POSITION;
	}
	
	@Override
	public boolean OnBackPressedListener() {
	    return false;
	}
	
	private void loadImageIfNeeded() {
		// The empty-drawable check stops reloads once a bitmap is shown. If a decode yields null,
		// the view stays empty and the next resume tries again.
		if ((mProfileImageView != null) && (mProfileImageView.getDrawable() == null)) {
			int imageThumbSize = getResources().
					getDimensionPixelSize(R.dimen.profile_card_image_size);
			// With no avatar path, nothing is loaded.
			if (!TextUtils.isEmpty(mImageUrl))
				loadAvatarInBackground(mImageUrl, imageThumbSize, imageThumbSize, false);
		}
	}
	
	private void loadAvatarInBackground(String filename, int reqWidth,
			int reqHeight, boolean forceMaxSize) {
		// The arguments travel as a String array and are parsed back in doInBackground.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
		    protected Bitmap doInBackground(String... params){
				String filename = params[0];
				int reqWidth = Integer.valueOf(params[1]);
				int reqHeight = Integer.valueOf(params[2]);
				boolean forceMaxSize = Boolean.parseBoolean(params[3]);
				Bitmap bitmap = null;
				if (forceMaxSize) {
					// On the forceMaxSize path, a size of zero or less skips both the decode and
					// the report. A positive size decodes the file and sends the size to the
					// listener from this worker thread.
					newProfileImageSize = ImageResizer.forceBitmapFromFileMaxSize(filename);
					if (newProfileImageSize > 0) {
						bitmap =  ImageResizer.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, null);
						mListener.updateTabData(ProfileSlidingTabsFragment.CARD_POSITION, "profile.image.size", 
									String.valueOf(newProfileImageSize));
					}
				} else
					bitmap =  ImageResizer.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, null);
				return bitmap;
			}
		    @Override
		    protected void onPostExecute(Bitmap thumbnail) {
		        // A null bitmap or a cancelled task leaves the view empty.
		        if (thumbnail != null && !isCancelled() && mProfileImageView != null) {
		            mProfileImageView.setImageBitmap(thumbnail);   
		        }
		    }
		}.execute(new String[]{filename, String.valueOf(reqWidth),
				String.valueOf(reqHeight), String.valueOf(forceMaxSize)});
	}
	
}
