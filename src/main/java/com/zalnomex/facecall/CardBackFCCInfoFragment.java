/*
 * Shows one phone number of a contact as a page on the back of a card: the name, image, page
 * position, phone label, the number on a call button, a popup for messaging or sending a location,
 * and the newest call-log entry for that number. newInstance packs the values into arguments,
 * onCreate reads them into fields, onCreateView wires the views, and onActivityCreated starts the
 * call-log loader, whose cursor reaches bindCallLogsData. The hosting activity must implement
 * CardBackImagePagerCallBack; onAttach stores it, and the clicks, the image and the first page's
 * view registration all go through it. For non-company contacts a background server request
 * fetches the phone's ringer mode and marks the call button when it is silent or vibrate.
 */
package com.zalnomex.facecall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.bitmap.util.Utils;
import com.zalnomex.facecall.controller.CallLogQuery;
import com.zalnomex.facecall.controller.CardBackImagePagerCallBack;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.customViews.ActionItem;
import com.zalnomex.facecall.customViews.QuickAction;
import com.zalnomex.facecall.facemap.FaceMapActivity;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.VolleyGson;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own loader callback, so the same instance creates the call-log loader and
 * receives its cursor.
 */
public class CardBackFCCInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Local contacts id; 0 means there is no local contact, and the long press on the image then
     * does nothing.
     */
    private long mContactId;
    private TextView mNameView;

    private String mLabel;
    /**
     * Dialable-character form of mPhoneNumberAsType; dialing, both SMS paths and the call-log
     * match all use this form, while the button shows the unmodified text.
     */
    private String mPhoneNumber;
    private String mPhoneNumberAsType;
    private Button mPhoneButton;
    private String mContactName;
    private String mImageUrl;
    /**
     * Sent to the server in the ringer request and passed to the map screen.
     */
    private long mServerId;
    private boolean mIsCompany;

    private LinearLayout topLevelLayout;
    /**
     * Zero-based position of this page; page 0 is the one that registers its views with the host.
     */
    private int mPageNumber;
    private int mTotalPages;
    private ImageView mImageView;
    private TextView callLogs_txt1;
    private ImageView callLogs_icon;

    /**
     * Set in onAttach, which runs before onCreateView, so the click handlers and the image setup
     * can call it without a null check.
     */
    private CardBackImagePagerCallBack mListener;

    /**
     * Formats call times as month-day, three spaces, then 24-hour time, with no year; the locale
     * is the default at the time the fragment is constructed.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd   HH:mm:ss", Locale.getDefault());


    /**
     * Factory method to generate new instance of CardBackFCCInfoFragment.
     * @param pageNumber page position
     * @param totalPages page count
     * @param serverId server
     * @param isCompany if company
     * @param contactId local contact id
     * @param contactName contact name
     * @param phoneNumber phone number
     * @param label phone type
     * @param ImageUrl contact image url
     * @return CardBackFCCInfoFragment
     */
    public static CardBackFCCInfoFragment newInstance(
            int pageNumber,
            int totalPages,
            long serverId,
            boolean isCompany,
            long contactId,
            String contactName,
            String phoneNumber,
            String label,
            String ImageUrl){

        // Each value is stored under the key that onCreate reads back; because arguments survive
        // the fragment being recreated by the system, nothing is passed through fields or
        // constructors.
        CardBackFCCInfoFragment fragment = new CardBackFCCInfoFragment();
        Bundle args = new Bundle();
        args.putInt("pageNumber",pageNumber);
        args.putInt("totalPages",totalPages);
        args.putLong("serverId",serverId);
        args.putBoolean("isCompany",isCompany);
        args.putLong("contactId",contactId);
        args.putString("contactName",contactName);
        args.putString("phoneNumber",phoneNumber);
        args.putString("label",label);
        args.putString("ImageUrl",ImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    // Empty constructor, required as per Fragment docs
    public CardBackFCCInfoFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mPageNumber =  bundle.getInt("pageNumber");
        mTotalPages = bundle.getInt("totalPages");
        mServerId = bundle.getLong("serverId");
        mContactId = bundle.getLong("contactId");
        mIsCompany = bundle.getBoolean("isCompany");
        mContactName = bundle.getString("contactName");
        mImageUrl = bundle.getString("ImageUrl");
        mPhoneNumberAsType = bundle.getString("phoneNumber");
        // The dialable form is derived once here and reused, so the call, the SMS intents and the
        // call-log query agree on one string.
        mPhoneNumber = PhoneNumberUtils.getDialableChars(mPhoneNumberAsType);
        mLabel = bundle.getString("label");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_card_back_fcc_contact, container, false);
        topLevelLayout = (LinearLayout) rootView.findViewById(R.id.fcc_topLevelLayout);

        TextView pageIndicator = (TextView) rootView.findViewById(R.id.cards_indicator);
        // The addition runs before the string concatenation, so page 0 of 3 shows "1/3".
        pageIndicator.setText(mPageNumber + 1 + "/" + mTotalPages);

        mNameView  =  (TextView) rootView.findViewById(R.id.contact_name_top);
        mNameView.setVisibility(View.VISIBLE);
        // setup views on top level / parent which wraps all fcc info's
        mImageView = (ImageView) rootView.findViewById(R.id.contact_image);
        TextView headerTextView = (TextView) rootView.findViewById(R.id.contact_detail_header);

        mPhoneButton = (Button) rootView.findViewById(R.id.cb_button_fcc_start_call);
        final ImageButton smsButton = (ImageButton) rootView.findViewById(R.id.cb_button_sms);


        // The call-log row uses the platform text1 and icon ids from the layout; both stay unset
        // until a matching call-log row loads.
        callLogs_txt1 = (TextView) rootView.findViewById(android.R.id.text1);
        callLogs_icon = (ImageView) rootView.findViewById(android.R.id.icon);


        // setup call start intent
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host is told before the call activity starts and again after startActivity
                // returns; ACTION_CALL places the call directly instead of opening the dialer.
                mListener.beforeCloseIntent();
                Uri uri = Uri.fromParts("tel", mPhoneNumber, null);
                Intent intent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(intent);
                mListener.closeIntent();
            }
        });

        // setup sms button intent
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                QuickAction rQuickAction = createQuickAction();
                rQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        Intent iDevice, iSmsTo ;
                        PhotoContactManager manger;
                        String phoneE164;
                        Uri uri;
                        // actionId is one of the three ids given to the items in
                        // createQuickAction; an id outside them matches no case and nothing
                        // happens.
                        switch (actionId) {
                            case Globals.QA3D_ID_MESSANGER:
                                iDevice = new Intent(Intent.ACTION_VIEW);
                                // The messaging app reads the recipient from the "address" extra;
                                // if no app handles this type, a toast is shown instead of letting
                                // the exception escape.
                                iDevice.putExtra("address", mPhoneNumber);
                                // MMS/SMS Management
                                iDevice.setType("vnd.android-dir/mms-sms");
                                try {
                                    startActivity(iDevice);
                                } catch (ActivityNotFoundException e) {
                                    // No applications can perform this action
                                    Toast.makeText(getActivity(),getString(R.string.no_sms_activity),Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case Globals.QA3D_ID_3PARTY:
                                manger = ((GlobalContext) getActivity()
                                        .getApplication()).getManager();
                                // The number is converted to E.164 using the SIM country of the
                                // app's user; when the conversion returns null, nothing is sent
                                // and no message is shown.
                                phoneE164 = PhoneNumberUtils
                                        .formatNumberToE164(mPhoneNumber, manger.getUser()
                                                .getSimCountryIso());
                                if (phoneE164 != null) {
                                    uri = Uri.fromParts("smsto", phoneE164, null);
                                    iSmsTo = new Intent(Intent.ACTION_SENDTO, uri);
                                    try {
                                        // The chooser lets the user pick any app that handles
                                        // smsto for the E.164 number.
                                        startActivity(Intent.createChooser(iSmsTo, ""));
                                    } catch (ActivityNotFoundException e) {
                                        // No applications can perform this action
                                        Toast.makeText(getActivity(),getString(R.string.no_sms_activity),Toast.LENGTH_SHORT).show();
                                    }
                                }
                                break;
                            case Globals.QA3D_ID_LOCATION:
                                // The map screen gets the name, image URL and server id so it can
                                // send a location to this contact.
                                Intent iFaceMap = new Intent(getActivity(), FaceMapActivity.class);
                                iFaceMap.putExtra("activity_type", FaceMapActivity.TYPE_SEND_TO_CONTACT);
                                iFaceMap.putExtra("contact_name", mContactName);
                                iFaceMap.putExtra("contact_image_url", mImageUrl);
                                iFaceMap.putExtra("contact_serverId", mServerId);
                                startActivity(iFaceMap);
                        }
                    }
                });
                rQuickAction.show(v);
            }
        });

        mNameView.setText(mContactName);
        // The drawable comes from the host, so every page shows the image the activity supplies.
        mImageView.setImageDrawable(mListener.getBitmapDrawable());

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image asks the host to go back from this page, always with 0 as the
                // first argument.
                mListener.onPageBackPressed(0, mPageNumber);
            }
        });

        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean returnVal;
                // Returning false when there is no local contact leaves the long press unconsumed.
                if (mContactId == 0) {
                    returnVal = false;
                } else {

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // mContactId is a valid local contact id here
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(mContactId));
                    intent.setData(uri);
                    startActivity(intent);
                    // After the contacts app is opened, the host is asked to reset its loader once
                    // that finishes.
                    mListener.resetLoaderOnFinish();
                    returnVal = true;
                }
                return returnVal;
            }
        });

        // setup header information ( phone type text)
        headerTextView.setText(mLabel);

        // setup phone number
        mPhoneButton.setText(mPhoneNumberAsType);

        // Company contacts skip the ringer request, so their call button keeps its default icons.
        if (!mIsCompany){
            syncRingerStatus();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id instead of querying again.
        getLoaderManager().initLoader(CallLogQuery.QUERY_ID, null, this);

        // Only the first page hands its layout, image and name to the host.
        if (mPageNumber == 0) mListener.setPageView(topLevelLayout, mImageView, mNameView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback fails here, at attach time, with a
            // message naming it.
            mListener = (CardBackImagePagerCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CardBackImagePagerCallBack");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // An unknown id returns null.
        CursorLoader loader = null;
        switch (id) {
            case CallLogQuery.QUERY_ID:
                // Selects call-log rows whose number column equals mPhoneNumber exactly; the LIMIT
                // is appended to the sort order, so only the newest row comes back. A number
                // stored in another format does not match.
                loader = new CursorLoader(getActivity(),
                        CallLogQuery.CONTENT_URI,
                        CallLogQuery.PROJECTION,
                        "number=?",
                        new String[] {mPhoneNumber},
                        "date DESC LIMIT 1");
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // moveToFirst is false on an empty cursor, so with no matching call the row keeps its
        // unset views.
        if (cursorLoader.getId() == CallLogQuery.QUERY_ID &&
                cursor.moveToFirst()) {
            bindCallLogsData(cursor);
        }

    }

    /**
     * Nothing to release here, because the cursor is used only inside onLoadFinished and not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    private void bindCallLogsData(Cursor cursor) {

        // The date is in milliseconds since the epoch.
        int type  = cursor.getInt(CallLogQuery.TYPE);
        long date = cursor.getLong(CallLogQuery.DATE);

        // Only incoming, outgoing and missed calls set an icon; any other type leaves the icon as
        // it was, while the time is still shown.
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.ic_call_incoming));
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.ic_call_outgoing));
                break;
            case CallLog.Calls.MISSED_TYPE:
                callLogs_icon.setImageBitmap(BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.ic_call_missed));
                break;
            default:
                //Do nothing
                break;
        }

        callLogs_txt1.setText(sdf.format(new Date(date)));
    }

    private QuickAction createQuickAction() {

        // A new menu is built on every tap. The ids are the actionId values switched on in the SMS
        // listener.
        ActionItem messageItem =
                new ActionItem(Globals.QA3D_ID_MESSANGER, getString(R.string.popup_sms_device), getResources().getDrawable(R.drawable.open_message));
        ActionItem tPartyItem =
                new ActionItem(Globals.QA3D_ID_3PARTY, getString(R.string.popup_sms_choose), getResources().getDrawable(R.drawable.open_social_chat));
        ActionItem locationItem =
                new ActionItem(Globals.QA3D_ID_LOCATION, getString(R.string.popup_i2con_sms_location), getResources().getDrawable(R.drawable.location_map));

        // Items are added in this order: device messaging, app chooser, then location.
        QuickAction quickAction = new QuickAction(getActivity(),LinearLayout.VERTICAL);

        quickAction.addActionItem(messageItem);
        quickAction.addActionItem(tPartyItem);
        quickAction.addActionItem(locationItem);

        return quickAction;
    }

    /**
     * make network request to i2CON server and fetch phone ringer
     * status
     */
    private void syncRingerStatus(){

        // Takes the server id and yields the ringer mode; a null result means the request was
        // skipped.
        new AsyncTask<Long, Void, Integer>() {

            // One HTTPAuthPost serves both the first attempt and the retry.
            private HTTPAuthPost post = new HTTPAuthPost();

            @Override
            protected Integer doInBackground(Long... serverId) {

                Context context;
                SharedPreferences sharedPref;

                /* perform only if fragment is attached
                 * to activity, for preventing of crashes
                 * from life cycle errors */
                if(getActivity() != null){
                    context =  getActivity().getApplicationContext();
                }else {
                    // Returning null here makes onPostExecute skip the UI update.
                    return null;
                }
                sharedPref = context.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);

                // The request body is command type 0, the server id and the command name
                // "ringMode", serialized to JSON with Gson.
                VolleyGson volley = new VolleyGson();
                volley.setCommandType(0);
                volley.setRequestServerId(serverId[0]);
                volley.setCommandName("ringMode");

                // The token can be null if none has been stored yet.
                String authToken = sharedPref.getString("auth.token", null);

                VolleyGson volleyRest = NetworkUtilities
                        .volleyServer(context,post, authToken,new Gson().toJson(volley));

                // On a 401, a new token is fetched for the stored account name and the request is
                // sent once more; a second failure is not retried.
                if(volleyRest.getSyncResultCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
                    authToken = fetchToken(context,sharedPref.getString("usernamekey", null));
                    volleyRest = NetworkUtilities
                            .volleyServer(context,post, authToken, new Gson().toJson(volley));
                }

                // Only a 200 response stores the token, which after a retry is the newly fetched
                // one; any other result leaves the stored token unchanged.
                if (volleyRest.getSyncResultCode() == HttpURLConnection.HTTP_OK) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("auth.token", authToken);
                    editor.apply();
                }

                // The ringer mode is returned whatever the result code was.
                return volleyRest.getRingerMode();
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            protected void onPostExecute(Integer status) {

                // the fragment may have been detached while the request was running
                if (status != null && getActivity() != null) {
                    Drawable startDrawable=null;
                    Drawable endDrawable =null;
                    // Only silent or vibrate changes the button icons; any other value leaves the
                    // button as it is.
                    if (status == AudioManager.RINGER_MODE_SILENT || status == AudioManager.RINGER_MODE_VIBRATE) {
                        // From Lollipop on, the theme-aware getDrawable overload is used; older
                        // versions use the single-argument one.
                        if (Utils.hasLOLLIPOP()) {
                            startDrawable = getActivity().
                                    getApplicationContext().
                                    getResources().
                                    getDrawable(R.drawable.ic_lock_ringer_off,
                                            getActivity().getTheme());
                            endDrawable = getActivity().
                                    getApplicationContext().
                                    getResources().
                                    getDrawable(R.drawable.sym_action_call,
                                            getActivity().getTheme());
                        } else {
                            startDrawable = getActivity().
                                    getApplicationContext().
                                    getResources().
                                    getDrawable(R.drawable.ic_lock_ringer_off);
                            endDrawable = getActivity().
                                    getApplicationContext().
                                    getResources().
                                    getDrawable(R.drawable.sym_action_call);
                        }

                        // Puts the ringer-off icon at the start and the call icon at the end, and
                        // clears the top and bottom drawables.
                        mPhoneButton.setCompoundDrawablesWithIntrinsicBounds(
                                startDrawable,
                                null,
                                endDrawable,
                                null
                        );
                    }

                }
            }

            private String fetchToken(Context mContext, String accountName) {
                // Each failure is logged and null is returned, so the retry is then sent with a
                // null token.
                String authToken = null;
                try {
                    authToken = GoogleAuthUtil.getToken(
                            mContext,
                            accountName,
                            "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
                } catch (UserRecoverableAuthException userRecoverableException) {
                    Log.d("Auth", "Server auth error: " + userRecoverableException.getMessage());
                } catch (GoogleAuthException fatalException) {
                    Log.d("Auth", "Server auth error: " + fatalException.getMessage());
                } catch (IOException ioe) {
                    Log.d("Auth", "Server auth IOException: " + ioe.getMessage());
                }

                return authToken;
            }
        }.execute(mServerId);

    }

}
