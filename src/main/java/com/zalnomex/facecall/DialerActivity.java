/*
 * Shows a dialer screen with a left drawer listing recent calls. The calls are loaded through the
 * LoaderManager as a cursor and rendered by an inner CursorAdapter, which gives each row a
 * call-direction icon, a time or weekday, and a number formatted as it would be while typing.
 * Tapping a row stores its number in mSelectedCLNumber and hands it to the DialerFragment. Three
 * drawer buttons then act on that stored number: add a note, create a contact or send an SMS. Any
 * drawer state change clears the stored number. When a call started with REQUEST_START_CALL
 * returns, both the fragment's loader and the call log loader are restarted.
 */
package com.zalnomex.facecall;

import android.app.ActivityOptions;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnomex.facecall.controller.CallLogQuery;
import com.zalnomex.facecall.controller.DialerActivityCallBack;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.model.CallLogLoader;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.zalnomex.facecall.notes.NewNoteActivity;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
 * Hosting DialerFragment as main and call log list connected with Left Drawer
 *
*/
public class DialerActivity extends AppCompatActivity implements DialerActivityCallBack,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Only results carrying this request code make onActivityResult reload the call data.
     */
    public static final int REQUEST_START_CALL              = 210;
    /**
     * Kept as a string because it is appended to the sort order, giving DEFAULT_SORT_ORDER + "
     * LIMIT 160" as the query's order clause, so at most 160 rows are asked for.
     */
    private static final String CALL_LOG_QUERY_LIMIT        = "160";

    private PhotoContactManager             mPCManager = null;
    private DrawerLayout                    mDrawerLayout;
    private ListView                        mCallLogsDrawerList;
    /**
     * One formatter is shared by every row; it keeps state between inputDigit calls, so bindView
     * clears it before each number.
     */
    private AsYouTypeFormatter              mAYFormatter;
    /**
     * Reused for every row and reset to the current time on each bind, so "today" is judged when
     * the row is drawn, not when the activity was created.
     */
    private Calendar                        rightNow;
    private Bitmap                          bIncoming;
    private Bitmap                          bMisssed;
    private Bitmap                          bOutgoing;
    /**
     * Used both to print the time and, through getCalendar(), to read back the year, day and
     * weekday of the call just formatted.
     */
    private SimpleDateFormat                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private LogsAdapter                     mAdapter;
    /**
     * Null or empty means no row is chosen; selectItem sets it, the drawer listener clears it, and
     * each action button checks it before acting.
     */
    private String                          mSelectedCLNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        // Set up AsYouTypeFormatter for format numbers in call logs
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Falls back from the SIM country to the locale's country, then to "US". For example, with
        // no SIM the value is "" and a device set to Locale.GERMANY gives "DE".
        String countryIso = tm.getSimCountryIso().toUpperCase(Locale.US);
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
            if (TextUtils.isEmpty(countryIso)) {
                countryIso = "US";
            }
        }
        mAYFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryIso.toUpperCase(Locale.US));

        // Get photo contact manager
        mPCManager = ((GlobalContext)getApplication()).getManager();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.dialer_drawer_layout);
        mCallLogsDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Connect action buttons on the drawer
        ImageButton tbAddNote = (ImageButton) findViewById(R.id.cl_add_to_note);
        ImageButton tbAddContact = (ImageButton) findViewById(R.id.cl_add_to_contacts);
        ImageButton tbNewSMS = (ImageButton) findViewById(R.id.cl_sms_action);

        // Set up an adapter for the ListView
        mAdapter = new LogsAdapter(this);

        // Preload bitmaps for icons only once
        rightNow = Calendar.getInstance();
        // Decoded once here and shared by every row, so binding a row never decodes an image.
        bIncoming = BitmapFactory.decodeResource(getResources(), R.drawable.cl_in);
        bOutgoing = BitmapFactory.decodeResource(getResources(), R.drawable.cl_out);
        bMisssed = BitmapFactory.decodeResource(getResources(), R.drawable.cl_missed);

        // Only the state-change callback does work; the other three are required by the interface
        // and left empty.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override
            public void onDrawerOpened(View drawerView) { }
            @Override
            public void onDrawerClosed(View drawerView) { }
            @Override
            public void onDrawerStateChanged(int newState) {
                // Clear selected item after swipe
                mCallLogsDrawerList.clearChoices();
                mSelectedCLNumber = null;
            }
        });

        // Set the list's click listener
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        // The adapter starts without a cursor; getCount reports 0 until onLoadFinished supplies
        // one.
        mCallLogsDrawerList.setAdapter(mAdapter);
        mCallLogsDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        tbAddNote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(TextUtils.isEmpty(mSelectedCLNumber)){
                    Toast.makeText(DialerActivity.this, getString(android.R.string.emptyPhoneNumber), Toast.LENGTH_SHORT).show();
                } else {
                    /*
                     * We use INSERT operation - so no need to update any UI after start
                     */
                    Intent notesIntent = new Intent(DialerActivity.this, NewNoteActivity.class);
                    notesIntent.setAction(Intent.ACTION_INSERT);
                    // The selected call log number is passed under the standard contacts PHONE
                    // key.
                    notesIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mSelectedCLNumber).putExtra("animate", true);
                    // 1st - animation for activity that is launching
                    // 2de - activity that is in back - be freeze
                    ActivityOptions opts = ActivityOptions.makeCustomAnimation(DialerActivity.this, R.anim.left_in, R.anim.hold);
                    startActivity(notesIntent, opts.toBundle());
                }
            }
        });

        tbAddContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(TextUtils.isEmpty(mSelectedCLNumber)){
                    Toast.makeText(DialerActivity.this, getString(android.R.string.emptyPhoneNumber), Toast.LENGTH_SHORT).show();
                } else {
                    // The standard insert action with the raw contact type opens a contact editor
                    // prefilled with the number, typed as mobile.
                    Intent newContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    newContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                    newContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mSelectedCLNumber)
                            .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    startActivity(newContactIntent);
                }

            }
        });

        tbNewSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(TextUtils.isEmpty(mSelectedCLNumber)){
                    Toast.makeText(DialerActivity.this, getString(android.R.string.emptyPhoneNumber), Toast.LENGTH_SHORT).show();
                } else {
                    // The number is converted to E.164 using the user's SIM country; if conversion
                    // returns null, the click does nothing and shows no message.
                    String phoneE164 = PhoneNumberUtils.formatNumberToE164(mSelectedCLNumber,
                            mPCManager.getUser().getSimCountryIso());
                    if (phoneE164 != null){

                        Uri smsUri = Uri.fromParts("smsto",
                                phoneE164, null);
                        Intent iSmsTo = new Intent(Intent.ACTION_SENDTO, smsUri);
                        try {
                            // Wrapped in a chooser with an empty title, so the user picks among
                            // the apps that handle smsto.
                            startActivity(Intent.createChooser(iSmsTo, ""));
                        }catch (ActivityNotFoundException e){
                            // If stock messaging app not installed and OS provides not chooser
                            Toast.makeText(DialerActivity.this, getString(R.string.no_sms_activity), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Prepare the CallLogLoader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(CallLogQuery.QUERY_ID, null, this);

        // add Dialer Fragment
        if (getSupportFragmentManager().findFragmentByTag("DialerFragment") == null) {
            // The tag lookup keeps a second fragment from being added when the activity is
            // recreated and the fragment manager has already restored the first.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.DialerActivity_container, DialerFragment.newInstance(), "DialerFragment")
                    .commit();
        }

    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first; only a second press leaves the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a call refreshes both the dialer fragment and the drawer list, so the new
        // call shows up.
        if (requestCode == REQUEST_START_CALL) {
            DialerFragment fr = (DialerFragment)getSupportFragmentManager().findFragmentByTag("DialerFragment");
            if (fr != null)
                fr.onRestartLoader();
            // Unlike initLoader in onCreate, restartLoader drops the existing loader and runs the
            // query again.
            getLoaderManager().restartLoader(CallLogQuery.QUERY_ID, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than CallLogQuery.QUERY_ID returns null.
        Loader<Cursor> loader = null;
        switch (id) {
            case CallLogQuery.QUERY_ID:
                loader = new CallLogLoader(this, CallLogQuery.CONTENT_URI, CallLogQuery.PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER +
                        " LIMIT " + CALL_LOG_QUERY_LIMIT);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor; the loader owns and closes its cursors.
        if (loader.getId() == CallLogQuery.QUERY_ID)
            mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference here before the loader closes the old cursor.
        if (loader.getId() == CallLogQuery.QUERY_ID)
            mAdapter.swapCursor(null);
    }

    @Override
    public void onDetectGesture() {
        // Called by the fragment when it detects its gesture, and simply closes this screen.
        finish();
    }

    @Override
    public PhotoContactManager getPhotoContactManager() {
        return mPCManager;
    }

    @Override
    public void openCLDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }


    /** Marks the clicked call log entry as selected and passes its number to the dialer */
    private void selectItem(int position) {

        // Highlights the row; the drawer listener clears this check again on the next state
        // change.
        mCallLogsDrawerList.setItemChecked(position, true);


        Cursor c = mAdapter.getCursor();
        if (c != null) {
            // List positions map one to one onto cursor rows, so the row tapped is the row read.
            c.moveToPosition(position);
            mSelectedCLNumber = c.getString(CallLogQuery.NUMBER);

            // pass selected number to dialer fragment
            DialerFragment fr = (DialerFragment) getSupportFragmentManager().findFragmentByTag("DialerFragment");
            if (fr != null)
                fr.onCallLogClick(mSelectedCLNumber);
        }
    }

    /** The click listener for ListView in the left drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Built with a null cursor and flags 0, so it never queries on its own; data arrives only
     * through swapCursor from the loader callbacks.
     */
    private class LogsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        public LogsAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Child views are looked up once per inflated row and cached in a ViewHolder tag, so
            // bindView on recycled rows skips findViewById.
            final View itemLayout = mInflater.inflate(R.layout.call_log_list_item, viewGroup, false);
            final ViewHolder holder = new ViewHolder();
            holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
            holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
            holder.icon = (ImageView) itemLayout.findViewById(android.R.id.icon);
            itemLayout.setTag(holder);
            return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // Column indexes come from CallLogQuery and must match the order of
            // CallLogQuery.PROJECTION.
            final int callType = cursor.getInt(CallLogQuery.TYPE);
            final Date date = new Date(cursor.getLong(CallLogQuery.DATE));
            final String phone = cursor.getString(CallLogQuery.NUMBER);

            switch (callType) {
                case CallLog.Calls.INCOMING_TYPE:
                    holder.icon.setImageBitmap(bIncoming);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    holder.icon.setImageBitmap(bOutgoing);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    holder.icon.setImageBitmap(bMisssed);
                    break;
                // Any other call type gets no icon; clearing it matters because a recycled row
                // would otherwise keep the previous row's icon.
                default:
                    holder.icon.setImageDrawable(null);
                    break;
            }

            // format() also sets sdf's own calendar to the call date, so getCalendar() below reads
            // that date only after this call. Year and day of year are compared, against rightNow
            // set to the time of binding.
            rightNow.setTimeInMillis(System.currentTimeMillis());
            String result = sdf.format(date);
            // check if current day
            if (rightNow.get(Calendar.YEAR) != sdf.getCalendar().get(Calendar.YEAR)
                    || rightNow.get(Calendar.DAY_OF_YEAR) != sdf.getCalendar().get(Calendar.DAY_OF_YEAR))
                // day of week in short view
                result = sdf.getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            // For example, a call at 14:05 today shows "14:05", while a call yesterday, or a week
            // or more ago, shows only its short weekday such as "Mon".
            holder.text2.setText(result);

            // hidden or unknown numbers have nothing to format
            if (TextUtils.isEmpty(phone)) {
                // Hidden or unknown callers are shown as the raw value, and the return keeps the
                // loop below from reading an empty string.
                holder.text1.setText(phone);
                return;
            }
            // Clearing drops the digits left over from the previous row's number.
            mAYFormatter.clear();
            // Every character but the last is fed in, and the loop's final i is the last index.
            // For "12345", LEN is 4, indexes 0 to 3 are fed, and index 4 is fed below. Only that
            // final call's return value is kept.
            int i = 0, LEN = phone.length()-1;
            for (; i < LEN; i++) {
                mAYFormatter.inputDigit(phone.charAt(i));
            }
            String phoneAsType = mAYFormatter.inputDigit(phone.charAt(i));
            holder.text1.setText(phoneAsType);
        }

        @Override
        public int getCount() {
            // Guards against a missing cursor before the first load and after a loader reset.
            return getCursor() == null ? 0 : super.getCount();
        }

        /**
         * Holds one row's views; newView fills it and bindView reads it back from the row's tag.
         */
        private class ViewHolder {
            TextView text1;
            TextView text2;
            ImageView icon;
        }
    }

}
