/*
 * Shows a contact's location as a marker on an embedded map, or a placeholder page with a sync
 * button when the contact has no coordinates. onCreate reads the location from the arguments, sets
 * the shared isAddressExist flag, and may start a background refresh once the last sync time is
 * older than the fetch frequency. onCreateView puts either NoAddressFragment or a
 * SupportMapFragment into the child container. A back stack listener swaps the placeholder for a
 * map after a sync has found coordinates, and setUpMapIfNeeded builds the marker whenever the map
 * becomes available. The location fields are static, so the nested NoAddressFragment's callback
 * writes them directly.
 */
package com.zalnomex.facecall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.bitmap.util.ImageResizer;
import com.zalnomex.facecall.controller.MapFragmentCallBack;
import com.zalnomex.facecall.facemap.SyncMapInfoTask;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

public class CardBackMapFragment extends Fragment implements
		GoogleMap.OnInfoWindowClickListener {

	public final static String TAG = "CardBackMapFragment";

	private MarkerOptions mMarker;
	/**
	 * Static, so these values are shared by every instance and by NoAddressFragment's sync
	 * callback; onCreate resets the position to null before reading new arguments.
	 */
	private static LatLng mMarkerPositionContactLocation = null;
	private static String mMarkerSnippetContactLocationDesc = null;
	/**
	 * Chooses the page that onCreateView adds and the branch that the back stack listener takes;
	 * sync callbacks set it to true once coordinates arrive.
	 */
	public static boolean isAddressExist = true;
	private String mImageProviderUrl = null;

	private SupportMapFragment mapFragment = null;

	private GoogleMap mMap = null;

	private String mMarkerTitleContactDisplayName = null;

	private SyncMapInfoTask syncInBackground = null;

	public static CardBackMapFragment newInstance(Bundle arguments) {
		CardBackMapFragment f = new CardBackMapFragment();
		f.setArguments(arguments);
		return f;
	}

	private long mContactServerId = 0;
	/**
	 * Set when the listener commits a new map fragment. The commit itself changes the back stack
	 * again, and on that second call the listener runs setUpMapIfNeeded and clears the flag.
	 */
	private boolean loadMapFragmentFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mMarkerPositionContactLocation = null;
		if (args != null) {
			mContactServerId = args.getLong("serverId");
			mMarkerTitleContactDisplayName = args
					.getString("contactName");
			mImageProviderUrl = args.getString("ImageUrl");

			mMarkerSnippetContactLocationDesc = args.getString(
					DB.EXTRA_MAP_LOCATION_DESC,
					"");
			
			// Missing keys default to "0". If only the longitude fails to parse, the latitude
			// already parsed is kept, so "25.03" and "x" give (25.03, 0) and still count as an
			// address.
			double latitude = 0;
			double longitude = 0;
			try {
				latitude = Double.valueOf(args.getString(
						DB.EXTRA_MAP_LATITUDE, "0"));
				longitude = Double.valueOf(args.getString(
						DB.EXTRA_MAP_LONGITUDE, "0"));
			} catch (NumberFormatException nfe) {
			}
			// Only the exact pair (0, 0) is treated as no address; one zero coordinate alone still
			// places a marker.
			if (latitude == 0 && longitude == 0) {
				isAddressExist = false;
			} else {
				mMarkerPositionContactLocation = new LatLng(latitude, longitude);
				isAddressExist = true;
			}

			String syncTime = args.getString(
					DB.EXTRA_MAP_LOCATION_SYNC_TIME, "");
			// syncTime holds epoch milliseconds, compared with Date.getTime(). With a sync time of
			// 1000 and a frequency F, a refresh starts once the clock passes 1000 + F. An empty
			// value never triggers a refresh.
			if (!TextUtils.isEmpty(syncTime)) {
				// Refresh the location when the last sync is older than one week
				if ((Long.valueOf(syncTime) + Constants.CONTACT_MAP_FETCH_FREQUENCY) < (new Date())
						.getTime()) {
					syncInBackground = new SyncMapInfoTask(getActivity(),
							new MapFragmentCallBack() {

								@Override
								public void onPostExecute(FaceCallContact fcc) {
									// Only sync code 4 brings new coordinates. Other codes leave
									// the current marker or page as it is.
									if (fcc.getSyncCode() == 4) {
										mMarkerPositionContactLocation = new LatLng(
												fcc.getLatitude(),
												fcc.getLongitude());
										mMarkerSnippetContactLocationDesc = fcc
												.getLocationDescription();
										onNewMapMarker();
										// A "no address" page gives way to the map, as after a
										// manual sync.
										if (!isAddressExist) {
											isAddressExist = true;
											getChildFragmentManager().popBackStack();
										}
									}
									// Clearing the reference means onDestroy only cancels a task
									// that is still running.
									syncInBackground = null;
								}
							});
					syncInBackground.execute(mContactServerId);
				}
			}
		}

		getChildFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					@SuppressLint("NewApi")
					public void onBackStackChanged() {
						// mapFragment is null only when onCreateView took the no-address branch,
						// so this branch runs after a sync pops the placeholder page.
						if (isAddressExist && (mapFragment == null)) {
							mapFragment = SupportMapFragment.newInstance();
							if (mMap != null) {
								mMap.clear();
								mMap = null;
							}
							FragmentTransaction ft = getChildFragmentManager()
									.beginTransaction();
							ft.add(R.id.map_fragment_container, mapFragment,
									"mapFragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							ft.addToBackStack(null);
							ft.commit();
							loadMapFragmentFlag = true;
						} else if (loadMapFragmentFlag) {
							setUpMapIfNeeded();
							loadMapFragmentFlag = false;
						}
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_card_back_fcc_map, container, false);
		FragmentTransaction ft = getChildFragmentManager()
				.beginTransaction();
		if (!isAddressExist) {

			ft.replace(R.id.map_fragment_container, NoAddressFragment.newInstance(
					mContactServerId, mMarkerTitleContactDisplayName), "NoAddressFragment");
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack("NoAddressFragment");
			ft.commit();

		} else {
			// Dropping the old map makes setUpMapIfNeeded fetch the map of this new fragment
			// instead of reusing a stale one.
			mapFragment = SupportMapFragment.newInstance();
			if (mMap != null) {
				mMap.clear();
				mMap = null;
			}
			ft.replace(R.id.map_fragment_container, mapFragment, "mapFragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		}
		return rootView;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		startNavigate(marker.getPosition());
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(syncInBackground != null){
			syncInBackground.cancel(true);
		}
	}

	/**
	 * Runs from onResume and from the back stack listener. It does nothing once mMap is set, so
	 * the marker is added only once per map fragment.
	 */
	private void setUpMapIfNeeded() {
		if (mapFragment != null && mMap == null) {

			// getMap can return null while the map is not ready; mMap then stays null and a later
			// call tries again.
			mMap = mapFragment.getMap();

			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				mMarker = new MarkerOptions()
						.title(mMarkerTitleContactDisplayName)
						.snippet(mMarkerSnippetContactLocationDesc)
						.infoWindowAnchor(0.5f, 0.5f);

				// Only content URIs become the marker icon. Anything else keeps the default marker.
				if (mImageProviderUrl != null
						&& mImageProviderUrl.startsWith("content")) {
					Bitmap bitmap = getBitmapFromUrl(getActivity(),
							mImageProviderUrl, Constants.ICON_ON_MAP_SIZE);
					if (bitmap != null)
						mMarker.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				}
				// With no position, setUpMap skips adding the marker and the camera keeps its
				// default view; otherwise it centres at zoom 14.
				if (mMarkerPositionContactLocation != null) {
					mMarker.position(mMarkerPositionContactLocation);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							mMarkerPositionContactLocation, 14f));
				}
				setUpMap(mMarker);
			}
		}
	}

	/**
	 * Opens the URI read-only through the content resolver and decodes it with ImageResizer within
	 * an iconSize by iconSize bound. It returns null for an empty URL, a FileNotFoundException or
	 * a null descriptor.
	 */
	static public Bitmap getBitmapFromUrl(Context context, String avatarUrl,
			int iconSize) {
		Bitmap avatarBitmap = null;
		if (!TextUtils.isEmpty(avatarUrl)) {
			AssetFileDescriptor fd = null;
			try {
				Uri bitmapUri = Uri.parse(avatarUrl);
				fd = context.getContentResolver().openAssetFileDescriptor(
						bitmapUri, "r");
				FileDescriptor fileDescriptor = fd.getFileDescriptor();
				if (fileDescriptor != null) {
					avatarBitmap = ImageResizer.decodeSampledBitmapFromDescriptor(
							fileDescriptor, iconSize, iconSize, null);
				}
			} catch (FileNotFoundException e) {

			} finally {
				// The descriptor is closed even when decoding fails; any close error is ignored.
				if (fd != null)
					try {
						fd.close();
					} catch (IOException e) {

					}
			}
		}
		return avatarBitmap;
	}

	/**
	 * Inflates a single window view per adapter and refills its two text fields for each marker
	 * shown.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;
		private TextView titleUi;
		private TextView locationDescUi;

		CustomInfoWindowAdapter() {
			mWindow = getActivity().getLayoutInflater().inflate(
					R.layout.map_info_window, null);
			titleUi = ((TextView) mWindow.findViewById(R.id.map_info_title));
			locationDescUi = ((TextView) mWindow.findViewById(R.id.map_info_snippet));
			ImageButton buttonNav = ((ImageButton) mWindow
					.findViewById(R.id.imb_map_nav));
			buttonNav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Navigates to the position held in mMarker, not the position of the marker
					// that was clicked.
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
			// getInfoWindow always returns a full window, so this method is never needed and
			// returns null.
			return null;
		}

	}

	/**
	 * Requires a non-null mMap. It adds the marker only when its options carry a position and
	 * routes info window clicks to onInfoWindowClick.
	 */
	private void setUpMap(MarkerOptions markerOpt) {
		final UiSettings settings = mMap.getUiSettings();
		settings.setZoomControlsEnabled(false);
		mMap.setBuildingsEnabled(true);
		if (markerOpt != null && markerOpt.getPosition() != null)
			mMap.addMarker(markerOpt);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);
	}

	/**
	 * clear() removes every marker, so the marker is added again at the new position with the new
	 * snippet. mMarker exists here because mMap is set only in setUpMapIfNeeded, which also builds
	 * mMarker.
	 */
	private void onNewMapMarker() {
		if (mMap != null) {
			mMap.clear();
			if (mMarkerPositionContactLocation != null) {
				mMarker.position(mMarkerPositionContactLocation);
				mMarker.snippet(mMarkerSnippetContactLocationDesc);
				mMap.addMarker(mMarker);
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						mMarkerPositionContactLocation, 14f));
			}
		}
	}

	/**
	 * For (25.03, 121.56) this builds "geo:25.03,121.56?q=25.03,121.56" and hands it to any app
	 * that handles geo URIs.
	 */
	private void startNavigate(LatLng mapMarkerPosition) {
		final String uriStr = "geo:" + mapMarkerPosition.latitude + ","
				+ mapMarkerPosition.longitude + "?q="
				+ mapMarkerPosition.latitude + "," + mapMarkerPosition.longitude;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
		startActivity(intent);
	}

	/**
	 * Placeholder page with a sync button. It sits in the parent's child back stack, so popping it
	 * hands control back to the parent's back stack listener.
	 */
	public static class NoAddressFragment extends Fragment {

		Fragment fragment;
		private ProgressBar bSyncProgressBar = null;
		private ImageButton bSyncAddress = null;
		
		private long argContactServerId = 0;
		private String argsDiaplyName = "";

		/**
		 * The keys "contactServerId" and "contantName" must match the ones that onCreate reads.
		 */
		static NoAddressFragment newInstance(long contactServerId, String contactName) {
			NoAddressFragment f = new NoAddressFragment();

			Bundle args = new Bundle();
			args.putLong("contactServerId", contactServerId );
			args.putString("contantName", contactName );
			f.setArguments(args);

			return f;
		}
		
		private SyncMapInfoTask localSyncInBackground = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (getArguments() != null) {
				argContactServerId = getArguments().getLong("contactServerId");
				argsDiaplyName = getArguments().getString("contantName", "");
			}
			fragment = this;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View noAddressView = inflater.inflate(
					R.layout.fragment_card_back_fcc_map_no_address, container, false);
			bSyncProgressBar = (ProgressBar) noAddressView
					.findViewById(R.id.progress_bar_sync_address);
			bSyncProgressBar.setVisibility(View.GONE);
			bSyncAddress = (ImageButton) noAddressView
					.findViewById(R.id.button_sync_address);
			bSyncAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The progress bar replaces the button until the callback swaps them back, so
					// the button can't start a second sync while one is running.
					bSyncProgressBar.setVisibility(View.VISIBLE);
					bSyncAddress.setVisibility(View.GONE);

					localSyncInBackground = new SyncMapInfoTask(getActivity(),
							new MapFragmentCallBack() {

								@Override
								public void onPostExecute(FaceCallContact fcc) {
									bSyncProgressBar.setVisibility(View.GONE);
									bSyncAddress.setVisibility(View.VISIBLE);
									
									localSyncInBackground = null;
					
									// Sync code 4 stores the new location in the parent's static
									// fields. Popping the back stack then lets the parent's
									// listener add the map, which reads those fields.
									if (fcc.getSyncCode() == 4) {
										mMarkerPositionContactLocation = new LatLng(
												fcc.getLatitude(),
												fcc.getLongitude());
										mMarkerSnippetContactLocationDesc = fcc
												.getLocationDescription();
										isAddressExist = true;
										getFragmentManager().popBackStack();
									} else if (fcc.getSyncCode() == HttpURLConnection.HTTP_OK){
										// HTTP_OK (200) without code 4 means the sync finished but
										// returned no location, so the toast starts with the
										// contact's name.
										Toast.makeText(getActivity(),
												argsDiaplyName + " " + getString(R.string.no_address_result),
												Toast.LENGTH_SHORT).show();
									} else {
										// Any other code is reported as a network timeout.
										Toast.makeText(getActivity(),
												getString(R.string.network_timeout_toast),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					localSyncInBackground.execute(argContactServerId);
				}
			});

			return noAddressView;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// A task that is still running is cancelled with interruption; a finished one has
			// already cleared this field.
			if(localSyncInBackground != null){
				localSyncInBackground.cancel(true);
			}

		}

	}
}
