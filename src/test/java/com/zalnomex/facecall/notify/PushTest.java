/*
 * Sends messages to a stub FaceCallServer through NetworkUtilities and delivers what the server
 * queued as GCM broadcasts to the app's manifest receivers. Robolectric records the services a
 * receiver starts but does not run them, so each test runs the recorded intent's onHandleIntent or
 * start command itself. It then checks the notifications, contacts rows and server fields that
 * result. The server is shared by the whole class and its notice list keeps growing, which is why
 * deliverPush counts from the end. The ringer test follows a ringer-mode broadcast to the server
 * and then into a FaceCall card.
 */
package com.zalnomex.facecall.notify;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import android.widget.Button;

import com.zalnomex.facecall.AppTestEnv;
import com.zalnomex.facecall.CardBackFCCActivity;
import com.zalnomex.facecall.PictureZoomActivity;
import com.zalnomex.facecall.R;
import com.zalnomex.facecall.facemap.LMListActivity;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.MapLocationMessage;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.FCCDataCache;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Push messages (as the server replacement would send them through GCM) and ringer-mode changes,
 * delivered to the app's manifest receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Set once per class, so members and notices from earlier tests remain present.
     */
    private static FaceCallServer server;
    private Application app;
    /**
     * The device's own user; every push that deliverPush hands on must be addressed to its server
     * id.
     */
    private FaceCallServer.Member me;

    @BeforeClass
    public static void startServer() {
        server = AppTestEnv.server();
    }

    @Before
    public void setUp() throws Exception {
        // Registered again before each test, so the app always has a signed-in member as the
        // recipient of pushes.
        me = AppTestEnv.registeredUser("push.me@example.com", "+61400001101", "Pia");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void locationPushPostsNotificationOpeningTheList() throws Exception {
        register("push.sam@example.com", "+61400001102", "Sam", false);
        // Latitude and longitude are strings; the final value is a time in milliseconds that comes
        // back as the sync_time extra.
        MapLocationMessage message = new MapLocationMessage("-33.86", "151.21", "Opera House", 1700000000000L);
        message.setRecipients(Collections.singletonList(me.serverId));
        String cookie = server.webLogin("push.sam@example.com");
        // The second credential is derived from the login cookie by User.hashSearchPassword; the
        // server answers 200 once it has queued a notice for each recipient.
        assertEquals(200, NetworkUtilities.sendMapLocationMessage(app, new HTTPAuthPost(), cookie,
                User.hashSearchPassword(cookie), message.toJson()));
        Intent gcm = deliverPush(1);
        assertEquals(GcmIntentService.class.getName(), gcm.getComponent().getClassName());
        // onHandleIntent runs synchronously on the test thread, so the notification exists as soon
        // as it returns.
        Robolectric.buildIntentService(GcmIntentService.class, gcm).create().get().onHandleIntent(gcm);

        Notification n = notifications().getNotification(GcmIntentService.LM_NOTIFICATION_ID);
        // The notification text is the sender's name, not the place.
        assertEquals("Sam", shadowOf(n).getContentText().toString());
        // The saved intent holds what the notification would open: the location list, with the
        // message's fields copied into extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LMListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("new.lm.notify", open.getAction());
        assertEquals("Opera House", open.getStringExtra("location_description"));
        assertEquals("+61400001102", open.getStringExtra("sender_mobile_e164"));
        assertEquals(1700000000000L, open.getLongExtra("sync_time", 0));
    }

    @Test
    public void registeredPushesTurnContactsIntoFaceCallContacts() throws Exception {
        // The phone contact is stored in national form; it matches the +61 number below once the
        // leading 0 becomes +61.
        long phoneContact = AppTestEnv.addContact("Rita Phone", "0400 001 103", null);
        // Sent for both numbers before either one registers; registering them afterwards queues
        // the contact-info pushes to this user.
        for (String e164 : new String[] {"+61400001103", "+61400001104"}) {
            assertEquals(200, NetworkUtilities.registerNewAppUserNotification(new HTTPAuthPost(), app, me.email,
                    User.hashSearchPassword(me.email), e164));
        }
        // Rita gets a server photo and Uma does not. Because Rita registers first, her push ends
        // up second from the end and Uma's last.
        long rita = register("push.rita@example.com", "+61400001103", "Rita", true);
        long uma = register("push.uma@example.com", "+61400001104", "Uma", false);

        // The phone contact becomes a FaceCall contact with the server's photo; the old one is gone.
        handleContactInfo(deliverPush(2));
        // GcmContactInfoService works asynchronously, so the test waits for the notification it
        // posts under this layout id.
        waitFor(() -> notifications().getNotification(R.layout.activity_recommend_card_back) != null);
        // Maps a server id to the local raw contact; it returns 0 while no such contact exists,
        // which the wait for Uma below relies on.
        long ritaRaw = ContactManager.lookupRawContact(app.getContentResolver(), rita);
        // The FaceCall contact keeps the phone contact's name and not the server's.
        assertEquals("Rita Phone", query(RawContacts.CONTENT_URI, "display_name", "_id=" + ritaRaw));
        assertNotNull(query(Data.CONTENT_URI, Photo.PHOTO,
                Data.RAW_CONTACT_ID + "=" + ritaRaw + " AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'"));
        // The original raw contact is removed once the FaceCall contact takes its place.
        assertNull(query(RawContacts.CONTENT_URI, RawContacts._ID, "_id=" + phoneContact));
        Notification n = notifications().getNotification(R.layout.activity_recommend_card_back);
        assertEquals("Rita", shadowOf(n).getContentText().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(n.contentIntent).getSavedIntent().getAction());

        // An unknown number is added with the server's name.
        handleContactInfo(deliverPush(1));
        // Uma matches no phone contact, so a new raw contact appears; the test polls for it
        // because it is written asynchronously.
        waitFor(() -> ContactManager.lookupRawContact(app.getContentResolver(), uma) != 0);
        assertEquals("Uma", query(RawContacts.CONTENT_URI, "display_name",
                "_id=" + ContactManager.lookupRawContact(app.getContentResolver(), uma)));
    }

    @Test
    public void silentRingerIsPublished() throws Exception {
        // The AudioManager mode is set before the broadcast, since the receiver may read the
        // current mode rather than the extra.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        shadowOf(Looper.getMainLooper()).idle();
        // The manifest receiver does not publish the mode itself; it starts this service, which
        // the test then runs directly.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RingerModeIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RingerModeIntentService.class, started).create().get().onHandleIntent(started);

        // RINGER_MODE_SILENT is 0, and the server stores the mode as that integer.
        assertEquals(Integer.valueOf(0), server.member(me.email).ringerMode);
        // Publishing also leaves an auth token in the app's shared preferences.
        assertTrue(app.getSharedPreferences("facecallshared", 0).getString("auth.token", "").length() > 0);

        // A FaceCall card of this user asks for the ringer mode and shows "ringer off".
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AppTestEnv.manager(host);
        // A contact with this user's name and national number lets the card resolve to this
        // member.
        long id = AppTestEnv.addContact(me.name, me.mobileNational, null);
        // A zeroed screen location and a cache entry with this user's server id are enough to open
        // the card.
        host.fccClicked(new int[4], new FCCDataCache(me.serverId, "0", "0", "", System.currentTimeMillis()), id,
                query(Contacts.CONTENT_URI, Contacts.LOOKUP_KEY, "_id=" + id), me.name, "", null);
        CardBackFCCActivity card = Robolectric.buildActivity(CardBackFCCActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        // The button and its icon appear only after the card has fetched the ringer mode, so both
        // are polled.
        waitFor(() -> card.findViewById(R.id.cb_button_fcc_start_call) != null
                && ((Button) card.findViewById(R.id.cb_button_fcc_start_call)).getCompoundDrawables()[0] != null);
        // Index 0 of getCompoundDrawables is the left drawable, where the ringer state is shown.
        Drawable ringer = ((Button) card.findViewById(R.id.cb_button_fcc_start_call)).getCompoundDrawables()[0];
        assertEquals(R.drawable.ic_lock_ringer_off, shadowOf(ringer).getCreatedFromResId());
    }

    /** Opens cards as the launcher does. */
    public static class Host extends PictureZoomActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Applies the app theme before the base class's onCreate runs.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void fccClicked(int[] screenLocation, FCCDataCache fccData, long contactID, String lookupKey,
                String contactName, String callLogsPhoneNumber, String ImageUrl) {
            // Overridden only so the test can call this protected method; a nested class's members
            // are reachable from its enclosing class.
            super.fccClicked(screenLocation, fccData, contactID, lookupKey, contactName, callLogsPhoneNumber, ImageUrl);
        }
    }

    /** Hands the push the server sent fromEnd pushes ago (1: the last) to the GCM receiver; the service it starts. */
    private Intent deliverPush(int fromEnd) {
        List<FaceCallServer.Notice> notices = server.notices();
        // fromEnd counts back from the newest notice; with three notices, 2 gives index 3 - 2 = 1,
        // the middle one.
        FaceCallServer.Notice last = notices.get(notices.size() - fromEnd);
        assertEquals(me.serverId, last.to);
        // Shaped like a GCM message: the RECEIVE action with the app package as category, which
        // the manifest receiver filters on.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalnomex.facecall");
        for (Map.Entry<String, String> e : last.extras.entrySet())
            push.putExtra(e.getKey(), e.getValue());
        app.sendBroadcast(push);
        // Idling the main looper lets the receiver run and record the service it starts.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Runs GcmIntentService on a contact-info push and starts the GcmContactInfoService it asks for. */
    private void handleContactInfo(Intent gcm) {
        Robolectric.buildIntentService(GcmIntentService.class, gcm).create().get().onHandleIntent(gcm);
        Intent info = shadowOf(app).getNextStartedService();
        assertEquals(GcmContactInfoService.class.getName(), info.getComponent().getClassName());
        // Creates the service and sends one start command with no flags and start id 1, the way
        // the system would.
        Robolectric.buildService(GcmContactInfoService.class, info).create().startCommand(0, 1);
    }

    /** Registers a user on the server, with a photo if asked; its server id. */
    private long register(String email, String e164, String name, boolean photo) throws Exception {
        String avatar = null;
        if (photo) {
            File file = File.createTempFile("avatar", ".jpg");
            int[] pixels = new int[100 * 100];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = 0xff000000 | (i * 7919);
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(pixels, 100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            avatar = file.getPath();
        }
        User user = new User(app, e164);
        user.setUserAccount(email);
        user.setUserFullName(name);
        // Turns +61 into a leading 0; "+61400001102" becomes "0400001102".
        user.setMobileNational("0" + e164.substring(3));
        NetworkUtilities.register(app, AppTestEnv.token(email), user.getUserAsJson(), "3000", avatar);
        // The server id is read back from the stub because registration returns nothing used here.
        return server.member(email).serverId;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private String query(android.net.Uri uri, String column, String selection) {
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, selection, null, null);
        try {
            // Returns the first row's value or null when there are no rows; blob columns such as
            // photos come back as the marker "blob", since getString cannot read them.
            return c.moveToFirst() ? (c.getType(0) == Cursor.FIELD_TYPE_BLOB ? "blob" : c.getString(0)) : null;
        } finally {
            c.close();
        }
    }
}
