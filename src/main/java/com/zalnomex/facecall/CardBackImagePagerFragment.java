/*
 * Shows the back of one contact card inside a pager: the contact's name and image, the labelled
 * phone number, the latest call log entry for that number, and buttons to call, send a message,
 * look the number up on the FaceCall server or search Google+. Setup values travel from
 * newInstance through the arguments Bundle into onCreate. The attached activity must implement
 * CardBackImagePagerCallBack: it supplies the image drawable and receives new images and the first
 * page's views. A CursorLoader started in onActivityCreated fetches the newest call row, which
 * onLoadFinished binds. A server lookup runs in FetchServerIdTask, which may convert the local
 * contact before onPostExecute hands a new image to the listener or shows a MyDialogFragment;
 * mFetchTask is non-null while a lookup is in flight.
 */
package com.zalnomex.facecall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.CallLogQuery;
import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.customViews.ActionItem;
import com.zalnomex.facecall.customViews.QuickAction;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CardBackImagePagerFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Zero-based position of this page; the indicator shows it one-based, and only page 0 hands
	 * its views to the listener.
	 */
	private int mPageNumber;
	private int mTotalPages;
	/**
	 * Compared with the ImageInfo constants to choose where the name appears and whether the
	 * Google+ button shows.
	 */
	private int mContactType;
	private String mImageUrl;
	private TextView callLogs_txt1, mNameView;
	private ImageView callLogs_icon, mImageView;
	private ImageButton mIBSearchFcc = null;
	/**
	 * mPhoneNumberAsType is the number as received and is only displayed on the call button;
	 * mPhoneNumber holds its dialable characters and is what the call, the SMS actions, the call
	 * log query and the server lookup use.
	 */
	private String mPhoneNumberAsType, mPhoneNumber, mContactName, mLabel;
	private FrameLayout topLevelLayout;
	private CardBackImagePagerCallBack mListener;
	/**
	 * Starts as the argument value and may be replaced in the background task by the id of the
	 * converted contact, which onPostExecute then reports.
	 */
	private long mContactId;
	/**
	 * Formats call log timestamps as two-digit month and day, three spaces, then 24-hour time with
	 * seconds, in the default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd   HH:mm:ss",
			Locale.getDefault());
	/**
	 * Non-null only while a server lookup runs; the search click handler and
	 * fetchContactPhonesInI2con check it so one lookup runs at a time, and onPostExecute and
	 * onCancelled reset it.
	 */
	private FetchServerIdTask mFetchTask = null;

	/**
	 * Request code for the Google+ activity, matched in onActivityResult.
	 */
	private static final int GPLUS_REQUEST = 400;

	/**
	 * Packs all page data into the arguments Bundle so it survives fragment recreation; the keys
	 * must match those read back in onCreate.
	 */
	public static CardBackImagePagerFragment newInstance(int pageNumber,
			int totalPages, int contactType, long contactId,
			String contactName, String phoneNumber, String label,
			String ImageUrl) {
		CardBackImagePagerFragment pageFragment = new CardBackImagePagerFragment();
		Bundle args = new Bundle();
		args.putInt("pageNumber", pageNumber);
		args.putInt("totalPages", totalPages);
		args.putInt("contactType", contactType);
		args.putLong("contactId", contactId);
		args.putString("contactName", contactName);
		args.putString("phoneNumber", phoneNumber);
		args.putString("label", label);
		args.putString("ImageUrl", ImageUrl);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was built through newInstance, since every field below is read from
		// this Bundle.
		Bundle bundle = getArguments();
		mPageNumber = bundle.getInt("pageNumber");
		mTotalPages = bundle.getInt("totalPages");
		mContactType = bundle.getInt("contactType");
		mContactId = bundle.getLong("contactId");
		mContactName = bundle.getString("contactName");
		mImageUrl = bundle.getString("ImageUrl");
		mPhoneNumberAsType = bundle.getString("phoneNumber");
		mPhoneNumber = PhoneNumberUtils.getDialableChars(mPhoneNumberAsType);
		mLabel = bundle.getString("label");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the card back page layout.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_card_back_image_page, container, false);
		topLevelLayout = (FrameLayout) rootView
				.findViewById(R.id.topLevelLayout);
		TextView pageIndicator = (TextView) rootView
				.findViewById(R.id.cards_sum_indicator);
		mIBSearchFcc = (ImageButton) rootView.findViewById(R.id.ib_search_fcc);
		ImageButton ibSearchGPlus = (ImageButton) rootView
				.findViewById(R.id.ib_search_plus);
		// Converts the zero-based page to one-based, so page 0 of 5 reads "1/5".
		pageIndicator.setText((mPageNumber + 1) + "/" + mTotalPages);
		// These two types show the name at the top. All other types show it centered, with the
		// Google+ search button.
		if (mContactType == ImageInfo.CONTACT_PROVIDER || mContactType == ImageInfo.CALL_LOGS_CONTACT_PROVIDER) {
			mNameView = (TextView) rootView.findViewById(R.id.contact_name_top);
			mNameView.setVisibility(View.VISIBLE);
		} else {
			mNameView = (TextView) rootView
					.findViewById(R.id.contact_name_center);
			mNameView.setVisibility(View.VISIBLE);
			ibSearchGPlus.setVisibility(View.VISIBLE);
		}
		mImageView = (ImageView) rootView.findViewById(R.id.contact_image);
		TextView headerTextView = (TextView) rootView
				.findViewById(R.id.contact_detail_header);
		Button phoneButton = (Button) rootView
				.findViewById(R.id.cb_button_start_call);
		ImageButton smsButton = (ImageButton) rootView
				.findViewById(R.id.cb_button_sms);
		callLogs_txt1 = (TextView) rootView.findViewById(android.R.id.text1);
		callLogs_icon = (ImageView) rootView.findViewById(android.R.id.icon);

		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The host is told before the call activity starts and again after startActivity
				// returns, so it can bracket the call.
				mListener.beforeCloseIntent();
				// ACTION_CALL dials without a confirmation screen, using the dialable digits
				// rather than the displayed text.
				Uri callUri = Uri.fromParts("tel", mPhoneNumber, null);
				final Intent callIntent = new Intent(Intent.ACTION_CALL,
						callUri);
				startActivity(callIntent);
				mListener.closeIntent();
			}

		});

		smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final QuickAction rQuickAction = createQuickAction();
				rQuickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

							@Override
							public void onItemClick(QuickAction source, int pos,
									int actionId) {
								switch (actionId) {
								// Action ids must match the ActionItem ids built in
								// createQuickAction.
								case Globals.QA3D_ID_MESSANGER: {
									Intent iDevice = new Intent(
											Intent.ACTION_VIEW);
									iDevice.putExtra("address", mPhoneNumber);
									iDevice.setType("vnd.android-dir/mms-sms");
									try {
										startActivity(iDevice);
									} catch (android.content.ActivityNotFoundException ex) {
										Toast.makeText(
												getActivity(),
												getString(R.string.no_sms_activity),
												Toast.LENGTH_SHORT).show();
									}
									break;
								}
								// The third-party route needs an E.164 number built with the SIM
								// country; if formatting yields null, nothing is sent and no
								// message appears.
								case Globals.QA3D_ID_3PARTY: {

									String phoneE164 = null;
									PhotoContactManager manger = ((GlobalContext) getActivity()
											.getApplication()).getManager();
									phoneE164 = PhoneNumberUtils
											.formatNumberToE164(
													mPhoneNumber, manger
															.getUser()
															.getSimCountryIso());
									if (phoneE164 != null) {
										Uri smsUri = Uri.fromParts("smsto",
												phoneE164, null);
										Intent iSmsTo = new Intent(
												Intent.ACTION_SENDTO, smsUri);
										try {
											// The chooser lets the user pick any app that handles
											// smsto; its title is empty.
											startActivity(Intent
													.createChooser(iSmsTo, ""));
										} catch (ActivityNotFoundException ex) {
											Toast.makeText(
													getActivity(),
													getString(R.string.no_sms_activity),
													Toast.LENGTH_SHORT).show();
										}

									}
									break;
								}

								}
							}
						});
				rQuickAction.show(v);

			}
		});

		mIBSearchFcc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores taps while a lookup is running, so repeated taps do not start parallel
				// requests.
				if (mFetchTask == null)
					fetchContactPhonesInI2con();
			}
		});

		ibSearchGPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent gPlus = new Intent(getActivity(), GplusActivity.class);
				gPlus.putExtra("userName", mContactName);
				gPlus.putExtra("contactId", mContactId);
				startActivityForResult(gPlus, GPLUS_REQUEST);
			}
		});
		mNameView.setText(mContactName);
		// mListener is set in onAttach, which the fragment lifecycle runs before onCreateView, so
		// the host's drawable can be read here.
		mImageView.setImageDrawable(mListener.getBitmapDrawable());
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tapping the image acts like the back key and leaves the card view.
				getActivity().onBackPressed();
			}
		});
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press opens the system contact screen for mContactId, then asks the host
				// to reset its loader when it finishes.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI,
						String.valueOf(mContactId));
				intent.setData(uri);
				startActivity(intent);
				mListener.resetLoaderOnFinish();
				return true;
			}

		});
		headerTextView.setText(mLabel);
		phoneButton.setText(mPhoneNumberAsType);

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts only once the activity exists, as the CursorLoader uses getActivity()
		// as its context.
		getLoaderManager().initLoader(CallLogQuery.QUERY_ID, null, this);
		// Only the first page registers its top layout, image and name views with the host.
		if (mPageNumber == 0)
			mListener.setPageView(topLevelLayout, mImageView, mNameView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a Google+ result with the GplusActivity OK code is forwarded; it goes to the
		// listener tagged 210, while a server fetch result is tagged 211.
		if (requestCode == GPLUS_REQUEST && resultCode == GplusActivity.GPLUS_RESULT_OK) {
			mListener.onObtainingNewImage(210, data);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The request in flight is aborted here, as onCancelled runs only after doInBackground
		// returns. cancel(true) interrupts the background work. onCancelled then runs instead of
		// onPostExecute.
		if (mFetchTask != null) {
			mFetchTask.post.abort();
			mFetchTask.cancel(true);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the callback; otherwise the cast fails and a new
			// ClassCastException names the activity.
			mListener = (CardBackImagePagerCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CardBackImagePagerCallBack");
		}
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cursorLoader = null;

		switch (id) {
		case CallLogQuery.QUERY_ID:
			// Matches rows whose number column equals mPhoneNumber exactly, newest first; the
			// LIMIT inside the sort string keeps at most one row, the latest call. Any other id
			// returns a null loader.
			cursorLoader = new CursorLoader(getActivity(),
					CallLogQuery.CONTENT_URI, CallLogQuery.PROJECTION,
					"number=?", new String[] { mPhoneNumber },
					"date DESC LIMIT 1");
			break;
		default:
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		switch (loader.getId()) {
		case CallLogQuery.QUERY_ID: {

			// An empty cursor, meaning no call with this exact number, leaves the call log views
			// as the layout set them.
			if (data.moveToFirst()) {
				bindCallLogsData(data);
			}
			break;
		}
		default:
			break;
		}

	}

	private void bindCallLogsData(Cursor cursor) {
		// Types other than incoming, outgoing and missed leave the icon unchanged.
		switch (cursor.getInt(CallLogQuery.TYPE)) {
		case CallLog.Calls.INCOMING_TYPE:
			// Each branch decodes the drawable resource into a bitmap for the icon.
			callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.ic_call_incoming));
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.ic_call_outgoing));
			break;
		case CallLog.Calls.MISSED_TYPE:
			callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.ic_call_missed));
			break;
		}
		long date = cursor.getLong(CallLogQuery.DATE);
		// The call log date column holds milliseconds since the epoch, which Date takes directly.
		callLogs_txt1.setText(sdf.format(new Date(date)));
	}

	/**
	 * Nothing keeps the cursor after binding, so a reset has nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * A dialog box that will show information returned from fetch.
	 *
	 * @param title
	 *            title
	 * @param message
	 *            message
	 * @param isFetchEmpty
	 *            true if fetch not returning search results.
	 */
	private void showDialog(String title, String message, boolean isFetchEmpty,
			String fetchedPhoneNumber) {
		// A DialogFragment is used so the dialog survives configuration changes; its arguments
		// carry everything it shows.
		DialogFragment newFragment = MyDialogFragment.newInstance(title,
				message, isFetchEmpty, fetchedPhoneNumber);

		newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Starts a task that fetches the contact phone against the FaceCall server.
	 *
	 */
	private void fetchContactPhonesInI2con() {
		if (mFetchTask == null) {
			PhotoContactManager manger = ((GlobalContext) getActivity()
					.getApplication()).getManager();
			// The task is stored before it starts, so a second tap sees a non-null mFetchTask at
			// once.
			mFetchTask = new FetchServerIdTask();
			String phone;
			// Numbers that already start with '+' are sent unchanged; others are formatted to
			// E.164 with the SIM country, falling back to the raw digits when formatting returns
			// null. mPhoneNumber must be non-empty here, since its first character is read.
			if (mPhoneNumber.charAt(0) == '+') {
				phone = mPhoneNumber;
			} else {
				phone = PhoneNumberUtils.formatNumberToE164(mPhoneNumber,
						manger.getUser().getSimCountryIso());
				if (phone == null)
					phone = mPhoneNumber;
			}
			mFetchTask.execute(phone);
			// Starts the spinning search button; onPostExecute or onCancelled stops it with
			// fetch(false).
			fetch(true);
		}
	}

	/**
	 * Executed when fetch runs and finishes or is cancelled.
	 *
	 * @param start
	 *            true if fetch runs.
	 */
	private void fetch(boolean start) {
		// The button field is assigned in onCreateView, so this check covers calls made before the
		// view exists.
		if (mIBSearchFcc != null) {
			if (start) {
				Animation rotation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.sync_rotating);
				// Repeats until clearAnimation, because the lookup's duration is not known.
				rotation.setRepeatCount(Animation.INFINITE);
				mIBSearchFcc.startAnimation(rotation);
			} else {
				mIBSearchFcc.clearAnimation();
			}
		}
	}

	/**
	 * The ActionItem ids set here are the values the SMS button's click switch dispatches on.
	 */
	private QuickAction createQuickAction() {
		ActionItem messageItem = new ActionItem(Globals.QA3D_ID_MESSANGER,
				getString(R.string.popup_sms_device), getResources()
						.getDrawable(R.drawable.open_message));

		ActionItem thirdPartyItem = new ActionItem(Globals.QA3D_ID_3PARTY,
				getString(R.string.popup_sms_choose), getResources()
						.getDrawable(R.drawable.open_social_chat));

		QuickAction quickAction = new QuickAction(getActivity(), LinearLayout.VERTICAL);
		quickAction.addActionItem(messageItem);
		quickAction.addActionItem(thirdPartyItem);
		return quickAction;

	}

	private class FetchServerIdTask extends
			AsyncTask<String, Void, I2conContact> {
		/**
		 * Each task owns one post object, so onDestroy and onCancelled can abort the request this
		 * task holds.
		 */
		private final HTTPAuthPost post = new HTTPAuthPost();
		/**
		 * Filled from the converted contact in doInBackground and sent as an extra by
		 * onPostExecute.
		 */
		private String lookupKey;

		@Override
		protected I2conContact doInBackground(String... params) {
			Gson gson = new Gson();
			// Gson serializes the varargs array, so the request body is a one-element JSON array
			// holding the phone string.
			String jsonInfo = gson.toJson(params);
			Context context = getActivity().getApplicationContext();
			PhotoContactManager manger = ((GlobalContext) getActivity()
					.getApplication()).getManager();
			SharedPreferences pref = context.getSharedPreferences(
					"facecallshared", Context.MODE_PRIVATE);
			// Credentials come from the app's private preferences; a missing username gives an
			// empty string, which is still sent with its hashed search password.
			String username = pref.getString("usernamekey", "");
			I2conContact i2con = NetworkUtilities.fetchContactInI2con(post,
					username, User.hashSearchPassword(username), jsonInfo);
			// Local conversion runs only for an OK reply that carries a non-zero server id; any
			// other reply is returned unchanged.
			if (i2con.getSyncResultCode() == HttpURLConnection.HTTP_OK
					&& i2con.getServerId() != 0) {
				// get existing rawContactId
				Cursor c = context.getContentResolver().query(
						RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID },
						RawContacts.CONTACT_ID + "=?",
						new String[] { String.valueOf(mContactId) }, null);
				// Collects every raw contact id behind the aggregate mContactId, so the conversion
				// receives all of them.
				List<Long> rowContactIds = new ArrayList<Long>();
				try {
					while (c.moveToNext()) {
						rowContactIds.add(c.getLong(0));
					}
				} finally {
					if (c != null)
						c.close();
				}

				// convert provider and download image.
				ContentResolver resolver = context.getContentResolver();
				BatchOperation batchOperation = new BatchOperation(resolver);
				Uri contactLookupUri = ContactManager
						.convertProviderToFaceCallContact(context, resolver,
								manger.getAccountName(), i2con, rowContactIds,
								manger.getAccountGroupId(), batchOperation);

				if (contactLookupUri != null) {
					Cursor c2 = resolver.query(contactLookupUri,
							ContactsQuery.PROJECTION, null, null, null);
					try {
						// Reads the converted contact; if several rows come back, the last one
						// wins. mContactId and mContactName are written here on the background
						// thread and read later by onPostExecute.
						while(c2.moveToNext()) {
							mContactId = c2.getLong(ContactsQuery.ID);
							lookupKey =c2.getString(ContactsQuery.LOOKUP_KEY);
							mContactName = c2.getString(ContactsQuery.DISPLAY_NAME_PRIMARY);
							i2con.setImageKey(c2
									.getString(ContactsQuery.PHOTO_URI));
						}
						// Loads the photo at size 800 from the image key and caches it in the
						// image fetcher under that key, so the card can show it without another
						// download.
						Bitmap bitmap = CardBackMapFragment.getBitmapFromUrl(
								context, i2con.getImageKey(), 800);
						if (bitmap != null) {
							manger.getImageFetcher().addBitmapToCatch(
									i2con.getImageKey(), bitmap);
						}
					} finally {
						if (c2 != null)
							c2.close();
					}
				} else {
					// Marks a failed local conversion so onPostExecute shows the image download
					// failure dialog.
					i2con.setSyncResultCode(Constants.DOWNLOAD_ICON_FAILED);
				}
			}
			return i2con;
		}

		/**
		 * Reports the fetch result: the fetched contact image, or a dialog
		 * for an empty or failed fetch.
		 */
		@Override
		protected void onPostExecute(I2conContact i2con) {
			// Cleared first so a new lookup can start whatever the outcome.
			mFetchTask = null;
			if (i2con != null) {
				fetch(false);
				// Each listed status gets its own dialog or callback; any other code only stops
				// the animation.
				switch (i2con.getSyncResultCode()) {
				case HttpURLConnection.HTTP_OK:
					// A non-zero server id means a match, so the contact data goes to the host as
					// an Intent tagged 211. Missing coordinates are sent as "0", and sync_time is
					// the current time in milliseconds.
					if (i2con.getServerId() != 0) {
						// new result ready!
						Intent data = new Intent();
						data.putExtra("contactID", mContactId)
							.putExtra("lookupKey", lookupKey)
							.putExtra("contactName", mContactName)
							.putExtra("callLogsPhoneNumber", "")
							.putExtra("ImageUrl", i2con.getImageKey())
							.putExtra("serverId", i2con.getServerId())
							.putExtra(
									"loc_latitude",
									i2con.getLatitude() == null ? "0" : String
											.valueOf(i2con.getLatitude()))
							.putExtra(
									"loc_longitude",
									i2con.getLongitude() == null ? "0" : String
											.valueOf(i2con.getLongitude()))
							.putExtra("location_description",
									i2con.getLocationDescription())
							.putExtra("sync_time", String.valueOf(new Date().getTime()));
						mListener.onObtainingNewImage(211, data);
					} else {
						// Builds part1, the name and part2 separated by spaces, dropping the name
						// when it is null; the dialog opens in its empty-result mode with the
						// number to invite.
						final StringBuilder builder = new StringBuilder(64);
						builder.append(getString(R.string.fetch_dialog_no_result_part1))
								.append(" ");
						if (mContactName != null)
							builder.append(mContactName).append(" ");
						builder.append(getString(R.string.fetch_dialog_no_result_part2));
						showDialog(
								getString(R.string.fetch_dialog_title),
								builder.toString(),
								true,
								mPhoneNumber);
					}
					break;
				// Status 417 is shown with the user-not-exist message.
				case 417:
					showDialog(getString(R.string.fetch_dialog_title),
							getString(R.string.user_not_exist_toast), false, "");
					break;
				case HttpURLConnection.HTTP_BAD_GATEWAY:
					showDialog(getString(R.string.fetch_dialog_title),
							getString(R.string.no_network_connection_toast),
							false, "");
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					showDialog(getString(R.string.fetch_dialog_title),
							getString(R.string.network_timeout_toast), false,
							"");
					break;
				// This code is set in doInBackground when conversion returned no lookup URI.
				case Constants.DOWNLOAD_ICON_FAILED:
					showDialog(getString(R.string.fetch_dialog_title),
							getString(R.string.download_image_failure), false,
							"");
					break;
				default:
					break;

				}
			}

		}

		@Override
		protected void onCancelled() {
			// Aborts the request, clears the task and stops the spinner, because onPostExecute
			// does not run after cancellation.
			post.abort();
			mFetchTask = null;
			fetch(false);
		}
	}

	public static class MyDialogFragment extends DialogFragment {

		/**
		 * Stores the dialog text and mode in arguments so the platform can rebuild the dialog
		 * after recreation.
		 */
		public static MyDialogFragment newInstance(String title,
				String message, boolean isFetchEmpty, String fetchedPhoneNumber) {
			MyDialogFragment frag = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putBoolean("fetch.empty", isFetchEmpty);
			args.putString("fetchedPhoneNumber", fetchedPhoneNumber);
			frag.setArguments(args);
			return frag;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			boolean isFetchEmpty = getArguments().getBoolean("fetch.empty");
			final String fetchedPhoneNumber = getArguments().getString(
					"fetchedPhoneNumber");

			// Empty-result mode offers OK, which opens the messaging app to the fetched number
			// with a recommendation text, and Cancel; the other mode shows only OK, which just
			// dismisses.
			if (isFetchEmpty) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										Intent iDevice = new Intent(
												Intent.ACTION_VIEW);
										iDevice.putExtra("address",
												fetchedPhoneNumber);
										iDevice.setType("vnd.android-dir/mms-sms");
										// sms_body fills in the message with the recommendation
										// string.
										iDevice.putExtra("sms_body",
												getString(R.string.recom_sms_content));
										try {
											startActivity(iDevice);
										} catch (android.content.ActivityNotFoundException ex) {
											Toast.makeText(
													getActivity(),
													getString(R.string.no_sms_activity),
													Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									// Cancel needs no action, since the dialog dismisses itself.
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
			} else {
				return new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create();
			}
		}
	}
}
