/*
 * Drives location-message flows under Robolectric, from a notification intent or a menu through
 * the app's activities to the database and the FaceCallServer from AppTestEnv. For an incoming
 * message, LMListActivity forwards the notification to LocationMessageActivity, which stores the
 * message and resolves the sender's name. For an outgoing one, FaceMapActivity takes a simulated
 * GPS position and typed text, then either sends it through FCCListActivity, sends it straight to
 * one contact, or returns it to the profile caller. Each test starts with "me" registered and fine
 * location granted. Server notice counts are read before acting so that only new notices are
 * checked.
 */
package com.zalnomex.facecall.facemap;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalnomex.facecall.AppTestEnv;
import com.zalnomex.facecall.R;
import com.zalnomex.facecall.i2conSyncAdapter.AuthenticationActivity;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.LMProvider;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Location messages: received, stored, listed, shown on the map, deleted; and the own location
 * sent to FaceCall contacts or handed to the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMessagesTest {

    /**
     * The non-ASCII character makes the Base64 checks on server notices prove the text went out
     * and came back as UTF-8; the same string is typed into FaceMapActivity and carried in the
     * notification.
     */
    private static final String DESC = "At the café";
    private Application app;

    @BeforeClass
    public static void startServer() {
        // Run once before any test, so the server is already running when each setUp registers the
        // user.
        AppTestEnv.server();
    }

    @Before
    public void setUp() throws Exception {
        // Sends in these tests go out from this account; its email is the one later passed to
        // server.webLogin.
        AppTestEnv.registeredUser("me@example.com", "+61400000001", "Me");
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application so the activities that read the location run with the
        // permission present.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void receiveListOpenStreetViewAndDelete() throws Exception {
        // Needed so that the notified sender number +61412000001 can be turned into the title
        // "Anna Smith".
        AppTestEnv.addContact("Anna Smith", "+61412000001", null);
        // setup() runs the list through resume with the notification intent; the list forwards the
        // message by starting LocationMessageActivity for result, and that intent is captured
        // next.
        ActivityController<LMListActivity> list = Robolectric.buildActivity(LMListActivity.class, notified()).setup();
        Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        LocationMessageActivity message = Robolectric.buildActivity(LocationMessageActivity.class, open).setup().get();
        // Stored, and the sender looked up (the store-and-sync task has ended).
        waitFor(() -> ReflectionHelpers.getField(message, "newLMInBackground") == null
                && "Anna Smith".equals(message.getActionBar().getTitle()));
        // Exactly one row in LMProvider shows that this instance stored the notified message once.
        assertEquals(1, storedMessages());
        assertEquals(DESC, ((TextView) message.findViewById(R.id.loc_desc_text_view)).getText().toString());
        // The marker's latitude is parsed from the string extra "-33.86", and its snippet carries
        // the description.
        Marker marker = map(message).getMarkers().get(0);
        assertEquals(DESC, marker.getSnippet());
        assertEquals(-33.86, marker.getPosition().latitude, 1e-9);
        // This result code is what the list receives below to learn a new row exists.
        assertEquals(LMListActivity.ADD_NEW_MESSAGE, shadowOf(message).getResultCode());

        // The list shows the sender's name; a re-created list does not store the message again.
        shadowOf(list.get()).receiveResult(open, LMListActivity.ADD_NEW_MESSAGE, null);
        // recreate rebuilds the list with the same "new.lm.notify" intent, so a null next started
        // activity shows that the notification was not forwarded a second time.
        list.recreate();
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
        ListView listView = listView(list.get());
        // The list fills asynchronously, so the count is polled rather than asserted at once.
        waitFor(() -> listView.getCount() == 1);
        // Passing a null convertView makes the adapter inflate a fresh row, from which the name is
        // read.
        TextView name = listView.getAdapter().getView(0, null, listView).findViewById(R.id.lm_item_name);
        assertEquals("Anna Smith", name.getText().toString());
        assertEquals(1, storedMessages());

        // A tap opens the stored message; street view opens at its position.
        listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
        // The list opens stored messages with a positive sender_row_id, unlike the -1 in the
        // notification intent.
        Intent reopen = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertTrue(reopen.getLongExtra("sender_row_id", -1) > 0);
        LocationMessageActivity stored = Robolectric.buildActivity(LocationMessageActivity.class, reopen).setup().get();
        // The street-view menu item starts StreetViewActivity for result; the panorama's longitude
        // 151.21 shows the stored position was passed on.
        shadowOf(stored).clickMenuItem(R.id.action_lm_street_view);
        Intent street = shadowOf(stored).getNextStartedActivityForResult().intent;
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, street).setup().get();
        LatLng at = ((StreetViewPanoramaFragment) streetView.getFragmentManager()
                .findFragmentById(R.id.streetviewpanorama)).getStreetViewPanorama().getPosition();
        assertEquals(151.21, at.longitude, 1e-9);

        // Delete through the menu: the list removes the row.
        shadowOf(stored).clickMenuItem(R.id.action_lm_delete_message);
        // The result is relayed by hand, because activities built separately by Robolectric do not
        // deliver results to each other.
        shadowOf(list.get()).receiveResult(reopen, shadowOf(stored).getResultCode(), shadowOf(stored).getResultIntent());
        waitFor(() -> listView.getCount() == 0);
        // Zero rows shows the provider row was deleted, not just the list entry.
        assertEquals(0, storedMessages());
    }

    @Test
    public void newMessageToTwoContactsWithWebLogin() throws Exception {
        // The test checks notices on this server instance and logs in through it.
        FaceCallServer server = AppTestEnv.server();
        long ann = faceCallContact("ann@example.com", "+61400000002", "Ann", 0);
        long bob = faceCallContact("bob@example.com", "+61400000003", "Bob", 0);
        // The second argument list differs only in the sync version; per the test this contact is
        // not offered, so the picker below waits for exactly two entries.
        faceCallContact("shop@example.com", "+61400000004", "Shop", 777888);  // a company: not listed
        // Notices before this index come from earlier work; only the two after it are checked.
        int before = server.notices().size();

        LMListActivity list = Robolectric.buildActivity(LMListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_lm_new_message);
        Intent compose = shadowOf(list).getNextStartedActivityForResult().intent;
        // Started from the list's new-message menu, confirming the position in FaceMapActivity
        // opens FCCListActivity to pick recipients.
        FaceMapActivity faceMap = faceMapAt(compose, -33.86, 151.21);
        Intent pick = shadowOf(faceMap).getNextStartedActivityForResult().intent;
        assertEquals(FCCListActivity.class.getName(), pick.getComponent().getClassName());

        FCCListActivity fccList = Robolectric.buildActivity(FCCListActivity.class, pick).setup().get();
        ListView contacts = fccList.getListView();
        // The contact list loads asynchronously.
        waitFor(() -> contacts.getCount() == 2);
        contacts.setItemChecked(0, true);
        contacts.setItemChecked(1, true);
        // Checking items opens the list's contextual action mode, but the test has no handle on
        // it, so it is read from the ListView's private field; performing the send item there does
        // what a tap would.
        ActionMode mode = ReflectionHelpers.getField(contacts, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.fcc_action_send, 0);

        // No cookie yet: the server answers 401 and the web login is opened.
        waitFor(() -> shadowOf(fccList).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(fccList).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
        // An OK result with a "Cookie" extra from server.webLogin gives the pending send a
        // session, after which it reaches the server.
        shadowOf(fccList).receiveResult(login, AuthenticationActivity.AUTH_RESULT_OK_CODE,
                new Intent().putExtra("Cookie", server.webLogin("me@example.com")));
        // One notice per checked contact: two.
        waitFor(() -> server.notices().size() == before + 2);
        List<Long> to = new ArrayList<>();
        for (FaceCallServer.Notice n : server.notices().subList(before, before + 2)) {
            to.add(n.to);
            // The description travels Base64-encoded in the push extras, while the latitude is
            // sent as the plain string "-33.86".
            assertEquals(DESC, decode(n.extras.get("location_description")));
            assertEquals("-33.86", n.extras.get("loc_latitude"));
        }
        assertTrue(to.contains(ann) && to.contains(bob));

        // The list shows "sent" for a second, then finishes with success.
        waitFor(() -> {
            // Each poll advances the main looper by 200 ms, so the delayed finish after the "sent"
            // display can run; plain polling would never let posted delays elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return fccList.isFinishing();
        });
        assertEquals(FCCListActivity.FCC_LIST_RESULT_OK, shadowOf(fccList).getResultCode());
        // Relaying FCC_LIST_RESULT_OK makes FaceMapActivity finish as well.
        shadowOf(faceMap).receiveResult(pick, shadowOf(fccList).getResultCode(), null);
        assertTrue(faceMap.isFinishing());
    }

    @Test
    public void sendMyLocationToOneContact() throws Exception {
        FaceCallServer server = AppTestEnv.server();
        long ann = faceCallContact("ann@example.com", "+61400000002", "Ann", 0);
        // A stored session cookie under "auth.cookie" lets the send succeed without a 401 or a
        // login screen.
        app.getSharedPreferences("facecallshared", 0).edit()
                .putString("auth.cookie", server.webLogin("me@example.com")).commit();
        int before = server.notices().size();
        // As the FaceCall card's SMS popup (item 14) starts it.
        Intent card = new Intent(app, FaceMapActivity.class).putExtra("activity_type", 111)
                .putExtra("contact_name", "Ann").putExtra("contact_image_url", "").putExtra("contact_serverId", ann);
        // With activity_type 111 and contact_serverId set, confirming sends straight to that
        // contact with no picker.
        FaceMapActivity faceMap = faceMapAt(card, 1.5, 2.5);
        // Sending runs asynchronously and the activity finishes when it is done, so the test waits
        // for finishing.
        waitFor(faceMap::isFinishing);
        // Exactly one new notice, addressed to Ann's server id.
        assertEquals(before + 1, server.notices().size());
        FaceCallServer.Notice sent = server.notices().get(before);
        assertEquals(ann, sent.to);
        assertEquals(DESC, decode(sent.extras.get("location_description")));
    }

    @Test
    public void profileAddressComesBackAsResult245() {
        Intent profile = new Intent(app, FaceMapActivity.class).putExtra("activity_type", 120)
                .putExtra("displaynamekey", "Me").putExtra("avatar.path", (String) null);
        // With activity_type 120, confirming returns the position to the caller instead of sending
        // anything.
        FaceMapActivity faceMap = faceMapAt(profile, 48.85, 2.35);
        // No wait is needed: per these asserts, the activity finishes with its result as soon as
        // confirm is clicked.
        assertTrue(faceMap.isFinishing());
        assertEquals(245, shadowOf(faceMap).getResultCode());
        Intent result = shadowOf(faceMap).getResultIntent();
        // The coordinates come back as strings that match the simulated position.
        assertEquals("48.85", result.getStringExtra("gps.latitude"));
        assertEquals("2.35", result.getStringExtra("gps.longitude"));
        // The address extra holds the typed text unencoded, unlike the Base64 in server notices.
        assertEquals(DESC, result.getStringExtra("gps.address"));
    }

    @Test
    public void aRecreatedNotifiedMessageDeletesTheMessageItStored() throws Exception {
        AppTestEnv.addContact("Anna Smith", "+61412000001", null);
        LMListActivity list = Robolectric.buildActivity(LMListActivity.class, notified()).setup().get();
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<LocationMessageActivity> message =
                Robolectric.buildActivity(LocationMessageActivity.class, open).setup();
        // The background field is null once the store task has ended, so the row exists before
        // recreating.
        waitFor(() -> ReflectionHelpers.getField(message.get(), "newLMInBackground") == null);
        // recreate builds a new instance from the same intent; the new instance still has to know
        // which row to delete.
        message.recreate();
        // The new instance may start its own task, so the test waits again before deleting.
        waitFor(() -> ReflectionHelpers.getField(message.get(), "newLMInBackground") == null);
        shadowOf(message.get()).clickMenuItem(R.id.action_lm_delete_message);
        shadowOf(list).receiveResult(open, shadowOf(message.get()).getResultCode(),
                shadowOf(message.get()).getResultIntent());
        // Zero rows means the recreated activity deleted the row its predecessor stored, and no
        // second copy was left behind.
        assertEquals(0, storedMessages());
    }

    @Test
    public void aMessageWithoutANumericPositionShowsNoMarker() throws Exception {
        AppTestEnv.addContact("Anna Smith", "+61412000001", null);
        Intent stored = new Intent(app, LocationMessageActivity.class).putExtra("sender_row_id", 5L)
                .putExtra("sender_mobile_e164", "+61412000001").putExtra("loc_latitude", "north")
                .putExtra("loc_longitude", "151.21").putExtra("location_description", DESC);
        // sender_row_id 5 marks this as a stored message, and its latitude "north" is not a
        // number.
        LocationMessageActivity message = Robolectric.buildActivity(LocationMessageActivity.class, stored).setup().get();
        // The title resolves as usual, so the activity runs; only the marker is missing.
        waitFor(() -> "Anna Smith".equals(message.getActionBar().getTitle()));
        assertTrue(map(message).getMarkers().isEmpty());
    }

    @Test
    public void aFailedWebLoginShowsItsErrorUntilOk() throws Exception {
        faceCallContact("ann@example.com", "+61400000002", "Ann", 0);
        // Started directly with only a description, since this test ends before any send.
        FCCListActivity fccList = Robolectric.buildActivity(FCCListActivity.class,
                new Intent(app, FCCListActivity.class).putExtra("location_description", DESC)).setup().get();
        ListView contacts = fccList.getListView();
        waitFor(() -> contacts.getCount() == 1);
        contacts.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(contacts, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.fcc_action_send, 0);
        waitFor(() -> shadowOf(fccList).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(fccList).getNextStartedActivityForResult().intent;
        // An error code with no intent stands for a failed login.
        shadowOf(fccList).receiveResult(login, AuthenticationActivity.AUTH_RESULT_ERR_CODE, null);
        // Idling lets the error dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity stays open while the error is showing.
        assertFalse(fccList.isFinishing());
        // The dialog is found through its fragment tag "dialog".
        AlertDialog error = (AlertDialog) ((DialogFragment) fccList.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog();
        // Pressing the positive button on the error dialog makes the activity finish.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fccList.isFinishing());
    }

    @Test
    public void deletingAMessageByIdKeepsTheOthers() {
        ContentValues v = new ContentValues();
        v.put("sender", "+61412000001");
        // Two rows that differ only in sender.
        Uri first = app.getContentResolver().insert(LMProvider.CONTENT_URI, v);
        v.put("sender", "+61412000002");
        app.getContentResolver().insert(LMProvider.CONTENT_URI, v);
        // The selection matches both rows, yet only one is deleted: the row id in the URI narrows
        // it.
        assertEquals(1, app.getContentResolver().delete(first, "sender = ? OR sender = ?",
                new String[]{"+61412000001", "+61412000002"}));
        assertEquals(1, storedMessages());
    }

    /** The notification GcmIntentService posts for a map.location push from Anna. */
    private Intent notified() {
        // sender_row_id -1 marks a message not yet stored; the position is carried as strings and
        // sync_time as a fixed millisecond value.
        return new Intent(app, LMListActivity.class).setAction("new.lm.notify")
                .putExtra("sender_row_id", -1).putExtra("sender_mobile_e164", "+61412000001")
                .putExtra("loc_latitude", "-33.86").putExtra("loc_longitude", "151.21")
                .putExtra("location_description", DESC).putExtra("sync_time", 1500000000000L);
    }

    /** Opens FaceMapActivity, lets the GPS report the position, types DESC and confirms. */
    private FaceMapActivity faceMapAt(Intent started, double latitude, double longitude) {
        // setup() takes the activity through resume before the location arrives.
        FaceMapActivity faceMap = Robolectric.buildActivity(FaceMapActivity.class, started).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The simulated position goes through the shadow LocationManager to the activity's
        // listener.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling runs the location callback on the main looper; without it the marker check below
        // would see no marker.
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the marker first proves the activity took the position before confirm is
        // pressed.
        assertEquals(latitude, map(faceMap).getMarkers().get(0).getPosition().latitude, 1e-9);
        ((EditText) faceMap.findViewById(R.id.edt_location_desc)).setText(DESC);
        // What confirm does depends on the activity_type extra of the starting intent; the tests
        // above show the compose, direct-send and profile cases.
        faceMap.findViewById(R.id.btn_location_confirm).performClick();
        return faceMap;
    }

    /** A user registered on the server and added to this device's FaceCall group; its server id. */
    private long faceCallContact(String email, String e164, String name, int syncVersion) throws Exception {
        FaceCallServer server = AppTestEnv.server();
        // Registers on the server only when the email is unknown, so a later test can reuse the
        // same member.
        if (server.member(email) == null) {
            User user = new User(app, e164);
            user.setUserAccount(email);
            user.setUserFullName(name);
            // National form: the first three characters of the E.164 number are replaced by "0",
            // e.g. "+61400000002" becomes "0400000002".
            user.setMobileNational("0" + e164.substring(3));
            NetworkUtilities.register(app, AppTestEnv.token(email), user.getUserAsJson(), "0", null);
        }
        FaceCallServer.Member m = server.member(email);
        // The account of this type created for the user registered in setUp.
        Account account = AccountManager.get(app).getAccountsByType("com.zalnomex.facecall")[0];
        BatchOperation batch = new BatchOperation(app.getContentResolver());
        // The contact is put into the group that ensurePhotoCallGroupExists creates or finds; the
        // operations only queue in the batch.
        ContactManager.addContact(app, account.name, new FaceCallContact(m.mobileNational, e164, name, null, 0,
                61L, m.serverId, syncVersion), m.mobileNational, null,
                ContactManager.ensurePhotoCallGroupExists(app, account), true, batch);
        // Nothing is written to the contacts provider until execute.
        batch.execute();
        // This server id is the one that appears as the recipient in server notices.
        return m.serverId;
    }

    private static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static ListView listView(LMListActivity activity) {
        return ((LMListFragment) activity.getFragmentManager().findFragmentByTag("LMListFragment")).getListView();
    }

    private int storedMessages() {
        Cursor c = app.getContentResolver().query(LMProvider.CONTENT_URI, null, null, null, null);
        // A null cursor counts as zero rows.
        int count = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        return count;
    }

    private static String decode(String base64) {
        // Reverses the Base64 encoding of notice extras and reads the bytes as UTF-8.
        return new String(Base64.decodeBase64(base64), StandardCharsets.UTF_8);
    }
}
