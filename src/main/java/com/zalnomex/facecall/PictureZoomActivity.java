/*
 * Launches card-back screens for a tapped contact, company card or call-log entry, passing the
 * tapped view's on-screen rectangle and the contact details as intent extras. onCreate picks a
 * region and builds one as-you-type phone formatter. cpClicked and fccClicked then read the
 * contact's phone rows through the contacts provider, format and de-duplicate them with that
 * shared formatter, and pass parallel number and label lists. fccWebClicked takes its numbers from
 * a JSON-decoded company record instead, and clClicked passes no list. Every launch uses
 * PICTURE_ZOOM_REQUEST and turns off the system transition animation.
 */
package com.zalnomex.facecall;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalnomex.facecall.controller.ContactPhonesQuery;
import com.zalnomex.facecall.i2conSyncAdapter.CompanyContact;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.model.FCCDataCache;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class PictureZoomActivity extends AppCompatActivity {
    /**
     * PICTURE_ZOOM_REQUEST is the request code of every startActivityForResult call in this class;
     * the other values are public request and result codes for code that handles those results.
     */
    public static final int PICTURE_ZOOM_REQUEST = 200;
    public static final int RESULT_RESET_LOADER = 201;
    public static final int RESULT_CLOSE_APP = 202;
    public static final int IMAGE_TO_CONTACT_REQUEST = 203;

    /**
     * Created in onCreate and shared by cpClicked and fccClicked, which clear it before each
     * number, so those methods depend on onCreate having run first.
     */
    protected AsYouTypeFormatter mAYFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The region is chosen in this order: the SIM's country code in upper case, then the
        // default locale's country, then "US" when both are empty.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = tm.getSimCountryIso().toUpperCase(Locale.US);
        if(TextUtils.isEmpty(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
            if(TextUtils.isEmpty(countryIso)) countryIso = "US";
        }
        mAYFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryIso.toUpperCase(Locale.US));
    }

    protected void cpClicked(int[] screenLocation, int contactType, long contactID, String lookupKey, String contactName,
                           String callLogsPhoneNumber, String ImageUrl)
    {
        // Targets the data rows of the contact resolved from its ID and lookup key, keeps only
        // phone rows, and sorts them by phone type ascending.
        Uri uri = Uri.withAppendedPath(Contacts.getLookupUri(contactID, lookupKey), Contacts.Data.CONTENT_DIRECTORY);
        Cursor data = getApplicationContext().getContentResolver().query(uri,
                ContactPhonesQuery.PROJECTION,
                CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                null, CommonDataKinds.Phone.TYPE + " ASC");

        // phones and phoneLabels are parallel lists, so index n of one labels index n of the
        // other, and every insert below touches both at the same position; container holds the
        // formatted numbers already added.
        ArrayList<String> phones = new ArrayList<String>();
        ArrayList<String> phoneLabels = new ArrayList<String>();
        Set<String> container = new HashSet<String>();
        String phoneAsType;
        int phoneType;
        String phoneTypeLabel;
        String phone;

        if(data.moveToFirst()) {
            do {
                phoneType = data.getInt(ContactPhonesQuery.TYPE);
                phoneTypeLabel = data.getString(ContactPhonesQuery.LABEL);
                // Reduces the stored number to dialable characters; a row whose result is empty is
                // skipped.
                phone = PhoneNumberUtils.getDialableChars(data.getString(ContactPhonesQuery.NUMBER));
                if(!TextUtils.isEmpty(phone)) {
                    mAYFormatter.clear();
                    // Feeds every character but the last, then keeps only the return of the final
                    // inputDigit, which is the whole formatted number. For a 7-character number
                    // the loop feeds indices 0 to 5 and the next line feeds index 6; a
                    // single-character number skips the loop.
                    int i = 0;
                    for(int LEN = phone.length()-1; i < LEN; i++)
                        mAYFormatter.inputDigit(phone.charAt(i));
                    phoneAsType = mAYFormatter.inputDigit(phone.charAt(i));
                    // De-duplicates on the formatted string, so two rows that differ only in
                    // punctuation keep the first row and its label.
                    if(!container.contains(phoneAsType)) {
                        container.add(phoneAsType);
                        // Mobile numbers are inserted at the front. With rows sorted home, mobile,
                        // work, the lists end up mobile, home, work, and several mobiles end up in
                        // reverse row order.
                        if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE) {
                            phones.add(0, phoneAsType);
                            phoneLabels.add(0,CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, "").toString());
                        } else {
                            phones.add(phoneAsType);
                            // A custom-typed row with no label gets an empty label instead of the
                            // platform's generic type text.
                            if (phoneTypeLabel == null && phoneType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                                phoneLabels.add("");
                            } else {
                                phoneLabels.add(CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, phoneTypeLabel).toString());
                            }
                        }
                    }
                }
            } while (data.moveToNext());

            // When no row gave a usable number, the call-log number becomes the only entry with an
            // empty label; the else branch does the same when the contact has no phone rows at
            // all.
            if(phones.size() == 0 && !TextUtils.isEmpty(callLogsPhoneNumber)) {
                phones.add(callLogsPhoneNumber);
                phoneLabels.add("");
            }
        } else if(!TextUtils.isEmpty(callLogsPhoneNumber)) {
            phones.add(callLogsPhoneNumber);
            phoneLabels.add("");
        }
        data.close();

        // Nothing is launched when neither the contact nor the call log supplied a number.
        if(phones.size() != 0) {
            Intent subActivity = new Intent(this, CardBackImagePagerActivity.class);
            int orientation = getResources().getConfiguration().orientation;
            // screenLocation must hold at least four ints, in the order left, top, width, height.
            subActivity.putExtra("orientation", orientation)
                    .putExtra("left", screenLocation[0])
                    .putExtra("top", screenLocation[1])
                    .putExtra("width", screenLocation[2])
                    .putExtra("height", screenLocation[3]);
            subActivity.putExtra("contactType", contactType)
                    .putExtra("contactID", contactID)
                    .putExtra("lookupKey", lookupKey)
                    .putExtra("contactName", contactName)
                    .putExtra("callLogsPhoneNumber", callLogsPhoneNumber)
                    .putExtra("ImageUrl", ImageUrl);
            subActivity.putStringArrayListExtra("phones", phones)
                    .putStringArrayListExtra("phoneLabels", phoneLabels);
            startActivityForResult(subActivity, PICTURE_ZOOM_REQUEST);
            // Turns off the system enter and exit animation for this launch.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds the same contact phone list as cpClicked, but opens the company-card back and
     * launches even when the lists are empty. It also adds location and server fields from
     * fccData.
     */
    protected void fccClicked(int[] screenLocation, FCCDataCache fccData, long contactID, String lookupKey, String contactName,
                            String callLogsPhoneNumber, String ImageUrl)
    {
        Intent subActivity = new Intent(this, CardBackFCCActivity.class);
        int orientation = getResources().getConfiguration().orientation;
        subActivity.putExtra("orientation", orientation)
                .putExtra("left", screenLocation[0])
                .putExtra("top", screenLocation[1])
                .putExtra("width", screenLocation[2])
                .putExtra("height", screenLocation[3]);
        subActivity.putExtra("contactID", contactID)
                .putExtra("lookupKey", lookupKey)
                .putExtra("contactName", contactName)
                .putExtra("callLogsPhoneNumber", callLogsPhoneNumber)
                .putExtra("ImageUrl", ImageUrl);

        Uri uri = Uri.withAppendedPath(Contacts.getLookupUri(contactID, lookupKey), Contacts.Data.CONTENT_DIRECTORY);
        Cursor data = getApplicationContext().getContentResolver().query(uri,
                ContactPhonesQuery.PROJECTION,
                CommonDataKinds.Phone.MIMETYPE + "='" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                null, CommonDataKinds.Phone.TYPE + " ASC");

        ArrayList<String> phones = new ArrayList<String>();
        ArrayList<String> phoneLabels = new ArrayList<String>();
        Set<String> container = new HashSet<String>();
        String phoneAsType;
        int phoneType;
        String phoneTypeLabel;
        String phone;

        if(data.moveToFirst()) {
            do {
                phoneType = data.getInt(ContactPhonesQuery.TYPE);
                phoneTypeLabel = data.getString(ContactPhonesQuery.LABEL);
                phone = PhoneNumberUtils.getDialableChars(data.getString(ContactPhonesQuery.NUMBER));

                // Inside a do-while, continue jumps to the moveToNext test, so a row with no
                // dialable characters is skipped without ending the loop.
                if(TextUtils.isEmpty(phone)) continue;
                mAYFormatter.clear();
                int i = 0;
                for(int LEN = phone.length()-1; i < LEN; i++)
                    mAYFormatter.inputDigit(phone.charAt(i));
                phoneAsType = mAYFormatter.inputDigit(phone.charAt(i));
                if(!container.contains(phoneAsType)) {
                    container.add(phoneAsType);
                    if (phoneType == CommonDataKinds.Phone.TYPE_MOBILE) {
                        phones.add(0, phoneAsType);
                        phoneLabels.add(0,CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, "").toString());
                    } else {
                        phones.add(phoneAsType);
                        if (phoneTypeLabel == null && phoneType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                            phoneLabels.add("");
                        } else {
                            phoneLabels.add(CommonDataKinds.Phone.getTypeLabel(getResources(), phoneType, phoneTypeLabel).toString());
                        }
                    }
                }
            } while (data.moveToNext());

            if(phones.size() == 0 && !TextUtils.isEmpty(callLogsPhoneNumber)) {
                phones.add(callLogsPhoneNumber);
                phoneLabels.add("");
            }
        } else if(!TextUtils.isEmpty(callLogsPhoneNumber)) {
            phones.add(callLogsPhoneNumber);
            phoneLabels.add("");
        }
        data.close();

        subActivity.putStringArrayListExtra("phones", phones)
                .putStringArrayListExtra("phoneLabels", phoneLabels);
        subActivity.putExtra("serverId", fccData.getServerID());
        subActivity.putExtra("loc_latitude", fccData.loc_latitude);
        subActivity.putExtra("loc_longitude", fccData.loc_longitude);
        subActivity.putExtra("location_description", fccData.location_description);
        subActivity.putExtra("sync_time", fccData.locationSyncTime);
        // Records whose sync version is below COMPANY_START_SYNC_NUMBER are sent as non-company;
        // the rest are flagged as companies and given the "loader" web page value.
        if(fccData.getSyncVersion() < Constants.COMPANY_START_SYNC_NUMBER) {
            subActivity.putExtra("isCompany", false);
        } else {
            subActivity.putExtra("isCompany", true);
            subActivity.putExtra("web_page", "loader");
        }
        startActivityForResult(subActivity, PICTURE_ZOOM_REQUEST);
        overridePendingTransition(0, 0);
    }

    /**
     * Here lookupKey holds a JSON-encoded CompanyContact rather than a contacts-provider key. The
     * numbers come from that record without formatting or de-duplication, and contactID is sent as
     * 0.
     */
    protected void fccWebClicked(int[] screenLocation, String lookupKey, String contactName, String ImageUrl)
    {
        Intent subActivity = new Intent(this, CardBackFCCActivity.class);
        int orientation = getResources().getConfiguration().orientation;
        subActivity.putExtra("orientation", orientation)
                .putExtra("left", screenLocation[0])
                .putExtra("top", screenLocation[1])
                .putExtra("width", screenLocation[2])
                .putExtra("height", screenLocation[3]);
        subActivity.putExtra("contactID", 0L)
                .putExtra("isCompany", true)
                .putExtra("contactName", contactName)
                .putExtra("ImageUrl", ImageUrl);

        Gson gson = new Gson();
        CompanyContact company = gson.fromJson(lookupKey, CompanyContact.class);

        ArrayList<String> phones = new ArrayList<String>(company.getPhones());
        ArrayList<String> phoneLabels = new ArrayList<String>();
        // Labels map one to one onto the record's labels: a label of "0" is replaced by the
        // localized mobile label, and any other label is passed as given.
        Iterator<String> i = company.getPhoneLabels().iterator();
        while (i.hasNext()) {
            String label = i.next();
            if (label.equals("0")) {
                phoneLabels.add(CommonDataKinds.Phone.getTypeLabel(getResources(), CommonDataKinds.Phone.TYPE_MOBILE, "").toString());
            } else {
                phoneLabels.add(label);
            }
        }

        subActivity.putStringArrayListExtra("phones", phones)
                .putStringArrayListExtra("phoneLabels", phoneLabels);
        subActivity.putExtra("serverId", company.getI2conServerId());
        subActivity.putExtra("web_page", company.getWebPage());
        // Coordinates are sent as strings, with "0" when the record has none.
        subActivity.putExtra("loc_latitude", company.getLatitude() == null?"0":String.valueOf(company.getLatitude()));
        subActivity.putExtra("loc_longitude",company.getLongitude() == null?"0":String.valueOf(company.getLongitude()));
        subActivity.putExtra("location_description", company.getLocationDescription());
        // The sync time is the current time in milliseconds since the epoch, as a string.
        subActivity.putExtra("sync_time", String.valueOf((new Date()).getTime()));
        startActivityForResult(subActivity, PICTURE_ZOOM_REQUEST);
        overridePendingTransition(0, 0);
    }

    /**
     * Handles a call-log entry with no contact: only the screen rectangle, type, number and image
     * are passed, and no phone lists are built.
     */
    protected void clClicked(int[] screenLocation, int contactType,
                       String callLogsPhoneNumber, String ImageUrl)
    {
        Intent subActivity = new Intent(this, CardBackImagePagerActivity.class);
        int orientation = getResources().getConfiguration().orientation;
        subActivity.putExtra("orientation", orientation)
                .putExtra("left", screenLocation[0])
                .putExtra("top", screenLocation[1])
                .putExtra("width", screenLocation[2])
                .putExtra("height", screenLocation[3]);
        subActivity.putExtra("contactType", contactType)
                .putExtra("callLogsPhoneNumber", callLogsPhoneNumber)
                .putExtra("ImageUrl", ImageUrl);
        startActivityForResult(subActivity, PICTURE_ZOOM_REQUEST);
        overridePendingTransition(0, 0);
    }
}
