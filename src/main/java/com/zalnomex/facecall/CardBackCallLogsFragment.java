/*
 * Shows the back of a contact card for one phone number. It has a header image and the number,
 * buttons to call, message, add a contact or add a note, and the latest call-log entry for that
 * number. The host activity must implement CardBackImagePagerCallBack. onAttach casts it,
 * onCreateView takes its thumbnail, and onActivityCreated starts the call-log loader and hands the
 * image and name views back to it for its zoom animation. Loader results reach bindCallLogsData,
 * which sets the call-type icon and the timestamp.
 */
package com.zalnomex.facecall;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.controller.CallLogQuery;
import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.customViews.ActionItem;
import com.zalnomex.facecall.customViews.QuickAction;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.zalnomex.facecall.notes.NewNoteActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CardBackCallLogsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private CardBackImagePagerCallBack mListener;
	private ImageView mImageView;
	private TextView mNameView;
	private String mPhoneNumberAsType;
	private String mPhoneNumber;
	private TextView callLogs_txt1;
	private ImageView callLogs_icon;
	/**
	 * Month and day, three spaces, then 24-hour time with seconds, in the device locale; only
	 * bindCallLogsData uses it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd   HH:mm:ss",
			Locale.getDefault());

	/**
	 * The number is stored under "phoneNumber", the key onCreate reads back; fragment arguments
	 * survive the fragment being recreated.
	 */
	public static CardBackCallLogsFragment newInstance(String phoneNumber) {
		CardBackCallLogsFragment fragment = new CardBackCallLogsFragment();
		Bundle args = new Bundle();
		args.putString("phoneNumber", phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires creation through newInstance; without arguments, getArguments returns null and
		// this line throws.
		mPhoneNumberAsType = getArguments().getString("phoneNumber");
		// The number is kept twice: the text as given is shown in the name view and on the call
		// button, and the getDialableChars form goes into intents, the note extra and the call-log
		// match.
		mPhoneNumber = PhoneNumberUtils.getDialableChars(mPhoneNumberAsType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_card_back_call_logs, container, false);
		mImageView = (ImageView) rootView.findViewById(R.id.contact_image);
		mNameView = (TextView) rootView
				.findViewById(R.id.call_logs_number_center);
		Button phoneButton = (Button) rootView
				.findViewById(R.id.cb_button_start_call);
		ImageButton smsButton = (ImageButton) rootView
				.findViewById(R.id.cb_button_sms);
		ImageButton bAddToAddressBook = (ImageButton) rootView
				.findViewById(R.id.ib_add_to_contacts);
		ImageButton bAddToNote = (ImageButton) rootView
				.findViewById(R.id.ib_add_to_note);
		callLogs_txt1 = (TextView) rootView.findViewById(android.R.id.text1);
		callLogs_icon = (ImageView) rootView.findViewById(android.R.id.icon);
		phoneButton.setOnClickListener(new View.OnClickListener() {

			// beforeCloseIntent releases the host's image cache and fetching thread before the
			// dialer starts; closeIntent then sets the close result and finishes the host.
			public void onClick(View view) {
				mListener.beforeCloseIntent();
				// Uri.fromParts encodes the number, so characters such as '#' stay part of the
				// number rather than starting a fragment.
				Uri callUri = Uri.fromParts("tel", mPhoneNumber, null);
				Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
				startActivity(callIntent);
				mListener.closeIntent();
			}
		});
		smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup is built on every tap and anchored to the tapped button below.
				final QuickAction rQuickAction = createQuickAction();
				rQuickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

							public void onItemClick(QuickAction source,
									int pos, int actionId) {
								// here we can filter which action item was
								// clicked with pos or
								// actionId parameter
								switch (actionId) {
								// The ids must match the ActionItem ids given in
								// createQuickAction.
								case Globals.QA3D_ID_MESSANGER: // open messages
									// Opens the device messaging app with the number prefilled
									// through the "address" extra; with no handler a toast is
									// shown instead of a crash.
									Intent iDevice = new Intent(
											Intent.ACTION_VIEW);
									iDevice.putExtra("address", mPhoneNumber);
									iDevice.setType("vnd.android-dir/mms-sms");
									try {
										startActivity(iDevice);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												getActivity(),
												getString(R.string.no_sms_activity),
												Toast.LENGTH_SHORT).show();
									}
									break;
								case Globals.QA3D_ID_3PARTY: // let the user choose a messaging app
									PhotoContactManager manger = ((GlobalContext) getActivity()
											.getApplication()).getManager();
									// Converts to E.164 using the user's SIM country; if
									// formatting returns null, the tap does nothing and shows no
									// message.
									String phoneE164 = PhoneNumberUtils
											.formatNumberToE164(mPhoneNumber,
													manger.getUser()
															.getSimCountryIso());
									if (phoneE164 != null) {
										Uri smsUri = Uri.fromParts("smsto",
												phoneE164, null);
										Intent iSmsTo = new Intent(
												Intent.ACTION_SENDTO, smsUri);
										try {
											// A chooser with an empty title lets the user pick any
											// app that handles smsto.
											startActivity(Intent
													.createChooser(iSmsTo, ""));
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													getActivity(),
													getString(R.string.no_sms_activity),
													Toast.LENGTH_SHORT).show();
										}
									}
									break;
								}
							}
						});
				rQuickAction.show(v);
			}
		});
		bAddToNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts from the host activity so the custom slide-in animation applies;
				// "animate" is passed along to the note screen.
				Intent notesIntent = new Intent(getActivity(),
						NewNoteActivity.class);
				notesIntent.setAction(Intent.ACTION_INSERT);
				notesIntent.putExtra("phone", mPhoneNumber).putExtra("animate",
						true);
				ActivityOptions opts = ActivityOptions.makeCustomAnimation(
						getActivity(), R.anim.left_in, R.anim.hold);
				getActivity().startActivity(notesIntent, opts.toBundle());

			}
		});
		bAddToAddressBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// resetLoaderOnFinish only sets the host's result, right after the editor opens,
				// whether or not the contact is then saved.
				Intent newContactIntent = new Intent(Intent.ACTION_INSERT);
				newContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				// These are the ContactsContract insert extras PHONE and PHONE_TYPE.
				newContactIntent.putExtra("phone", mPhoneNumber).putExtra(
						"phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				startActivity(newContactIntent);
				mListener.resetLoaderOnFinish();
			}
		});
		mNameView.setText(mPhoneNumberAsType);
		// The host builds its thumbnail in its own onCreate, so it is ready before this view is
		// created.
		mImageView.setImageDrawable(mListener.getBitmapDrawable());
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		phoneButton.setText(mPhoneNumberAsType);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so mImageView and mNameView are ready for the
		// host.
		getLoaderManager().initLoader(CallLogQuery.QUERY_ID, null, this);
		// topLevelLayout must be a FrameLayout in the host's layout; the host paints its fading
		// background on it.
		mListener.setPageView(
				(FrameLayout) getActivity().findViewById(R.id.topLevelLayout),
				mImageView, mNameView);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Unknown ids return null. The match is exact string equality on Calls.NUMBER, so a log
		// entry stored with other formatting is not found. " LIMIT 1" is appended to the
		// newest-first default sort order.
		CursorLoader loader = null;
		switch (id) {
		case CallLogQuery.QUERY_ID:
			// only the most recent call with this number
			loader = new CursorLoader(getActivity(),
					CallLogQuery.CONTENT_URI, CallLogQuery.PROJECTION,
					Calls.NUMBER + "=?", new String[] { mPhoneNumber },
					Calls.DEFAULT_SORT_ORDER + " LIMIT 1");
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case CallLogQuery.QUERY_ID:
			// An empty cursor leaves the icon and text as inflated.
			if (data.moveToFirst()) {
				bindCallLogsData(data);
			}
			break;
		}

	}

	/**
	 * No cursor is kept, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// A host without the callback fails here, at attach time, with a message naming it,
			// instead of later with a null listener.
			mListener = (CardBackImagePagerCallBack) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CardBackImagePagerCallBack");
		}
	}

	private void bindCallLogsData(Cursor cursor) {
		// Column indices come from CallLogQuery and must match the order of its PROJECTION.
		int type = cursor.getInt(CallLogQuery.TYPE);
		long date = cursor.getLong(CallLogQuery.DATE);

		Bitmap bitmap = null;
		// Any other call type leaves the icon unchanged, but the time is still set.
		switch (type) {
		case Calls.INCOMING_TYPE:
			bitmap = BitmapFactory.decodeResource(getActivity()
					.getResources(), R.drawable.ic_call_incoming);
			callLogs_icon.setImageBitmap(bitmap);
			break;
		case Calls.OUTGOING_TYPE:
			bitmap = BitmapFactory.decodeResource(getActivity()
					.getResources(), R.drawable.ic_call_outgoing);
			callLogs_icon.setImageBitmap(bitmap);
			break;
		case Calls.MISSED_TYPE:
			bitmap = BitmapFactory.decodeResource(getActivity()
					.getResources(), R.drawable.ic_call_missed);
			callLogs_icon.setImageBitmap(bitmap);
			break;
		}
		
		// The call-log date is epoch milliseconds.
		callLogs_txt1.setText(sdf.format(new Date(date)));
	}
	
	/**
	 * The ActionItem ids must match the cases in the SMS button's switch; the items appear
	 * vertically, device SMS first and then the chooser.
	 */
	private QuickAction createQuickAction() {
		ActionItem message = new ActionItem(Globals.QA3D_ID_MESSANGER,
				getString(R.string.popup_sms_device),
				getResources().getDrawable(R.drawable.open_message));
		ActionItem third = new ActionItem(Globals.QA3D_ID_3PARTY,
				getString(R.string.popup_sms_choose),
				getResources().getDrawable(R.drawable.open_social_chat));
		QuickAction quickAction = new QuickAction(getActivity(), LinearLayout.VERTICAL);
		quickAction.addActionItem(message);
		quickAction.addActionItem(third);
		return quickAction;
	}


}
