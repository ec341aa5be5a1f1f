/*
 * Checks DialerActivity, built from an explicit intent, against a fixed data set. The data is two
 * contacts with generated photos, three recent calls among them, and a call a month back from a
 * number with no contact. openDialer registers a fresh owner for each test and binds the manager
 * to a throwaway activity. It then builds the dialer and waits until the call-log drawer has one
 * row per number. Tests press keypad keys, tap tiles and drawer rows, and read results back
 * through the helpers at the end.
 */
package com.zalnomex.facecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.model.PhotoContactLoader;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.zalnomex.facecall.notes.NewNoteActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The dialer as the grid's button opens it: Bob (called twice) and Carol have photos, and a number
 * without a contact was called a month ago.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    private static final String BOB = "0412345678", CAROL = "0498765432", OTHER = "0400111222";
    /**
     * Counts setUp runs across the class, so each owner's email and number differ. From run 10 on,
     * the number gains a digit: "+6141300000" + 10 gives "+614130000010".
     */
    private static int sUsers;
    private long mNow;
    private Calendar mMonthAgo;
    private DialerActivity mDialer;
    private GridView mTiles;
    private ListView mCalls;

    @BeforeClass
    public static void startServer() {
        AppTestEnv.server();
    }

    @Before
    public void openDialer() throws Exception {
        sUsers++;
        AppTestEnv.registeredUser("dialer" + sUsers + "@example.com", "+6141300000" + sUsers, "Me");
        AppTestEnv.addContact("Bob", BOB, photo());
        AppTestEnv.addContact("Carol", CAROL, photo());
        // Calls at mNow, mNow-1 and mNow-2 fix their order: BOB incoming is newest, then CAROL
        // missed, then BOB outgoing.
        mNow = System.currentTimeMillis();
        mMonthAgo = Calendar.getInstance();
        // One calendar month back, so that row's date column falls outside today.
        mMonthAgo.add(Calendar.MONTH, -1);
        AppTestEnv.addCall(BOB, mNow, CallLog.Calls.INCOMING_TYPE);
        AppTestEnv.addCall(CAROL, mNow - 1, CallLog.Calls.MISSED_TYPE);
        AppTestEnv.addCall(BOB, mNow - 2, CallLog.Calls.OUTGOING_TYPE);
        AppTestEnv.addCall(OTHER, mMonthAgo.getTimeInMillis(), CallLog.Calls.INCOMING_TYPE);
        // The manager is bound to a plain Activity built only for that, before the dialer exists.
        AppTestEnv.manager(Robolectric.buildActivity(Activity.class).setup().get());
        mDialer = Robolectric.buildActivity(DialerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class)).setup().get();
        mTiles = mDialer.findViewById(R.id.dialer_tiles);
        mCalls = mDialer.findViewById(R.id.left_drawer);
        // The drawer lists each number once.
        AppTestEnv.waitFor(() -> mCalls.getCount() == 3);
    }

    @Test
    public void typedDigitsShowTheMatchingTileThatDials() {
        // Typing 0, 4, 1, 2 gives "0412", a prefix of BOB only, so one tile remains.
        for (int key : new int[]{R.id.dialer_key_0, R.id.dialer_key_4, R.id.dialer_key_1, R.id.dialer_key_2}) {
            mDialer.findViewById(key).performClick();
        }
        assertEquals("0412", number());
        AppTestEnv.waitFor(() -> mTiles.getCount() == 1);
        // Column 2 of the tile cursor is read as the display name.
        assertEquals("Bob", tile(0).getString(2));
        // The tile dials the contact's full number, while the call button dials only the typed
        // digits.
        mTiles.performItemClick(null, 0, 0);
        assertCall(BOB);
        mDialer.findViewById(R.id.dialer_call).performClick();
        assertCall("0412");
        // Delete removes only the last typed digit.
        mDialer.findViewById(R.id.dialer_delete).performClick();
        assertEquals("041", number());
    }

    @Test
    public void drawerListsCallsOncePerNumberAndActsOnThePickedOne() {
        // Rows show numbers grouped with spaces. A call made today shows its HH:mm time in text2.
        assertEquals("0412 345 678", row(0, android.R.id.text1));
        assertEquals("0498 765 432", row(1, android.R.id.text1));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(mNow)),
                row(0, android.R.id.text2));
        // Same day of the month, a month earlier: the weekday, not a time of today.
        assertEquals(mMonthAgo.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()),
                row(2, android.R.id.text2));

        // With no number entered, the SMS action shows only the empty-number toast.
        mDialer.findViewById(R.id.cl_sms_action).performClick();
        assertEquals(mDialer.getString(android.R.string.emptyPhoneNumber), ShadowToast.getTextOfLatestToast());

        mDialer.findViewById(R.id.dialer_call_log).performClick();
        DrawerLayout drawer = mDialer.findViewById(R.id.dialer_drawer_layout);
        // No frames are drawn under Robolectric: the drawer's slide is stepped as a frame would.
        AppTestEnv.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each loop steps the drawer's settle animation once, until the drawer reports itself
            // open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        // Picking row 1 puts the spaced number in the field. The note then receives it unspaced,
        // as CAROL.
        mCalls.performItemClick(null, 1, 0);
        assertEquals("0498 765 432", number());
        mDialer.findViewById(R.id.cl_add_to_note).performClick();
        Intent note = shadowOf(mDialer).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, note.getAction());
        assertEquals(CAROL, note.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void bothListsReloadWhenACallReturns() throws Exception {
        // "04" matches both contacts.
        mDialer.findViewById(R.id.dialer_key_0).performClick();
        mDialer.findViewById(R.id.dialer_key_4).performClick();
        // Matches sort photo URI first, so the newer contact comes ahead.
        AppTestEnv.waitFor(() -> mTiles.getCount() == 2 && "Carol".equals(tile(0).getString(2)));
        mTiles.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult call = assertCall(CAROL);
        // Dan and his call are added while the call is out, so only a reload after the returned
        // result can show him.
        AppTestEnv.addContact("Dan", "0433222111", photo());
        AppTestEnv.addCall("0433222111", System.currentTimeMillis(), CallLog.Calls.OUTGOING_TYPE);

        // Delivering the call's result by hand triggers the reload. The tiles grow to three and
        // the drawer to four rows, with Dan on top of both.
        shadowOf(mDialer).receiveResult(call.intent, Activity.RESULT_OK, null);
        AppTestEnv.waitFor(() -> mTiles.getCount() == 3 && mCalls.getCount() == 4);
        assertEquals("Dan", tile(0).getString(2));
        assertEquals("0433 222 111", row(0, android.R.id.text1));
    }

    @Test
    public void aPrivateCallerLeavesTheRecentTiles() {
        // A new dialer is built after this entry is added, and it must still settle at two tiles.
        AppTestEnv.addCall("Private", System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE);
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class)).setup().get();
        GridView tiles = dialer.findViewById(R.id.dialer_tiles);
        AppTestEnv.waitFor(() -> tiles.getCount() == 2);
    }

    @Test
    public void callLogRowsNeedTheCallLogPermission() {
        Context app = RuntimeEnvironment.getApplication();
        // Without READ_CALL_LOG, DIALER_LOADER gives null, while the grid's filtered search still
        // returns the matching contact.
        shadowOf((Application) app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        PhotoContactManager manager = ((GlobalContext) app).getManager();
        assertNull(new PhotoContactLoader(manager, PhotoContactLoader.DIALER_LOADER, true, app,
                ContactsQuery.CONTENT_URI, null, null, null).loadInBackground());
        // The grid's search: the matching contact, without the call-log rows.
        Cursor found = new PhotoContactLoader(manager, PhotoContactLoader.IMAGE_GRID_LOADER, app, "0412",
                Uri.withAppendedPath(ContactsQuery.FILTER_URI, "0412"), ContactsQuery.SELECTION, null,
                ContactsQuery.SORT_ORDER_NAMES).loadInBackground();
        assertEquals(1, found.getCount());
        assertTrue(found.moveToFirst());
        assertEquals("Bob", found.getString(2));
    }

    private ShadowActivity.IntentForResult assertCall(String number) {
        // Consumes the next for-result start and checks it is ACTION_CALL to the number with
        // REQUEST_START_CALL. The start is returned so a test can send a result back.
        ShadowActivity.IntentForResult started = shadowOf(mDialer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CALL, started.intent.getAction());
        assertEquals(number, started.intent.getData().getSchemeSpecificPart());
        assertEquals(DialerActivity.REQUEST_START_CALL, started.requestCode);
        return started;
    }

    private String number() {
        return ((TextView) mDialer.findViewById(R.id.dialer_number)).getText().toString();
    }

    private Cursor tile(int position) {
        return (Cursor) mTiles.getAdapter().getItem(position);
    }

    private String row(int position, int id) {
        // Builds a new row view with no convertView and reads one of its text views.
        return ((TextView) mCalls.getAdapter().getView(position, null, mCalls).findViewById(id)).getText().toString();
    }

    private static byte[] photo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a 4x4 ARGB bitmap as PNG to get valid photo bytes. PNG is lossless, so the
        // quality value 100 has no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
