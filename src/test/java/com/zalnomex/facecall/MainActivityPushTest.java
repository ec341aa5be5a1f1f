/*
 * Covers two launch paths of MainActivity: uploading the GCM registration id, and handling a
 * contact number received over NFC. The server handle is kept from @BeforeClass so tests can look
 * members up. setUp registers the owner whose member record holds gcmRegId. The beam test first
 * checks what the owner's beam screen shares. It then feeds in another user's message and follows
 * it until MainActivity starts that user's card.
 */
package com.zalnomex.facecall;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;

import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.nfc.FacecallBeamActivity;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the launcher starts for push and NFC: the GCM registration id sent to the server, and the
 * card of a contact beamed in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

    private static FaceCallServer server;
    private Application app;
    private FaceCallServer.Member me;

    @BeforeClass
    public static void startServer() {
        server = AppTestEnv.server();
    }

    @Before
    public void setUp() throws Exception {
        me = AppTestEnv.registeredUser("launch.me@example.com", "+61400001111", "Ben");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartSendsGcmRegistrationIdSecondSendsNone() throws Exception {
        // Clearing the member's id makes the wait below depend on a fresh upload.
        me.gcmRegId = null;
        SharedPreferences gcm = DB.getGcmPreferences(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The stored id and the server copy are both set asynchronously, so the test waits for
        // both.
        waitFor(() -> gcm.contains(DB.GCM_REG_ID) && me.gcmRegId != null);
        assertEquals(gcm.getString(DB.GCM_REG_ID, null), me.gcmRegId);
        // The version code stored with the id is expected to be 1.
        assertEquals(1, gcm.getInt(DB.PROPERTY_APP_VERSION_CODE, 0));

        // On the second launch the id is already stored, so no upload is expected. The sleep and
        // the looper idle give any upload time to happen before the null check.
        me.gcmRegId = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(me.gcmRegId);
    }

    @Test
    public void beamedNumberOfAUserIsAddedAndItsCardOpens() throws Exception {
        User user = new User(app, "+61400001112");
        user.setUserAccount("launch.bea@example.com");
        user.setUserFullName("Bea");
        user.setMobileNational("0400001112");
        // Registers a second user, with a null avatar path.
        NetworkUtilities.register(app, AppTestEnv.token("launch.bea@example.com"), user.getUserAsJson(), "0", null);
        long bea = server.member("launch.bea@example.com").serverId;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The menu's beam screen shares the own number as "national@ISO".
        shadowOf(main).clickMenuItem(R.id.main_beam);
        FacecallBeamActivity sharing = Robolectric.buildActivity(FacecallBeamActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The payload is the owner's national number, then "@", then the ISO code AU.
        assertEquals("0400001111@AU", new String(sharing.createNdefMessage(null).getRecords()[0].getPayload()));

        // Bea's phone beams hers; the system starts the beam screen with it.
        Intent beam = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.zalnomex.facecall")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(
                        NdefRecord.createMime("application/com.zalnomex.facecall", "0400001112@AU".getBytes()))});
        Robolectric.buildActivity(FacecallBeamActivity.class, beam).setup();
        // The card is started asynchronously, so the test polls main's queue of starts.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent card = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CardBackFCCActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(bea, card.getLongExtra("serverId", 0));
        assertEquals("Bea", card.getStringExtra("contactName"));

        // Added to the FaceCall account, though the system's intent names no account.
        Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.ACCOUNT_NAME},
                RawContacts._ID + "=" + ContactManager.lookupRawContact(app.getContentResolver(), bea), null, null);
        c.moveToFirst();
        // The account name is the owner's E.164 number without "+": +61400001111 becomes
        // 61400001111.
        assertEquals("61400001111", c.getString(0));
        c.close();
    }
}
