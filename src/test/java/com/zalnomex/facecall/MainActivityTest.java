/*
 * Exercises MainActivity as the launcher. It checks which contacts and call-log numbers fill the
 * grid and in what order, how search and server data change them, and which screen each tile, long
 * press, button and menu item starts. contacts() adds two device contacts before every test,
 * launch() builds the activity and keeps its grid, and register() creates the owner. Because
 * register() is separate, each test decides whether an account exists at launch. Grid content is
 * read through the adapter cursors and through the images drawn in the child views.
 */
package com.zalnomex.facecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.bitmap.util.ImageFetcher;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.facemap.LMListActivity;
import com.zalnomex.facecall.i2conSyncAdapter.CompanyContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.PhotoContactLoader;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.zalnomex.facecall.notes.NotesGridActivity;
import com.zalnomex.facecall.preferences.ClearCacheActivity;
import com.zalnomex.facecall.preferences.ProfileSlidingTabsActivity;
import com.zalnomex.facecall.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher as a device starts it, with the contacts and call-log stand-ins and the server
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ANN = "0412000001", BOB = "0412000002", UNKNOWN = "0412999888";
    private MainActivity mMain;
    private GridView mGrid;

    @BeforeClass
    public static void startServer() {
        AppTestEnv.server();
    }

    @Before
    public void contacts() throws Exception {
        AppTestEnv.devices();
        // The first contact gets a three-byte photo blob and a second, home phone. The second
        // contact has no photo.
        long ann = AppTestEnv.addContact("Ann", ANN, new byte[] {1, 2, 3});
        addPhone(ann, "0299990000", Phone.TYPE_HOME);
        AppTestEnv.addContact("Bob", BOB, null);
    }

    private void launch() {
        // Builds a new activity on each call. mGrid stays null while the activity has not set up
        // its grid.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mGrid = mMain.findViewById(R.id.gridView);
    }

    private static void register() throws Exception {
        // The owner's E.164 number without "+" is the ACCOUNT_NAME that addFaceCallContact writes.
        AppTestEnv.registeredUser("main.owner@example.com", "+61413000500", "Main Owner");
    }

    @Test
    public void launchShowsRecentCallsFirstThenContactsAndPurgesDeletedFaceCallContacts() throws Exception {
        AppTestEnv.addCall(BOB, System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE);
        // A raw contact of the app's account, deleted before launch. The final wait expects launch
        // to remove it from the RawContacts query.
        long gone = addFaceCallContact("Gone", "0412000003", 77);
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, gone), null, null);
        register();
        launch();
        // The recent caller comes before the other contact, even though sorting by name would put
        // it second.
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList("Bob", "Ann")));
        assertEquals(mMain.getPhotoContactManager(), ((GlobalContext) mMain.getApplication()).getManager());
        assertEquals("FaceCall", mMain.getSupportActionBar().getTitle().toString());
        AppTestEnv.waitFor(() -> count(RawContacts.CONTENT_URI, RawContacts._ID + "=" + gone) == 0);
    }

    @Test
    public void aForcedReloadLeavesTheShownCursorToTheLoader() throws Exception {
        register();
        PhotoContactManager manager = AppTestEnv.manager(Robolectric.buildActivity(Activity.class).setup().get());
        // The loader is built with true as its fourth argument.
        PhotoContactLoader loader = new PhotoContactLoader(manager, PhotoContactLoader.IMAGE_GRID_LOADER, true,
                RuntimeEnvironment.getApplication(), ContactsQuery.CONTENT_URI, ContactsQuery.SELECTION, null,
                ContactsQuery.SORT_ORDER_NAMES);
        Cursor shown = loader.loadInBackground();
        // A second load gives a new cursor and must leave the first one open.
        assertNotSame(shown, loader.loadInBackground());
        assertFalse(shown.isClosed());
    }

    @Test
    public void withoutAnAccountWelcomeComesFirst() throws Exception {
        // Without a registered user the launcher starts WelcomeActivity for result. Cancelling it
        // finishes the launcher.
        launch();
        ShadowActivity.IntentForResult welcome = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());
        shadowOf(mMain).receiveResult(welcome.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mMain.isFinishing());

        launch();
        welcome = shadowOf(mMain).getNextStartedActivityForResult();
        // mGrid was read right after setup, before the welcome result, and the grid is not there
        // yet.
        assertNull(mGrid);
        // The user is registered after welcome has started. RESULT_OK then lets the launcher build
        // the grid and the image fetcher.
        register();
        shadowOf(mMain).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        AppTestEnv.waitFor(() -> mMain.findViewById(R.id.gridView) != null);
        assertNotNull(((GlobalContext) mMain.getApplication()).getManager().getImageFetcher());
    }

    @Test
    public void searchShowsContactsCallLogNumbersAndWebCompanies() throws Exception {
        // A missed call from an unknown number, plus a server company with a 2048-byte image, make
        // three grid entries.
        AppTestEnv.addCall(UNKNOWN, System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE);
        AppTestEnv.server().putImage("acme", new byte[2048]);
        AppTestEnv.server().addCompany(new CompanyContact("Acme Plumbing", Arrays.asList("0299991111"),
                Arrays.asList("0"), "acme", "http://acme.example", null, null, null, 9001L));
        register();
        launch();
        AppTestEnv.waitFor(() -> names().size() == 3);
        Toolbar bar = mMain.findViewById(R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.main_search);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();

        // A digit query matches both contacts by number and also the call-log number, in that
        // order.
        box.setQuery("0412", false);
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList("Ann", "Bob", UNKNOWN)));
        // A text query matches only the company returned by the server.
        box.setQuery("acme", false);
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList("Acme Plumbing")));
        tap(0);
        // The company's tile opens the FCC card with isCompany and the company's server id.
        Intent card = started(CardBackFCCActivity.class);
        assertTrue(card.getBooleanExtra("isCompany", false));
        assertEquals(9001L, card.getLongExtra("serverId", 0));

        // Collapsing the search restores the unfiltered order: the recent number first, then
        // contacts by name.
        search.collapseActionView();
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList(UNKNOWN, "Ann", "Bob")));
    }

    @Test
    public void tilesOpenTheirCardsLongPressCallsAndTheButtonOpensTheDialer() throws Exception {
        AppTestEnv.addCall(UNKNOWN, System.currentTimeMillis(), CallLog.Calls.MISSED_TYPE);
        register();
        // A contact of the app's account with server id 4242 comes after the device contacts.
        long fay = addFaceCallContact("Fay", "0412000004", 4242);
        launch();
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList(UNKNOWN, "Ann", "Bob", "Fay")));

        tap(1);
        Intent ann = started(CardBackImagePagerActivity.class);
        assertEquals("Ann", ann.getStringExtra("contactName"));
        // The card receives all of the contact's phones, formatted with spaces, in the order they
        // were added.
        assertEquals(Arrays.asList("0412 000 001", "02 9999 0000"), ann.getStringArrayListExtra("phones"));
        tap(0);
        Intent number = started(CardBackImagePagerActivity.class);
        // The call-log tile opens the same card class, with contactType 6 and the raw number.
        assertEquals(6, number.getIntExtra("contactType", 0));
        assertEquals(UNKNOWN, number.getStringExtra("callLogsPhoneNumber"));
        tap(3);
        Intent faceCall = started(CardBackFCCActivity.class);
        assertEquals(4242L, faceCall.getLongExtra("serverId", 0));
        assertEquals(fay, faceCall.getLongExtra("contactID", 0));

        // The long-press listener is called directly with a freshly built row view. It dials the
        // contact's number unformatted.
        mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, tile(1), 1, 0);
        Intent call = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ANN, call.getDataString());

        // The floating button opens the dialer for result with the same request code the cards
        // use.
        mMain.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult dialer = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(DialerActivity.class.getName(), dialer.intent.getComponent().getClassName());
        assertEquals(PictureZoomActivity.PICTURE_ZOOM_REQUEST, dialer.requestCode);
    }

    @Test
    public void anUnknownNumberRegisteredOnTheServerGetsItsPhotoAndName() throws Exception {
        // A server member whose number appears only in the call log, not among the contacts.
        serverMember("gus.grid@example.com", "+61412000777", "Gus Grid");
        AppTestEnv.addCall("0412000777", System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE);
        register();
        // The server answers only once the tile shows its placeholder (the number), so the photo
        // can reach the tile only through the search's message.
        synchronized (AppTestEnv.server()) {
            // The launch and the wait for a first bitmap both run while this thread holds the
            // server object's monitor.
            launch();
            AppTestEnv.waitFor(() -> tileBitmap() != null);
        }
        ImageFetcher fetcher = mMain.getPhotoContactManager().getImageFetcher();
        AppTestEnv.waitFor(() -> {
            // The fetcher keeps the member's entry under a key built from the E.164 number. The
            // tile must show exactly the cached bitmap for that entry's photo URI.
            HTTPContactEntry entry = fetcher.getHTTPContactEntryFromDBMap("http.searchingPhone=+61412000777");
            return entry != null && tileBitmap() == fetcher.getBitmapFromCache(entry.photoURI, 0, 0);
        });

        // The same tile now opens the FCC card under the server member's name.
        tap(0);
        Intent card = started(CardBackFCCActivity.class);
        assertEquals("Gus Grid", card.getStringExtra("contactName"));
    }

    @Test
    public void aCardsServerResultMakesItsTileOpenTheFaceCallCard() throws Exception {
        register();
        launch();
        AppTestEnv.waitFor(() -> names().equals(Arrays.asList("Ann", "Bob")));
        tap(1);
        ShadowActivity.IntentForResult card = shadowOf(mMain).getNextStartedActivityForResult();
        // After result code 211 with a serverId extra, the same tile opens the FCC card with that
        // id.
        shadowOf(mMain).receiveResult(card.intent, 211, new Intent()
                .putExtra("contactID", card.intent.getLongExtra("contactID", 0)).putExtra("serverId", 5150L)
                .putExtra("loc_latitude", "0").putExtra("loc_longitude", "0").putExtra("sync_time", "1"));
        tap(1);
        assertEquals(5150L, started(CardBackFCCActivity.class).getLongExtra("serverId", 0));
    }

    @Test
    public void clearingTheImageCacheDrawsTheTilesAnew() throws Exception {
        register();
        launch();
        AppTestEnv.waitFor(() -> tileBitmap() != null);
        // Kept so the test can check that the tile is later drawn with a different Bitmap object.
        Bitmap before = tileBitmap();
        assertTrue(shadowOf(mMain).clickMenuItem(R.id.main_clear_cache));
        ShadowActivity.IntentForResult clear = shadowOf(mMain).getNextStartedActivityForResult();
        // Result code 889 from the clear-cache screen is what triggers the redraw.
        shadowOf(mMain).receiveResult(clear.intent, 889, null);
        AppTestEnv.waitFor(() -> tileBitmap() != null && tileBitmap() != before);
    }

    @Test
    public void aConvertedContactsPhotoStaysOffANumberTileWithTheSameCounter() throws Exception {
        long cal = AppTestEnv.addContact("Cal", "0412000778", null);
        // The contact's number also belongs to a server member, so the launch converts the
        // contact.
        serverMember("cal.grid@example.com", "+61412000778", "Cal Grid");
        long now = System.currentTimeMillis();
        // Calls one second apart fix the recent order: ANN, then the member's number, then
        // UNKNOWN.
        AppTestEnv.addCall(ANN, now, CallLog.Calls.INCOMING_TYPE);
        AppTestEnv.addCall("0412000778", now - 1000, CallLog.Calls.INCOMING_TYPE);
        AppTestEnv.addCall(UNKNOWN, now - 2000, CallLog.Calls.MISSED_TYPE);
        register();
        launch();
        AppTestEnv.waitFor(() -> names().size() == 4);
        // The number's row carries the running counter 3, the converted contact's old id.
        assertEquals(cal, ((Cursor) mGrid.getAdapter().getItem(2)).getLong(0));
        // Tile 1 shows the converted contact and tile 2 the number. The matching ids must not make
        // them share one cached bitmap.
        AppTestEnv.waitFor(() -> mGrid.getChildAt(1) instanceof ImageView && tileBitmap(1) != null);
        AppTestEnv.waitFor(() -> tileBitmap(2) != null);
        assertNotSame(tileBitmap(1), tileBitmap(2));
    }

    @Test
    public void menuOpensEachScreenAndTheyComeBackUp() throws Exception {
        register();
        launch();
        // screens[i] is the class expected from items[i]. Each click consumes one started intent.
        Class<?>[] screens = {NotesGridActivity.class, LMListActivity.class, ProfileSlidingTabsActivity.class,
                ClearCacheActivity.class, RecommendActivity.class};
        int[] items = {R.id.main_notes, R.id.main_location_messages, R.id.main_profile, R.id.main_clear_cache,
                R.id.main_recommend};
        Intent started = null;
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(mMain).clickMenuItem(items[i]));
            started = shadowOf(mMain).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // Only the last started screen, RecommendActivity, is checked for the SIM country extra.
        assertEquals("AU", started.getStringExtra("sim_country_iso"));
        // For these three screens, NavUtils must resolve MainActivity as the declared parent.
        for (Class<?> up : new Class<?>[] {NotesGridActivity.class, LMListActivity.class, ProfileSlidingTabsActivity.class}) {
            assertEquals(MainActivity.class.getName(),
                    NavUtils.getParentActivityName(mMain, new ComponentName(mMain, up)));
        }
    }

    private List<String> names() {
        // Reads column 2 of every adapter row, giving the tile names in grid order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mGrid.getCount(); i++) {
            names.add(((Cursor) mGrid.getAdapter().getItem(i)).getString(2));
        }
        return names;
    }

    private Bitmap tileBitmap() {
        return tileBitmap(0);
    }

    private Bitmap tileBitmap(int position) {
        Drawable shown = ((ImageView) mGrid.getChildAt(position)).getDrawable();
        // Returns a bitmap only when the drawable's class is exactly BitmapDrawable. Placeholders
        // and subclasses give null, which callers treat as not yet loaded.
        return shown.getClass() == BitmapDrawable.class ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /** A FaceCall member with a photo, registered on the server once per JVM. */
    private static void serverMember(String email, String e164, String name) throws Exception {
        // Registers only once per server. A repeat call with the same email returns early.
        if (AppTestEnv.server().member(email) != null) return;
        User user = new User(RuntimeEnvironment.getApplication(), e164);
        user.setUserAccount(email);
        user.setUserFullName(name);
        user.setMobileNational("0" + e164.substring(3));
        // A temporary file of 2048 zero bytes is uploaded as the avatar.
        File avatar = File.createTempFile("member", ".jpg");
        Files.write(avatar.toPath(), new byte[2048]);
        NetworkUtilities.register(RuntimeEnvironment.getApplication(), AppTestEnv.token(email),
                user.getUserAsJson(), "0", avatar.getPath());
    }

    private View tile(int position) {
        // Builds a new view with no recycled view, so the click listener sees a fully bound row.
        return mGrid.getAdapter().getView(position, null, mGrid);
    }

    private void tap(int position) {
        mGrid.performItemClick(tile(position), position, 0);
    }

    private Intent started(Class<?> type) {
        // Consumes the next for-result start and checks its class and PICTURE_ZOOM_REQUEST.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(PictureZoomActivity.PICTURE_ZOOM_REQUEST, started.requestCode);
        return started.intent;
    }

    private static int count(Uri uri, String selection) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Adds one phone data row to an existing raw contact. The type sets its label, such as
     * TYPE_HOME for the second number.
     */
    private static void addPhone(long rawContactId, String number, int type) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** A raw contact of the FaceCall account, as the sync adapter writes it (server id in sourceid). */
    private static long addFaceCallContact(String name, String number, long serverId) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, "61413000500").withValue(RawContacts.ACCOUNT_TYPE, "com.zalnomex.facecall")
                .withValue(RawContacts.SOURCE_ID, String.valueOf(serverId)).withValue(RawContacts.SYNC2, "1").build());
        // withValueBackReference(…, 0) fills RAW_CONTACT_ID with the id produced by the first
        // operation in the same batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        // The raw contact id is the last path segment of the first result's URI. The phone is
        // added afterwards as a separate insert.
        long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
        addPhone(id, number, Phone.TYPE_MOBILE);
        return id;
    }
}
