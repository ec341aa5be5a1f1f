package com.zalnomex.facecall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.zalnomex.facecall.stubs.CallLogProvider;
import com.zalnomex.facecall.stubs.ContactsProvider;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the server replacement, the contacts and call-log stand-ins, a registered
 * FaceCall user and the PhotoContactManager that the launcher would hand to GlobalContext.
 */
public final class AppTestEnv {

    private AppTestEnv() {
    }

    /**
     * The server replacement, one per JVM. Call it before NetworkUtilities is loaded (e.g. in
     * {@code @BeforeClass}): it sets the base URL that NetworkUtilities reads once.
     */
    public static FaceCallServer server() {
        try {
            return FaceCallServer.shared();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers the contacts and call-log stand-ins, grants the permissions the app asks for and
     * gives the device an Australian SIM.
     */
    public static void devices() {
        server();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("au");
    }

    /**
     * The devices of {@link #devices()} and a user registered on the server (once per JVM, as the
     * server lives that long), left on the device as the registration wizard leaves it: the
     * facecallshared preferences and the FaceCall account.
     */
    public static FaceCallServer.Member registeredUser(String email, String e164, String name) throws Exception {
        devices();
        Context context = RuntimeEnvironment.getApplication();
        if (server().member(email) == null) {
            User user = new User(context, e164);
            user.setUserAccount(email);
            user.setUserFullName(name);
            user.setMobileNational("0" + e164.substring(3));
            NetworkUtilities.register(context, token(email), user.getUserAsJson(), "0", null);
        }
        FaceCallServer.Member member = server().member(email);
        context.getSharedPreferences("facecallshared", 0).edit()
                .putString("usernamekey", member.email)
                .putString("displaynamekey", member.name)
                .putString("mobilenational", member.mobileNational)
                .putString("e164mobile", member.mobileE164)
                .putLong("usercoutrycode", member.countryCode)
                .commit();
        AccountManager.get(context).addAccountExplicitly(
                new Account(member.mobileE164.substring(1), "com.zalnomex.facecall"), null, null);
        return member;
    }

    /** A token of the GoogleAuthUtil stand-in, as the app asks for it. */
    public static String token(String email) throws Exception {
        return GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), email, Constants.AUTH_SCOPE);
    }

    /**
     * A PhotoContactManager with its image fetcher, handed to GlobalContext as the launcher does.
     * The fetcher's handler messages are ignored.
     */
    public static PhotoContactManager manager(Activity host) {
        PhotoContactManager manager = new PhotoContactManager(host);
        ((GlobalContext) host.getApplication()).setManager(manager);
        manager.createImageFetcherInstance(host, new Handler(Looper.getMainLooper()));
        return manager;
    }

    /** Adds a phone contact (a raw contact without account) with a name, a mobile and maybe a photo. */
    public static long addContact(String name, String number, byte[] photo) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (photo != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
        }
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return Long.parseLong(cr.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    /** Adds a call-log row, e.g. type {@link CallLog.Calls#INCOMING_TYPE}. */
    public static void addCall(String number, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, 30);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** Runs the main looper until background work (AsyncTask, loaders, threads) makes done true. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
