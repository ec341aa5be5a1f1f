/*
 * Drives RecommendActivity through one contact pick after another and checks the outcome of each.
 * A number that cannot be made E.164 starts neither a background send nor an SMS screen. A
 * convertible number opens the SMS composer and leaves a notice on the server that reaches the
 * recommending user once that number registers. pickedPhone inserts a contact and turns its phone
 * Data row into the URI that a picker result carries.
 */
package com.zalnomex.facecall;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;

import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    /**
     * The application context serves both to build the launch intent and to query the contacts
     * provider in pickedPhone.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Runs once before any test, so whatever AppTestEnv.server() prepares exists before the
        // activity is built; the test later reads notices through the same call.
        AppTestEnv.server();
    }

    /** The phone data row of a new contact, as the phone picker returns it. */
    private Uri pickedPhone(String name, String number) throws Exception {
        long rawId = AppTestEnv.addContact(name, number, null);
        // A raw contact has several Data rows, so the query also filters on the phone mimetype to
        // get the row a phone picker would return.
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {Data._ID},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE}, null);
        c.moveToFirst();
        Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, c.getLong(0));
        c.close();
        return uri;
    }

    @Test
    public void recommendsAPickedNumberBySmsAndTellsTheServer() throws Exception {
        // The recommending user; its serverId is what the notice recipient is matched against at
        // the end.
        FaceCallServer.Member rita = AppTestEnv.registeredUser("rita@recommend.example", "+61491570110", "Rita Moss");
        // With the AU extra, the national number picked later is expected on the server in its +61
        // form, as the final check shows.
        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class,
                new Intent(context, RecommendActivity.class).putExtra("sim_country_iso", "AU")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.cb_whatup_recom).getVisibility());
        // The click must start a GET_CONTENT picker typed to phone data; that same pick intent is
        // then reused as the request for both results.
        activity.findViewById(R.id.cb_pick_contact_phone).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(Phone.CONTENT_ITEM_TYPE, pick.getType());

        // A number that cannot be made E.164 sends nothing and opens no SMS.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(pickedPhone("Shorty", "12345")));
        // The sendInBackground field staying null shows that no background send was started for
        // the unconvertible number.
        assertNull(ReflectionHelpers.getField(activity, "sendInBackground"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(pickedPhone("Finn Ash", "0491 570 157")));
        // The SMS intent carries the number exactly as stored in the contact, spaces included, not
        // the E.164 form.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0491 570 157", sms.getStringExtra("address"));
        assertEquals(activity.getString(R.string.recom_sms_content), sms.getStringExtra("sms_body"));
        // Blocks until the field is null again, so the server has the recommendation before the
        // recommended number registers below.
        waitFor(() -> ReflectionHelpers.getField(activity, "sendInBackground") == null);

        // The server kept the notice: when Finn registers, Rita is told.
        AppTestEnv.registeredUser("finn@recommend.example", "+61491570157", "Finn Ash");
        // Any one matching notice is enough because told only accumulates through |=; a match
        // needs the right recipient, message_type "registered.info" and the E.164 number inside
        // new_contact_info.
        boolean told = false;
        for (FaceCallServer.Notice n : AppTestEnv.server().notices()) {
            told |= n.to == rita.serverId && "registered.info".equals(n.extras.get("message_type"))
                    && n.extras.get("new_contact_info").contains("+61491570157");
        }
        assertTrue(told);
    }
}
