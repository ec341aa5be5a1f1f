/*
 * Drives CardBackImagePagerActivity through the same path the zoom screen uses. Each test calls
 * cpClicked or clClicked on a Zoom activity, which records a started-for-result intent. open()
 * builds the card from that recorded intent and waits until its contact image view exists. The
 * test then clicks the card's buttons and checks the intents the card starts, the result code it
 * sets and whether it finishes. setUp registers an owner and binds AppTestEnv's manager to a new
 * Zoom before every test. member() registers a server user only when none exists for the email.
 */
package com.zalnomex.facecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.notes.NewNoteActivity;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The card back of a phone contact and of a call-log number, each opened with the intent
 * PictureZoomActivity builds for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBackImagePagerTest {

    /** The caller: PictureZoomActivity with the AppCompat theme the main screen has. */
    public static class Zoom extends PictureZoomActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to run before super.onCreate, because the theme is read while the
            // window and its views are created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Four ints handed to cpClicked and clClicked as the tapped tile. Every test passes this same
     * array.
     */
    static final int[] TILE = {10, 20, 96, 96};
    private Zoom zoom;

    @BeforeClass
    public static void startServer() {
        AppTestEnv.server();
    }

    @Before
    public void setUp() throws Exception {
        // The owner is registered before the Zoom activity is built, and manager(zoom) is called
        // on each fresh Zoom instance.
        AppTestEnv.registeredUser("card.owner@example.com", "+61417000100", "Card Owner");
        zoom = Robolectric.buildActivity(Zoom.class).setup().get();
        AppTestEnv.manager(zoom);
    }

    /** A FaceCall user on the server, with an avatar. */
    static FaceCallServer.Member member(String email, String e164, String name) throws Exception {
        // Registers only when the server has no member for this email. A second call with the same
        // email returns the first registration instead of registering again.
        if (AppTestEnv.server().member(email) == null) {
            User user = new User(RuntimeEnvironment.getApplication(), e164);
            user.setUserAccount(email);
            user.setUserFullName(name);
            // Derives the national number from E.164. The code assumes a '+' and a two-digit
            // country code: substring(3) drops "+61" and the leading "0" is put back, so +61
            // followed by nine digits becomes a ten-digit number starting with 0.
            user.setMobileNational("0" + e164.substring(3));
            // The avatar is a drawable PNG given as a path relative to the directory the tests run
            // in.
            NetworkUtilities.register(RuntimeEnvironment.getApplication(), AppTestEnv.token(email),
                    user.getUserAsJson(), "0", "src/main/res/drawable/note_background.png");
        }
        return AppTestEnv.server().member(email);
    }

    /**
     * Looks up a contact's LOOKUP_KEY by _ID. The id must exist: on an empty cursor moveToFirst
     * fails and getString(0) throws.
     */
    static String lookupKey(long contactId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.LOOKUP_KEY}, ContactsContract.Contacts._ID + "=?",
                new String[] {String.valueOf(contactId)}, null);
        c.moveToFirst();
        String key = c.getString(0);
        c.close();
        return key;
    }

    /** Starts the card with the intent the caller started, and returns it once its page is up. */
    static <T extends android.app.Activity> T open(Zoom zoom, Class<T> type) {
        // Consumes the next for-result start from Zoom's queue, so each call uses up exactly one
        // start.
        ShadowActivity.IntentForResult started = shadowOf(zoom).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(PictureZoomActivity.PICTURE_ZOOM_REQUEST, started.requestCode);
        // The card is built from the recorded intent, so it receives the extras the caller put in.
        T card = Robolectric.buildActivity(type, started.intent).setup().get();
        // The image view can appear after setup returns, so the method polls until it exists.
        AppTestEnv.waitFor(() -> card.findViewById(R.id.contact_image) != null);
        return card;
    }

    /**
     * Adds a device contact without a photo, taps it in Zoom with its id and lookup key, and opens
     * the card that tap starts.
     */
    private CardBackImagePagerActivity phoneCard(String name, String number) throws Exception {
        long id = AppTestEnv.addContact(name, number, null);
        zoom.cpClicked(TILE, 1, id, lookupKey(id), name, number, null);
        return open(zoom, CardBackImagePagerActivity.class);
    }

    @Test
    public void phoneCardTextsAndCallsTheNumber() throws Exception {
        // The call-log entry holds the number without spaces, while the contact holds it spaced.
        // The wait below lets the card fill text1 before anything is clicked.
        AppTestEnv.addCall("0417000201", 1_500_000_000_000L, CallLog.Calls.MISSED_TYPE);
        CardBackImagePagerActivity card = phoneCard("Dora Dial", "0417 000 201");
        AppTestEnv.waitFor(() -> ((TextView) card.findViewById(android.R.id.text1)).length() > 0);

        // The second row of the SMS popup: a chooser over smsto: with the number in E.164.
        card.findViewById(R.id.cb_button_sms).performClick();
        // The SMS button shows a popup instead of starting an activity, so the popup is fetched
        // from the application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((LinearLayout) popup.getContentView()).getChildAt(1).performClick();
        // Picking a row has to dismiss the popup as well as start the chooser.
        assertFalse(popup.isShowing());
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto", sms.getScheme());
        // The spaced national number reaches the smsto URI in E.164 form.
        assertEquals("+61417000201", sms.getData().getSchemeSpecificPart());

        // Calling dials the unspaced national number. The card then sets RESULT_CLOSE_APP and
        // finishes.
        card.findViewById(R.id.cb_button_start_call).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0417000201", call.getDataString());
        assertEquals(PictureZoomActivity.RESULT_CLOSE_APP, shadowOf(card).getResultCode());
        assertTrue(card.isFinishing());
    }

    @Test
    public void searchInFaceCallConvertsAKnownNumberAndRecommendsTheAppToOthers() throws Exception {
        // This member has the same mobile as the contact opened next, so the search finds it.
        FaceCallServer.Member erin = member("erin.fetch@example.com", "+61417000202", "Erin Fetch");
        CardBackImagePagerActivity card = phoneCard("Erin", "0417 000 202");
        card.findViewById(R.id.ib_search_fcc).performClick();
        // The search runs asynchronously. The card finishes with result code 211 and carries the
        // server id, a Long contact id and a String sync time.
        AppTestEnv.waitFor(card::isFinishing);
        assertEquals(211, shadowOf(card).getResultCode());
        Bundle result = shadowOf(card).getResultIntent().getExtras();
        assertEquals(erin.serverId, result.getLong("serverId"));
        assertTrue(result.get("contactID") instanceof Long);
        assertTrue(result.get("sync_time") instanceof String);
        // Exactly one raw contact of the app's account type must hold the member's server id in
        // SOURCE_ID.
        Cursor raw = card.getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_TYPE + "='com.zalnomex.facecall' AND " + RawContacts.SOURCE_ID + "=?",
                new String[] {String.valueOf(erin.serverId)}, null);
        assertEquals(1, raw.getCount());
        raw.close();

        // No member has this number, so the search shows a dialog instead of finishing the card.
        CardBackImagePagerActivity other = phoneCard("Finn", "0417 000 299");
        other.findViewById(R.id.ib_search_fcc).performClick();
        // The dialog fragment under the tag "dialog" is added asynchronously, so the test waits
        // for it.
        AppTestEnv.waitFor(() -> other.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Dialog dialog = ((DialogFragment) other.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, so the recommend
        // intent is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent recommend = shadowOf(other).getNextStartedActivity();
        // The recommendation goes to the unspaced number with the recom_sms_content text, and the
        // card stays open.
        assertEquals("0417000299", recommend.getStringExtra("address"));
        assertEquals(other.getString(R.string.recom_sms_content), recommend.getStringExtra("sms_body"));
        assertFalse(other.isFinishing());
    }

    @Test
    public void googlePlusPhotoIsSetOnTheContact() throws Exception {
        // A member with the contact's number, which the test expects to make ib_search_plus
        // visible.
        member("gina.plus@example.com", "+61417000203", "Gina Plus");
        CardBackImagePagerActivity card = phoneCard("Gina Plus", "0417 000 203");
        View search = card.findViewById(R.id.ib_search_plus);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        // This one intent is used twice: to build GplusActivity, and later to deliver its result
        // back to the card.
        Intent started = shadowOf(card).getNextStartedActivityForResult().intent;

        ActivityController<GplusActivity> controller = Robolectric.buildActivity(GplusActivity.class, started).setup();
        GplusActivity gplus = controller.get();
        ListView list = gplus.getListView();
        // The list fills asynchronously. One row is expected, because one member matches.
        AppTestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper idles, the row click has shown ApplyDialogFragment. Its OK button
        // writes the photo.
        android.app.DialogFragment apply =
                (android.app.DialogFragment) gplus.getFragmentManager().findFragmentByTag("ApplyDialogFragment");
        apply.getView().findViewById(R.id.gplus_result_ok).performClick();
        AppTestEnv.waitFor(gplus::isFinishing);
        assertEquals(GplusActivity.GPLUS_RESULT_OK, shadowOf(gplus).getResultCode());
        // The contactId extra is used as the RAW_CONTACT_ID. Exactly one Photo data row must exist
        // for it.
        long id = started.getLongExtra("contactId", 0);
        Cursor photo = card.getContentResolver().query(Data.CONTENT_URI, null,
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "'",
                new String[] {String.valueOf(id)}, null);
        assertEquals(1, photo.getCount());
        photo.close();

        // Robolectric does not pass results between separately built activities, so the Gplus
        // result is fed to the card by hand. The card then finishes with 210 and the contact id.
        shadowOf(card).receiveResult(started, GplusActivity.GPLUS_RESULT_OK, shadowOf(gplus).getResultIntent());
        AppTestEnv.waitFor(card::isFinishing);
        assertEquals(210, shadowOf(card).getResultCode());
        assertEquals(id, shadowOf(card).getResultIntent().getLongExtra("contactID", 0));
    }

    @Test
    public void aRecycledGooglePlusRowAppliesItsOwnPhotoThroughACancel() throws Exception {
        member("hugo.plus@example.com", "+61417000221", "Hugo Plus");
        // Two members give the Gplus list two rows.
        member("hugo.plus.two@example.com", "+61417000222", "Hugo Plus Two");
        CardBackImagePagerActivity card = phoneCard("Hugo Plus", "0417 000 221");
        card.findViewById(R.id.ib_search_plus).performClick();
        Intent started = shadowOf(card).getNextStartedActivityForResult().intent;
        GplusActivity gplus = Robolectric.buildActivity(GplusActivity.class, started).setup().get();
        ListView list = gplus.getListView();
        AppTestEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0's view is passed as convertView for row 1, so the adapter has to rebind it. The
        // dialog's url argument must be row 1's item, not the value left over in the recycled
        // view.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment apply =
                (android.app.DialogFragment) gplus.getFragmentManager().findFragmentByTag("ApplyDialogFragment");
        assertEquals(list.getAdapter().getItem(1), apply.getArguments().getString("url"));

        // Cancel while the photo is being applied closes the dialog; the result still comes back.
        apply.getView().findViewById(R.id.gplus_result_ok).performClick();
        // Cancel comes straight after OK, while the apply is still running.
        apply.getView().findViewById(R.id.gplus_result_cancel).performClick();
        AppTestEnv.waitFor(gplus::isFinishing);
        assertEquals(GplusActivity.GPLUS_RESULT_OK, shadowOf(gplus).getResultCode());
    }

    @Test
    public void callLogCardAddsTheNumberToANoteOrTheContacts() throws Exception {
        // Type 6 with a number and no contact opens the call-log form of the card, which shows the
        // raw number in call_logs_number_center.
        zoom.clClicked(TILE, 6, "0417000204", null);
        CardBackImagePagerActivity card = open(zoom, CardBackImagePagerActivity.class);
        assertEquals("0417000204", ((TextView) card.findViewById(R.id.call_logs_number_center)).getText().toString());

        // Add to note starts NewNoteActivity with ACTION_INSERT and the number in the "phone"
        // extra.
        card.findViewById(R.id.ib_add_to_note).performClick();
        Intent note = shadowOf(card).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, note.getAction());
        assertEquals("0417000204", note.getStringExtra("phone"));

        // Add to contacts starts an insert with the number and sets RESULT_RESET_LOADER. Unlike
        // the call button, it leaves the card open.
        card.findViewById(R.id.ib_add_to_contacts).performClick();
        Intent insert = shadowOf(card).getNextStartedActivity();
        assertEquals(RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("0417000204", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(PictureZoomActivity.RESULT_RESET_LOADER, shadowOf(card).getResultCode());
        assertFalse(card.isFinishing());
    }
}
