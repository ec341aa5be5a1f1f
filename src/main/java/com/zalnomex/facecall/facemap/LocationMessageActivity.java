/*
 * Shows a received location message: it reads the sender number, coordinates, description and send
 * time from the launching extras, puts a marker on a hybrid map, and titles the action bar with
 * the matching contact's name through a contacts loader. When the extras carry a row id of -1, a
 * background task stores the message in LMProvider and looks up the sender among contacts and the
 * app account's raw contacts. It then sends the sender to the server search and adds, updates or
 * converts the contact before refreshing the title and marker icon. mMarker is shared by the
 * loader callback, the task's onPostExecute and the info window, and both callbacks redraw the map
 * through onResetMapMarker. The menu returns mRowId to the caller for deletion, opens street view
 * or starts a reply.
 */
package com.zalnomex.facecall.facemap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NavUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.OSUtils;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.FCCDataCache;
import com.zalnomex.facecall.model.LMProvider;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.nfc.FacecallBeamActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the click listener for the marker's info window and as the callback for the loader
 * that looks up the sender in the contacts.
 */
public class LocationMessageActivity extends Activity implements
        GoogleMap.OnInfoWindowClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

	
	/**
	 * Static, so every instance shares it. The background task also writes it from its worker
	 * thread, hence volatile. The delete action returns whatever value it holds at that moment.
	 */
	private static volatile long mRowId = 0;
	
	/**
	 * Stays null until setUpMapIfNeeded gets a map from the fragment; onResume tries again, and
	 * onResetMapMarker draws nothing while it is null.
	 */
	private GoogleMap mMap;
	private Bundle mBundle;
	/**
	 * Built in onCreate whenever a sender number is present, which is also the only case in which
	 * the loader and the background task that change its icon are started.
	 */
	private MarkerOptions mMarker = null;
	/**
	 * Cleared when no sender number arrives, so the empty-state layout never fetches or configures
	 * the map.
	 */
	private boolean isMapNeeded = true;
	private String mSenderE164 = "";
	/**
	 * Action bar subtitle; it stays null when sync_time is missing or 0.
	 */
	private String mSentTime = null;
	
	/**
	 * Kept so onDestroy can cancel a running task; onPostExecute clears it when the task finishes.
	 */
	private AsyncTask<Bundle, Void, HTTPContactEntry> newLMInBackground = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_location_message);
		
		TextView locDescView = (TextView)findViewById(R.id.loc_desc_text_view);
		
		mBundle = getIntent().getExtras();
		
		if(mBundle != null) {
			
			mSenderE164 = mBundle.getString("sender_mobile_e164", "");
			
			if(TextUtils.isEmpty(mSenderE164)) {
				// Without a sender there is nothing to place or look up, so the empty-status
				// layout replaces the map layout.
				findViewById(R.id.db_empty_status_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.db_data_layout).setVisibility(View.GONE);
				isMapNeeded = false;				
			} else {
				
				// A missing description shows five spaces, which keeps the text view's height.
				locDescView.setText(mBundle.getString("location_description", "     "));
				
				// The value is passed to Date as milliseconds since the epoch; 0 means no time,
				// and the subtitle is then left unset.
				long sentTime = mBundle.getLong("sync_time", 0);
				if(sentTime != 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					mSentTime = sdf.format(new Date(sentTime));
				}
				
				// Anchors the info window at the centre of the marker icon rather than above it.
				mMarker = new MarkerOptions().infoWindowAnchor(0.5f, 0.5f);
				// Coordinates arrive as strings. If one does not parse, the marker keeps no
				// position and no snippet, and onResetMapMarker then skips it.
				try {
					mMarker.position(new LatLng(Double.valueOf(mBundle.getString("loc_latitude")),
							Double.valueOf(mBundle.getString("loc_longitude"))));
					mMarker.snippet(mBundle.getString("location_description", ""));
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				
				// A missing key gives -2. Only -1 starts storing and syncing, and the caller then
				// gets result code 556 unless a later action sets another. A re-created screen
				// keeps the row id of the message it stored, and does not store it again.
				if(savedInstanceState == null)
					mRowId = mBundle.getLong("sender_row_id", -2);
				if(mBundle.getLong("sender_row_id", -2) == -1) {
					setResult(LMListActivity.ADD_NEW_MESSAGE);
					if(savedInstanceState == null)
						addNewLMInBackground(mBundle);
				}
				
				// Configures the map before the loader result arrives, so onLoadFinished can draw
				// the marker straight away.
				setUpMapIfNeeded();
								
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The loader starts only when a sender number is known; it is passed as the phone filter
		// and read back in onCreateLoader.
		if(!TextUtils.isEmpty(mSenderE164)) {
			
			Bundle bundle = new Bundle();
			bundle.putString("phone", mSenderE164);
			// initLoader reuses a loader that already exists for this id, so a re-created screen
			// does not query again.
			getLoaderManager().initLoader(ContactsQuery.QUERY_ID, bundle, this);
			
		}
		
		if(!TextUtils.isEmpty(mSentTime)
				&& getActionBar() != null) {
			getActionBar().setSubtitle(mSentTime);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lm_message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = true;
		  switch (item.getItemId()) {
		    
		  	case android.R.id.home:
		  		NavUtils.navigateUpFromSameTask(this);
		  		break;
		  	case R.id.action_lm_delete_message:
		  		// Returns mRowId in the result so the caller can act on that row; this activity
		  		// deletes nothing itself.
		  		if(!TextUtils.isEmpty(mSenderE164)) {
		  			Intent resultIntent = new Intent();
		  			resultIntent.putExtra("sender_row_id", mRowId);
		  			setResult(LMListActivity.MESSAGE_DELETED, resultIntent);
			  		finish();
		  		}
		  		break;
		  	case R.id.action_lm_street_view:
		  		if(!TextUtils.isEmpty(mSenderE164)) {
			  		Intent iStreetView = new Intent(this, StreetViewActivity.class);
			  		// Forwards the same extras, so StreetViewActivity reads the same coordinate
			  		// keys.
			  		iStreetView.replaceExtras(mBundle);
			  		startActivityForResult(iStreetView,11);
		  		}
		  		break;
		  	case R.id.action_lm_reply_to:
		  		if(!TextUtils.isEmpty(mSenderE164)) {
			  		
		  			// When the app with that package is installed, an smsto: SENDTO intent is
		  			// restricted to it; otherwise the generic SMS composer is opened by MIME type
		  			// with the number as address. A toast appears in either case when no activity
		  			// takes the intent.
		  			if(OSUtils.appInstalledOrNot(this,"com.whatsapp"))
			  		{
			  			Uri smsUri = Uri.fromParts("smsto", mSenderE164, null);
			    		Intent whatsupIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
			    		whatsupIntent.setPackage("com.whatsapp");
			    		 
			    		try {
			    			startActivity(whatsupIntent);
			    		}catch (android.content.ActivityNotFoundException ex) {
			    			Toast.makeText(this, getString(R.string.no_sms_activity),Toast.LENGTH_SHORT).show();
			    		}
			  		} else {
			  			Intent sms = new Intent(Intent.ACTION_VIEW);
			  			sms.putExtra("address", mSenderE164);
			  			sms.setType("vnd.android-dir/mms-sms");
			  			try {
			  				startActivity(sms);
			  			} catch(ActivityNotFoundException anf) {
			  				Toast.makeText(this, getString(R.string.no_sms_activity),Toast.LENGTH_SHORT).show();
			  			}
			  		}
		  		}
		  		break;
		  	default :
		  		bReturn = super.onOptionsItemSelected(item);
		  }
		return bReturn;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(newLMInBackground != null) {
			// cancel(true) interrupts the worker and leads to onCancelled, which aborts the
			// pending HTTP post.
			newLMInBackground.cancel(true);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if(id == ContactsQuery.QUERY_ID) {
			// PhoneLookup matches by number. The selection drops entries without a display name or
			// without a phone number, the same filter the background task uses.
			Uri contactLookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(args.getString("phone")));
			loader = new CursorLoader(this,
					contactLookupUri, 
					ContactsQuery.PROJECTION, 
					"display_name<>'' AND has_phone_number=1", null, null);
		}
		// Returns null for any id other than the contacts query.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == ContactsQuery.QUERY_ID) {
			ActionBar bar = getActionBar();
			// With no match, the raw E.164 number becomes the title.
			if(data.moveToFirst()) {
				
				if(bar != null)	{
					bar.setTitle(data.getString(ContactsQuery.DISPLAY_NAME_PRIMARY));
				}
				String photoUri = data.getString(ContactsQuery.PHOTO_URI);
				if(photoUri != null) {
					
					// Decoded synchronously on the main thread, scaled to ICON_ON_MAP_SIZE on both
					// sides.
					Bitmap bitmap = getBitmapFromUrl(photoUri);
					
					if(bitmap != null) {
						mMarker.icon(BitmapDescriptorFactory
								.fromBitmap(bitmap));
					}
				}
			} else {
				if(bar != null) {
					bar.setTitle(mSenderE164);
				}
			}
			// Redraws whether or not a contact matched, so the marker appears even for an unknown
			// sender.
			onResetMapMarker(mMarker);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Tapping the info window opens navigation to the marker's position.
		startNavigate(marker.getPosition());
	}

	private void setUpMapIfNeeded() {
		if(isMapNeeded && mMap == null) {
			// getMap() returns null while the map is not yet available; mMap then stays null and
			// the next onResume tries again.
			mMap = ((MapFragment) getFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if(mMap != null) {			
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				mMap.getUiSettings().setZoomControlsEnabled(false);
				// The custom adapter supplies the whole window, including the navigation button.
				mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				mMap.setOnInfoWindowClickListener(this);
			}
		}
	}
	
	private void onResetMapMarker(MarkerOptions markerOptions) {
		if(mMap != null) {
			// Clearing first keeps repeated redraws from the loader and the task from stacking
			// markers.
			mMap.clear();
			// A message without a valid position gets no marker.
			if(markerOptions != null && markerOptions.getPosition() != null) {
				mMap.addMarker(markerOptions);
				// Centres on the marker at zoom level 14.
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						markerOptions.getPosition(), 14));
			}
		}
	}
	
	private void startNavigate(LatLng destination) {
		// For latitude 1.5 and longitude 2.5 this builds "geo:1.5,2.5?q=1.5,2.5", centring on the
		// point and also searching for it so a pin is shown.
		String geoQuery = destination.latitude + ","
				+ destination.longitude + "?q=" 
				+ destination.latitude + "," 
				+ destination.longitude ;
		Intent navigate = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("geo:"+ geoQuery));
		startActivity(navigate);
	}
	
	/**
	 * Inflates one view in the constructor and refills it for every marker instead of inflating
	 * per call.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private final View mWindow;
		
		private TextView titleUi;
		private TextView locationDescUi;
		
		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(
					R.layout.map_info_window, null);
			
			titleUi = ((TextView) mWindow
					.findViewById(R.id.map_info_title));
			locationDescUi = ((TextView) mWindow
					.findViewById(R.id.map_info_snippet));
			
			ImageButton navButton = (ImageButton)mWindow.findViewById(R.id.imb_map_nav);
			navButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                	// Uses mMarker's position rather than the clicked marker's; this screen draws
                	// only that one marker.
                	startNavigate(mMarker.getPosition());
                }
            }); 
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			
			String title = marker.getTitle();
            if (title != null) {
                titleUi.setText(title);
            } else {
            	titleUi.setText("");
            }
            
            String snippet = marker.getSnippet();
            if (snippet != null) {
            	locationDescUi.setText(snippet);
            } else {
            	locationDescUi.setText("");
            }

			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}
	
	
	/**
	 * Opens the photo URI through the content resolver and decodes a downsampled bitmap. It
	 * returns null when the file cannot be found, and the descriptor is closed in finally on every
	 * path.
	 */
	private Bitmap getBitmapFromUrl(String photoUri) {		
		
		AssetFileDescriptor afd = null;
		Bitmap result = null;
		try {
			Uri thumbUri = Uri.parse(photoUri);
			afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			FileDescriptor fileDescriptor = afd.getFileDescriptor();
			if(fileDescriptor != null) {
				result = ImageResizer.decodeSampledBitmapFromDescriptor(
						fileDescriptor, Constants.ICON_ON_MAP_SIZE, Constants.ICON_ON_MAP_SIZE, null);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}		
	
	/**
	 * Called from onCreate only on a fresh start with row id -1, so each message is stored at most
	 * once.
	 */
	private void addNewLMInBackground(Bundle args) {
		
		newLMInBackground = new AsyncTask<Bundle, Void, HTTPContactEntry>() {
			
			final private HTTPAuthPost post = new HTTPAuthPost();
			
			@Override
			protected HTTPContactEntry doInBackground(Bundle... params) {
				
				// Stays null for no account, cancellation or no readable contact; onPostExecute
				// then changes nothing.
				HTTPContactEntry selectedContact = null;				
				Bundle bundle = params[0];
				
				long contactId = 0;
				long rawContactId = 0;
				
				String phoneNumberE164 = bundle.getString("sender_mobile_e164");
				
				Context appContext = getApplicationContext();
				AccountManager accountManager = AccountManager.get(appContext);
				Account[] accounts = accountManager.getAccountsByType("com.zalnomex.facecall");
				// With no account of this type the task returns before storing anything, so mRowId
				// keeps the -1 from the extras.
				if(accounts.length < 1) {
					return selectedContact;
				} 

				final ContentResolver resolver = appContext.getContentResolver();
				
				// mRowId is set from the worker thread, so a delete chosen before this point still
				// returns -1.
				mRowId = saveLocationMessageInfoInLMProvider(resolver, bundle);
				
				final Account account = accounts[0];
				final long groupId = ContactManager.
						ensurePhotoCallGroupExists(appContext, account);
					
				Uri contactLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
						Uri.encode(phoneNumberE164));
				
				Cursor c  = resolver.query(contactLookupUri,
						ContactsQuery.PROJECTION,
						"display_name<>'' AND has_phone_number=1", null, null);
				
				FaceCallContact contactToSync = null;
				
				try {
					// The first matching contact gives the id, name and photo; the type records
					// whether a photo exists.
					if(c != null && c.moveToFirst()) {
						
						contactId = c.getLong(ContactsQuery.ID);
						contactToSync = new FaceCallContact(phoneNumberE164, 
								phoneNumberE164,
								c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY),
								c.getString(ContactsQuery.PHOTO_URI));

						if(c.getString(ContactsQuery.PHOTO_URI) 
								== null) {
							contactToSync.setContactType(FacecallBeamActivity.TYPE_CONTACT_PROVIDER_NO_ICON);
						} else {
							contactToSync.setContactType(FacecallBeamActivity.TYPE_CONTACT_PROVIDER_ICON);
						}
					}
				} finally {
					if(c != null) {
						c.close();
					}
				}
				
				// A contact that already has a raw contact under the app account becomes a
				// FaceCall contact carrying its server id and sync version; no matching contact at
				// all means type TYPE_UNKNOWN with only the number.
				if(contactId != 0) {
						
					c = resolver.query(
							FacecallBeamActivity.UserGroupQuery.CONTENT_URI,
							FacecallBeamActivity.UserGroupQuery.PROJECTION,
							"account_type='com.zalnomex.facecall' AND contact_id=?",
							new String[] {String.valueOf(
									contactId)},
							null);
					try {
						if(c != null && c.moveToFirst()) {
							rawContactId = c.getLong(FacecallBeamActivity.UserGroupQuery.COLUMN_RAW_ID);
							contactToSync.setContactType(FacecallBeamActivity.TYPE_FACECALL_CONTACT);
							contactToSync.setServerId(c.getLong(FacecallBeamActivity.UserGroupQuery.COLUMN_SOURCE_ID));
							contactToSync.setSyncVersion(c.getInt(FacecallBeamActivity.UserGroupQuery.COLUMN_WATER_MARK));
						}
					} finally {
						if(c != null) {
							c.close();
						}
					}
				} else {
					contactToSync = new FaceCallContact(phoneNumberE164, 
							phoneNumberE164,
							null,
							null);
					contactToSync.setContactType(FacecallBeamActivity.TYPE_UNKNOWN);
					
				}
				
				// Checked before the network call, so a cancelled task does no server work.
				if(isCancelled()) {
					return null;
				}
				
				Gson gson = new Gson();							
				// The contact, including its type and any server id, is serialised to JSON as the
				// search payload.
				final String deviceContact = gson.toJson(contactToSync);				
				
				SharedPreferences pref = appContext.getSharedPreferences(
						"facecallshared", Context.MODE_PRIVATE);
				
				final String userName = pref.getString("usernamekey", "");
				// A missing country code gives 0, which is passed to getMobile for formatting.
				final Long countryCodeInLong = pref.getLong(
						"usercoutrycode", 0);
			
				List<FaceCallContact> searchedContactsResult = null;
				
				final BatchOperation batchOperation = new BatchOperation(resolver);
				Uri newContact = null;
				long resultServerId;
					try {
						searchedContactsResult = NetworkUtilities.SearchSync(post,
								appContext, userName, User.hashSearchPassword(userName), deviceContact);
					} catch (IOException e) {
						// A network failure returns a TYPE_SERVER_ERR entry, which onPostExecute
						// ignores because it only acts on TYPE_FACECALL_CONTACT.
						selectedContact = new HTTPContactEntry(FacecallBeamActivity.TYPE_SERVER_ERR);
						return selectedContact;
					}
					
					if(isCancelled()) {
						return null;
					}
				
					// Only a single search hit is acted on. With any other count, the contact is
					// read through the existing raw contact id and the local server id.
					if (searchedContactsResult != null && 
							searchedContactsResult.size() == 1) {
						
						FaceCallContact syncedFCC = searchedContactsResult.get(0);
						resultServerId = syncedFCC.getServerId();
						
							// Three cases: an unknown sender gets a new raw contact, an existing
							// FaceCall contact is updated, and a plain contacts entry has its raw
							// contacts converted.
							if(contactToSync.getContactType() == FacecallBeamActivity.TYPE_UNKNOWN) {
								
								boolean isContactAdded = ContactManager.addContact(appContext, account.name, 
										syncedFCC, syncedFCC.getMobile(countryCodeInLong),
										null, groupId, true, batchOperation);
								if(isContactAdded) {
									// The batch must run before lookupRawContact, or the new raw
									// contact would not exist yet.
									batchOperation.execute();
									rawContactId = ContactManager.lookupRawContact(resolver, syncedFCC.getServerId());
									newContact = ContactsContract.RawContacts.getContactLookupUri(resolver, 
											ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 
													rawContactId));
								} else {
									selectedContact = new HTTPContactEntry(Constants.DOWNLOAD_ICON_FAILED);
									return selectedContact;
								}
								
							} else if (contactToSync.getContactType() == FacecallBeamActivity.TYPE_FACECALL_CONTACT) {
								ContactManager.updateContact(appContext, resolver, syncedFCC,
										syncedFCC.getMobile(countryCodeInLong), null, true,
										rawContactId, batchOperation);
								
								batchOperation.execute();
								
								newContact = ContactsContract.RawContacts.getContactLookupUri(resolver, 
										ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 
												rawContactId));
							} else {
								
								// Collects every raw contact id of the contact so the conversion
								// can cover them all.
								List<Long> rowContactIds = new ArrayList<Long>();
								
								Cursor cRowId = resolver.query(
										ContactsContract.RawContacts.CONTENT_URI,
										new String[] {ContactsContract.RawContacts._ID},
										ContactsContract.RawContacts.CONTACT_ID + "=?",
										new String[]{String.valueOf(contactId)},
										null);
								
								
								try {
									while(cRowId.moveToNext()) {
										rowContactIds.add(cRowId.getLong(0));
									}
								} finally {
									if(cRowId != null) {
										cRowId.close();
									}
								}
								
								
								String simCountryIso = ((TelephonyManager) appContext
										.getSystemService(Context.TELEPHONY_SERVICE))
										.getSimCountryIso().toUpperCase(Locale.US);
								
								// Without a SIM country, fall back to the default locale, then to "US".
								if(TextUtils.isEmpty(simCountryIso)) {
									final Locale locale = Locale.getDefault();
									simCountryIso = locale.getCountry();
									if(TextUtils.isEmpty(simCountryIso)) {
										simCountryIso = "US";
									}
								}
								
								// The country calling code derived from the ISO code formats the
								// mobile number for the converted contact.
								long iso2CCC = PhoneNumberUtils
										.getCountryCodeForCountryIso(simCountryIso);
								
								I2conContact i2con = new I2conContact(syncedFCC.getDisplayName(),
				                		syncedFCC.getMobile(iso2CCC), syncedFCC.getImageKey(),
				                		syncedFCC.getServerId(), syncedFCC.getSyncVersion());
								
								i2con.setLocation(syncedFCC.getLatitude(), syncedFCC.getLongitude());
								i2con.setLocationDescription(syncedFCC.getLocationDescription());
								
								newContact = ContactManager.convertProviderToFaceCallContact(appContext, resolver, 
										account.name, i2con,
										rowContactIds, groupId, batchOperation);
								
								// A failed conversion ends the task with a DOWNLOAD_ICON_FAILED
								// entry, which leaves the screen unchanged.
								if(newContact == null) {
									selectedContact = new HTTPContactEntry(Constants.DOWNLOAD_ICON_FAILED);
									return selectedContact;
								}
							}
					} else {
						newContact = ContactsContract.RawContacts.getContactLookupUri(resolver, 
								ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 
										rawContactId));
						resultServerId = contactToSync.getServerId();
					}
					// The contact is read back through its lookup URI; if several rows come back,
					// the last one wins. Its type is then set so that onPostExecute applies it.
					if(newContact != null) {
						c = resolver.query(newContact, ContactsQuery.PROJECTION,
								null, null, null);
						try {
							while (c.moveToNext()) {		
								selectedContact = new HTTPContactEntry(
										c.getLong(ContactsQuery.ID),
										c.getString(ContactsQuery.LOOKUP_KEY),
										c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY),
										c.getString(ContactsQuery.PHOTO_URI),
										new FCCDataCache(resultServerId));
							}
							if(selectedContact != null) {
								selectedContact.setContactType(FacecallBeamActivity.TYPE_FACECALL_CONTACT);
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
					}
				return selectedContact;
			}
			
			@Override
			protected void onPostExecute(HTTPContactEntry selectedContact) {
				
				// Cleared first so a later onDestroy does not cancel a task that has already
				// finished.
				newLMInBackground = null;

				// Only a synced contact changes the title and marker icon; the loader's earlier
				// result stays in place otherwise.
				if(selectedContact != null &&
						selectedContact.getContactType() == FacecallBeamActivity.TYPE_FACECALL_CONTACT) {
					
					if(getActionBar() != null)
						getActionBar().setTitle(selectedContact.displayName);
					
						String photoUri = selectedContact.photoURI;
						if(photoUri != null) {
							Bitmap bitmap = getBitmapFromUrl(photoUri);
							if(bitmap != null) {
								mMarker.icon(BitmapDescriptorFactory
										.fromBitmap(bitmap));
							}
						}
					onResetMapMarker(mMarker);
				}
			}
			
			@Override
			protected void onCancelled(HTTPContactEntry result) {
				// Aborts the HTTP post if it is still running, so a cancelled search does not wait
				// on the network.
				if(!post.isAborted()) {
					post.abort();
				}
			}
			
			// Inserts the message into LMProvider and returns the id parsed from the new row's
			// URI.
			private long saveLocationMessageInfoInLMProvider(ContentResolver resolver,
					Bundle bundle) {
				
				ContentValues values = new ContentValues();
				values.put("sender", 
						bundle.getString("sender_mobile_e164"));
					// The date is stored as the raw epoch-millisecond value and the coordinates as
					// the original strings.
					values.put("date", 
							bundle.getLong("sync_time"));
					values.put("latitude",
							bundle.getString("loc_latitude"));
					values.put("longitude",
							bundle.getString("loc_longitude"));
					values.put("description",
							bundle.getString("location_description"));
				Uri messageUri = resolver.insert(
							LMProvider.CONTENT_URI,
							values);
				return ContentUris.parseId(messageUri);
			}
		}.execute(args);
	}
}
