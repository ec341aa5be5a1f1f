package com.zalnomex.facecall.facemap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageCache;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.FaceCallContactsQuery;
import com.zalnomex.facecall.i2conSyncAdapter.AuthenticationActivity;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.MapLocationMessage;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FCCListActivity extends ListActivity implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>{
	
	public final static String FCC_CACHE_DIR = "cache.fcclist.thumbs";
	
	public final static String FCC_LIST_IDS = "fcc.server.ids";
	
	public final static int FCC_LIST_REQUEST_CODE = 222;
	public final static int FCC_LIST_RESULT_OK = 223;
	
	/**
	 * Static for the same reason as membres; each onCreate replaces it, and onDestroy clears and
	 * closes its cache.
	 */
	private static ImageFetcher mImageLoader = null;
	
	private static String mSearchTerm = null;
	
	/**
	 * Static so the static ContactsAdapter can read it; shared by every instance of this activity
	 * and cleared again in each onCreate.
	 */
	private static Set<Long> membres = new HashSet<Long>();

	private ModeCallback mActionModeCallback;
    private ContactsAdapter mAdapter;
    // Checked state of each list position
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> mSelectedRecorder = new HashMap<Integer, Boolean>(64);
    
    /** StringBuilder used to store selected names separated by ','s*/
    private StringBuilder mSb = new StringBuilder(64);
    
    private ActionMode mActionMode = null;
    
    /**Current group id stored in contact database*/
    private long mGroupId = 0;
    
    /**
     * Held so onDestroy can cancel a send still in flight; set back to null once the result is
     * handled.
     */
    private AsyncTask<MapLocationMessage, Void, Integer> sendInBackground = null;
    private boolean mToggleIndeterminate = false;
    private MapLocationMessage mMessage = null;
    
    private boolean mSuccededIcon = false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The caller must pass extras, or getExtras returns null and this throws; missing
    	// coordinates default to "0" and a missing description to "".
    	final Bundle bundle = getIntent().getExtras();
    	mGroupId = ContactManager.getGroupId(getApplicationContext());
    	mMessage = new MapLocationMessage(
    			bundle.getString("auth.cookie", null)
    			);
    	mMessage.setLocation(
    			bundle.getString("loc_latitude", "0"), 
    			bundle.getString("loc_longitude", "0"));
    	mMessage.setLocationDescription(bundle.getString("location_description", ""));
    	// Window features must be requested before any content is set, and setListAdapter creates
    	// the ListActivity content, so this and showAsPopup must stay ahead of it.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    showAsPopup(this);
		mAdapter = new ContactsAdapter(this);
		this.setListAdapter(mAdapter);
		
		final ListView listView = getListView();
		
		mActionModeCallback =  new ModeCallback();
		listView.setMultiChoiceModeListener(mActionModeCallback);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		// Set up the ListView item click listener
		listView.setOnItemClickListener(this);
		
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, FCC_CACHE_DIR);
		// Caps the in-memory thumbnail cache at 30% of the app's memory; the rest of the cache
		// lives in FCC_CACHE_DIR.
		cacheParams.setMemCacheSizePercent(0.3f); // Set memory cache to 30% of app memory
		
		// Allocating Image Loader
        mImageLoader = new ImageFetcher(getApplicationContext(), getListPreferredItemHeight()) {
            @Override
            public Bitmap processBitmap(ImageInfo info) {
            	// Called by the fetcher for each row image; mImageWidth and mImageHeight come from
            	// the size given to its constructor.
            	return loadContactPhotoThumbnail(info.photoUrl, mImageWidth, mImageHeight);
            }
        };
        // Attach the image cache to the loader
        mImageLoader.addImageCache(getFragmentManager(), cacheParams);
        membres.clear();
        loadFCCMembersInBackground();
	}
    
	private void loadFCCMembersInBackground() {
		new AsyncTask<Void, Void, List<Long>>(){
			@Override
			protected List<Long> doInBackground(Void... params) {
				List<Long> membersList = new ArrayList<Long>();
				final Cursor cursor = getApplicationContext().getContentResolver().query(
						FaceCallContactsQuery.CONTENT_URI, FaceCallContactsQuery.PROJECTION, 
						ContactsContract.RawContacts.ACCOUNT_TYPE+"='com.zalnomex.facecall'",
						null, null
						);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							// The server id is later compared with SOURCE_ID in the adapter.
							if (cursor.getInt(FaceCallContactsQuery.SYNC_VERSION) < Constants.COMPANY_START_SYNC_NUMBER) {
								membersList.add(cursor.getLong(FaceCallContactsQuery.SERVER_ID));
							}
						}
					} finally {
						cursor.close();
					}
				}
				return membersList;
			}
			
			@Override
			protected void onPostExecute(List<Long> result) {
				for(Long member : result) {
					membres.add(member);
				}
				// The list loader starts only after the member ids are in membres, because newView
				// filters rows against that set; starting it earlier would drop rows whose ids
				// were not yet loaded.
				getLoaderManager().initLoader(
			            DataContactsQuery.QUERY_ID,    // unique id of this loader so it can be reused later
			            null,     // extra arguments
			            FCCListActivity.this); // callback interface
			}
		}.execute();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called on every invalidateOptionsMenu; the sent-state items are added only after a 200
		// result sets mSuccededIcon.
		if (mSuccededIcon) {
			getMenuInflater().inflate(R.menu.menu_fcc_list_sent, menu);
		}
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 666 is the authentication started on a 401. Result 669 carries a new cookie: the
		// send is retried with it and the cookie is stored for later use; 700 shows an error whose
		// OK ends this screen, and any other result ends it at once.
		if (requestCode == AuthenticationActivity.AUTH_REQUEST_CODE) {
			if (resultCode == AuthenticationActivity.AUTH_RESULT_OK_CODE) {
				final String newCookie = data.getStringExtra(AuthenticationActivity.AUTH_RESULT_COOKIE);
				// Cookies of five characters or fewer are ignored, leaving the activity open with
				// nothing sent.
				if (newCookie != null && newCookie.length()>5) {
					mMessage.setTempCookie(newCookie);
					// toJson left the description Base64-encoded; decoded, the resend encodes it once.
					mMessage.setLocationDescription(mMessage.getLocationDescription(true));
					sendMessageInBackground(mMessage);
					final SharedPreferences prefs =
	  	          			getSharedPreferences("facecallshared", MODE_PRIVATE);
					final SharedPreferences.Editor ed = prefs.edit();
					ed.putString("auth.cookie", newCookie);
					ed.apply();
				}
			} else if (resultCode == AuthenticationActivity.AUTH_RESULT_ERR_CODE){
				// The error dialog's OK ends this screen.
				setProgressBarIndeterminateVisibility(false);
				showDialog(getString(R.string.meesage_send_server_error), 
						getString(R.string.no_network_connection_toast));
			} else finish();
		}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageLoader.clearCache();
		mImageLoader.closeCache();
		if(sendInBackground != null){
			sendInBackground.cancel(true);
		}
	}
	
	private void showAsPopup(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
        		WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // The popup keeps 11/12 of the screen height and 9/10 of the width, e.g. 1920 x 1080 px
        // gives 1760 x 972 px.
        params.height = displayMetrics.heightPixels - (displayMetrics.heightPixels /12);
        params.width = displayMetrics.widthPixels - (displayMetrics.widthPixels /10);
        params.alpha = 1.0f;
        params.dimAmount = 0.7f;
        activity.getWindow().setAttributes(params);
    }
	
	public interface DataContactsQuery {
		@SuppressLint("InlinedApi")
		final static String[] PROJECTION =
				{
			 ContactsContract.Data._ID,
             ContactsContract.RawContacts.SOURCE_ID,
             ContactsContract.Data.DISPLAY_NAME_PRIMARY,
             ContactsContract.Data.PHOTO_URI,
             ContactsContract.Data.SORT_KEY_PRIMARY
						};
		
		// The column index for the _ID column
	    final static int ID = 0;
		// The column index for the SOURCE_ID column
	    final static int SOURCE_ID = 1;
		// The column index for the DISPLAY_NAME column
	    final static int DISPLAY_NAME = 2;
		// The column index for the PHOTO_URI column
	    final static int PHOTO_THUMBNAIL_DATA = 3;
		// The column index for the SORT_KEY column
	    final static int SORT_KEY = 4;
	    
	    // Defines the text expression
	    @SuppressLint("InlinedApi")
		final static String SELECTION =
	        ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "='" +
	            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
	    
	    final static int QUERY_ID = 2;
	    
	    // Defines the URI converted by 'group membership'
	    final static Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
	    
		// Defines a string that specifies a sort order of
	    // primary sort key ascending
	    @SuppressLint("InlinedApi")
		final static String SORT_ORDER = ContactsContract.Data.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader;
       	// Only QUERY_ID is served; any other id gets a null loader.
       	if (id != DataContactsQuery.QUERY_ID) {
       		cursorLoader = null;
       	} else {
        	cursorLoader = new CursorLoader( 
                this,   
                DataContactsQuery.CONTENT_URI, 
                DataContactsQuery.PROJECTION,    
                DataContactsQuery.SELECTION,
                new String[]{String.valueOf(mGroupId)},
                DataContactsQuery.SORT_ORDER  
                );
       	}
        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// show empty message if is empty result
        // Only members' rows are kept, so company contacts of the group get no row
        MatrixCursor rows = new MatrixCursor(DataContactsQuery.PROJECTION);
        for (boolean more = data != null && data.moveToFirst(); more; more = data.moveToNext()) {
        	if (membres.contains(data.getLong(DataContactsQuery.SOURCE_ID))) {
        		rows.addRow(new Object[] {data.getLong(DataContactsQuery.ID), data.getString(DataContactsQuery.SOURCE_ID), data.getString(DataContactsQuery.DISPLAY_NAME),
        				data.getString(DataContactsQuery.PHOTO_THUMBNAIL_DATA), data.getString(DataContactsQuery.SORT_KEY)});
        	}
        }
        if (rows.getCount() == 0) {
            Toast.makeText(this, getString(R.string.fcc_list_empty),
            		Toast.LENGTH_LONG).show();
        } 
        // show result in list result
        mAdapter.swapCursor(rows);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Clicks only start the contextual mode when none is open and no send is running; the
		// clicked row becomes the first checked item.
		if (mActionMode == null && !mToggleIndeterminate) {
			// Start the CAB using the ActionMode.Callback defined above
			mActionMode = getListView().startActionMode(mActionModeCallback);
            getListView().setItemChecked(position, true);
		}
	}
	
	private static class ContactsAdapter extends CursorAdapter{
    	private LayoutInflater mInflater;
    	public ContactsAdapter(Context context) {
            super(context, null, 0);
            // Get the layout inflater
           	mInflater = LayoutInflater.from(context);
        }

		@Override
		public int getCount() {
			// Reports no rows until a cursor has been swapped in.
			return (getCursor() == null ? 0 : super.getCount());
		}
        
        private class ViewHolder {
        	public ImageView imageView;
    		public TextView txtTitle;
        }
        
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder;
			View view= null;
			// onLoadFinished keeps only rows whose SOURCE_ID is in membres, so each gets a view.
			if (membres.contains(cursor.getLong(DataContactsQuery.SOURCE_ID))) {
				view = mInflater.inflate(R.layout.fcc_list_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.fccAvatar);
			
				holder.txtTitle = (TextView) view.findViewById(android.R.id.text1);
	
				view.setTag(holder);
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (view != null){
	            // load from the background thread the rest of data
				final ViewHolder holder = (ViewHolder) view.getTag();
				final String photoUrl = cursor.getString(DataContactsQuery.PHOTO_THUMBNAIL_DATA);
				final String nom_prenom = cursor.getString(DataContactsQuery.DISPLAY_NAME);

				// Sets the display name 
				holder.txtTitle.setText(nom_prenom);
		        
			    mImageLoader.loadImage(new ImageInfo(ImageInfo.CONTACT_PROVIDER, photoUrl,nom_prenom), holder.imageView);
			}
		}
		
    }
	
	 /**
	  * Theme row height converted to pixels with the display metrics, used as the thumbnail size.
	  */
	 private int getListPreferredItemHeight() {
	        final TypedValue typedValue = new TypedValue();

	        // Resolve list item preferred height theme attribute into typedValue
	        getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);

	        // Create a new DisplayMetrics object
	        final DisplayMetrics metrics = new DisplayMetrics();

	        // Populate the DisplayMetrics
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);

	        // Return theme value based on DisplayMetrics
	        return (int) typedValue.getDimension(metrics);
	    }
	 
	 /**
	     * Decodes and scales a contact's image from a file pointed to by a Uri in the contact's
	     * data, and returns the result as a Bitmap.
	     *
	     * @param photoData The contact's photo Uri.
	     * @param width The desired target width of the output image in pixels.
	     * @param height The desired target height of the output image in pixels.
	     * @return A Bitmap containing the contact's image, resized to fit the provided image size. If
	     * no thumbnail exists, returns null.
	     */
	    private Bitmap loadContactPhotoThumbnail(String photoData, int width, int height) {

	        // Instantiates an AssetFileDescriptor. Given a content Uri pointing to an image file, the
	        // ContentResolver can return an AssetFileDescriptor for the file.
	        AssetFileDescriptor afd = null;

	        // This "try" block catches an Exception if the file descriptor returned from the Contacts
	        // Provider doesn't point to an existing file.
	        Bitmap thumbnailBitmap = null;
	        // An empty photo Uri and a missing file both yield null, so the row keeps whatever the
	        // image fetcher shows for a failed load.
	        if (!TextUtils.isEmpty(photoData)) {
	            try {

	                // Constructs a Uri to the image file from the photo data.
	                final Uri fileUri =
	                        Uri.parse(photoData);

	                // Creates an asset file descriptor for the contact image.
	                afd = getContentResolver().openAssetFileDescriptor(fileUri, "r");

	                // Reads and decodes the file descriptor into a bitmap.
	                final FileDescriptor fileDescriptor = afd.getFileDescriptor();
	                if (fileDescriptor != null) {
	                    // Decoded at the requested size instead of full size, with the fetcher's
	                    // row height as both width and height.
	                    thumbnailBitmap = ImageFetcher.decodeSampledBitmapFromDescriptor(
	                            fileDescriptor, width, height, null);
	                }
	            } catch (FileNotFoundException e) {
	                return null;
	            } finally {
	                // Close the AssetFileDescriptor in a finally block to prevent resource leaks.
	                if (afd != null) {
	                    try {
	                        afd.close();
	                    } catch (IOException ignored) {

	                    }
	                }
	            }
	        }
	        return thumbnailBitmap;
	    }
	    
	    public static class MyDialogFragment extends DialogFragment {

	        public static MyDialogFragment newInstance(String title, String message) {
	        	MyDialogFragment frag = new MyDialogFragment();
	            Bundle args = new Bundle();
	            args.putString("title", title);
	            args.putString("message", message);
	            frag.setArguments(args);
	            return frag;
	        }

	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	            String title = getArguments().getString("title");
	            String message = getArguments().getString("message");

	            return new AlertDialog.Builder(getActivity())
	                    .setTitle(title)
	                    .setMessage(message)
	                    .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            // Closing any error dialog also finishes the hosting activity.
	                            getActivity().finish();
	                        }
	                    }
	                    )
	                    .create();
	        }
	    }
	    
	    private void showDialog(String title, String message) {
	        // Create the fragment and show it as a dialog.
	    	DialogFragment newFragment = MyDialogFragment.newInstance(title, message);
	        newFragment.show(getFragmentManager(), "dialog");
	    }
	    
	    private void sendMessageInBackground(MapLocationMessage message) {
	    	sendInBackground = new AsyncTask<MapLocationMessage, Void, Integer>() {
	    		private final HTTPAuthPost post = new HTTPAuthPost();
	    		
	    		@Override
	    		protected Integer doInBackground(MapLocationMessage... params) {
	    			MapLocationMessage meesage = params[0];
	    			// The same cookie is passed both as sent and as hashed by
	    			// User.hashSearchPassword.
	    			String cookie = meesage.getTempCookie();
	    			return NetworkUtilities.sendMapLocationMessage(getApplicationContext(), 
	    					post,
	    					cookie, 
	    					User.hashSearchPassword(cookie), 
	    					meesage.toJson());
	    		}
	    		
	    		@Override
	    		protected void onPostExecute(Integer resultCode) {
	    			mToggleIndeterminate = false;
	    			setProgressBarIndeterminateVisibility(false);
	    			// 200 shows the sent icon and after one second returns FCC_LIST_RESULT_OK and
	    			// finishes; 401 asks for authentication under request 666 and the send is
	    			// retried in onActivityResult; 417, 502 and 504 show a dialog whose OK
	    			// finishes the activity; any other code finishes at once.
	    			switch (resultCode) {
						case HttpURLConnection.HTTP_OK:
							mSuccededIcon = true;
							invalidateOptionsMenu();
							// Created inside onPostExecute, which runs on the main thread, so the
							// delayed finish also runs there.
							Handler delayed = new Handler();
							delayed.postDelayed(new Runnable() {
								@Override
								public void run() {
									setResult(FCC_LIST_RESULT_OK);
									finish();
								}
							}, 1000);
							break;
						case HttpURLConnection.HTTP_UNAUTHORIZED:
							Intent authenticationIntent = 
							new Intent(FCCListActivity.this, AuthenticationActivity.class);
							startActivityForResult(authenticationIntent, AuthenticationActivity.AUTH_REQUEST_CODE);
							break;
						case 417:
							showDialog(getString(R.string.meesage_send_server_error), 
									getString(R.string.user_not_exist_toast));
							break;
						case HttpURLConnection.HTTP_BAD_GATEWAY:
							showDialog(getString(R.string.meesage_send_server_error), 
									getString(R.string.no_network_connection_toast));
							break;
						case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
							showDialog(getString(R.string.meesage_send_server_error), 
									getString(R.string.network_timeout_toast));
							break;
	    				default:
	    					finish();
	    			}
	    			sendInBackground = null;
	    		}
	    		
	    		@Override
	    		protected void onCancelled(Integer result) {
	    			// Called when onDestroy cancels the task; aborting the request stops the
	    			// network call instead of letting it run to completion.
	    			post.abort();
	    		}
	    	}.execute(message);
	    }
	    
		/**
	     * Handles the contextual action mode for multiple selection
	     * of items in the ListView.
	     */
	    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            getMenuInflater().inflate(R.menu.menu_fcc_list, menu);
	            mode.setTitle(getResources().getString(R.string.action_bar_select_title));
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	            // False tells the framework the action menu was not changed.
	            return false;
	        }
	        
			/**
			 * Called when action mode actions are selected
			 */
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.fcc_action_send:
	                	// Send messages to selected users
	                	Cursor cursor = mAdapter.getCursor();
	                	int count = getListView().getCheckedItemCount();
	                	// The array is sized by the list's checked count, so the number of true
	                	// entries in mSelectedRecorder must equal that count for every slot to be
	                	// filled without overrunning.
	                	Long[] lContactIds = new Long[count];
	                	int index = 0;
	                	for (Map.Entry<Integer, Boolean> entry : mSelectedRecorder.entrySet()) {
	                		if (entry.getValue()) {
	                			// List positions equal cursor positions here, because the adapter
	                			// shows rows in cursor order.
	                			cursor.moveToPosition(entry.getKey());
	                			lContactIds[index++] = cursor.getLong(DataContactsQuery.SOURCE_ID);
	                		}
	            		}
	                	mMessage.setRecipients(lContactIds);
	                	mMessage.createSentTimeUTC();
	                	sendMessageInBackground(mMessage );
	    				if (getActionBar() != null)
	    					getActionBar().setTitle(getResources()
	    							.getString(R.string.action_bar_send_operation));
	                	// Set while the send runs so onItemClick will not start a new action mode;
	                	// onPostExecute clears it.
	                	mToggleIndeterminate = true;
	                	setProgressBarIndeterminateVisibility(true);
	                	// Finishing the mode triggers onDestroyActionMode, which clears
	                	// mActionMode.
	                	mode.finish();
	                    break;
	                default:
	                    break;
	            }
	            return true;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	            mActionMode = null;
	        }

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				final int checkedCount = getListView().getCheckedItemCount();
				// The first check of a new selection clears the record, so entries left over from
				// an earlier action mode are not sent or shown.
				if (checkedCount == 1 && checked) {
					mSelectedRecorder.clear();
				}
				mSelectedRecorder.put(position, checked);
				// The subtitle is rebuilt from every true entry on each change, so the buffer is
				// emptied first; a trailing comma is kept, e.g. "Ann,Bob,".
				if (mSb.length() != 0) {
					mSb.delete(0, mSb.length());
				}
				switch (checkedCount) {
					case 0:
						mode.setSubtitle(null);
						break;
					case 1:
			            mode.setTitle("  "+ getResources()
			            		.getString(R.string.action_bar_one_title)+"  "); 
			            for (Map.Entry<Integer, Boolean> entry : mSelectedRecorder.entrySet()) {
			            	if (entry.getValue()) {
			            		mSb.append(getFirstNameByPosition(entry.getKey())).append(",");
			            	}
			            }
			            mode.setSubtitle("  "+mSb.toString() + "  ");
						break;
					default:
			            mode.setTitle("  "+checkedCount+ " "+getResources()
			            		.getString(R.string.action_bar_many_title)+"  ");
			            for (Map.Entry<Integer, Boolean> entry : mSelectedRecorder.entrySet()) {
			            	if (entry.getValue()) {
			            		mSb.append(getFirstNameByPosition(entry.getKey())).append(",");
			            	}
		            	}
			            mode.setSubtitle("  "+mSb.toString() + "  ");
						break;
				}
			}
			
			/**
			 * Returns the display name up to its first space, searching from index 1, e.g. "Jean
			 * Dupont" gives "Jean". The name must be non-null and non-empty, since substring(0, 1)
			 * on an empty string throws.
			 */
			private String getFirstNameByPosition(int position) {
				final Cursor cursor = mAdapter.getCursor();
				cursor.moveToPosition(position);
				String name = cursor.getString(DataContactsQuery.DISPLAY_NAME);
				int i=1;
				while (i<name.length() && name.charAt(i) != ' ') i++;
				return name.substring(0, i);
			}
			
	    }

}
