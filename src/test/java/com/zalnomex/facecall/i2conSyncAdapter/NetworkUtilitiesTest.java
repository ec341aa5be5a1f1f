/*
 * Calls NetworkUtilities' public methods against the shared FaceCallServer, created in
 * @BeforeClass before NetworkUtilities loads. The first test registers two users, one with an
 * avatar, then runs search, fetch, sign-in, profile upload, map sync and avatar download. The
 * second sends a location message (401 without a session, 200 with a web-login cookie), sets and
 * queries a ringer mode through volleyServer, and backs up and restores a contact list. The
 * register and token helpers give each test its users and a token for each email.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.Gson;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * NetworkUtilities' public calls against the server replacement on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesTest {

    private static FaceCallServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws IOException {
        // Sets facecall.base_url before NetworkUtilities is loaded.
        server = FaceCallServer.shared();
    }

    @Test
    public void registerSearchFetchProfileAndMap() throws Exception {
        // Seeded with 7, so the bytes are the same on every run; 3000 bytes are checked after the
        // download below.
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        File avatar = File.createTempFile("avatar", ".jpg");
        Files.write(avatar.toPath(), image);
        GsonUserRegistrationInfo ann = register("ann@example.com", "+61412345678", "Ann Lee", avatar.getPath());
        GsonUserRegistrationInfo bob = register("bob@example.com", "+61412000111", "Bob", null);
        assertEquals(200, (int) ann.getSyncCode());
        assertEquals("Ann Lee", ann.getDispalyname(false));
        // 61 is expected for Ann's +61 number.
        assertEquals(Long.valueOf(61), ann.getCountryCode());
        assertEquals(200, (int) bob.getSyncCode());

        // Ann searches for Bob's number among two, then fetches it.
        String json = new Gson().toJson(Arrays.asList(new FaceCallContact("0412 000 111", "+61412000111", null, null),
                new FaceCallContact("0499 999 999", "+61499999999", null, null)));
        // Two numbers are searched but only Bob's is registered, so one contact comes back.
        List<FaceCallContact> found = NetworkUtilities.SearchSync(new HTTPAuthPost(), context, "ann@example.com",
                User.hashSearchPassword("ann@example.com"), json);
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).getDisplayName());
        long bobId = found.get(0).getServerId();
        I2conContact fetched = NetworkUtilities.fetchContactInI2con(new HTTPAuthPost(), "ann@example.com",
                User.hashSearchPassword("ann@example.com"), "[\"+61412000111\"]");
        // Fetching by the number list returns the same server id that the search gave.
        assertEquals(bobId, (long) fetched.getServerId());
        assertEquals("+61412000111", fetched.getMobile());
        // A caller who is not registered: 417, "user does not exist".
        assertEquals(417, (int) NetworkUtilities.fetchContactInI2con(new HTTPAuthPost(), "eve@example.com",
                User.hashSearchPassword("eve@example.com"), "[\"+61412000111\"]").getSyncResultCode());

        // A token for Bob signs in as Bob.
        assertEquals("bob@example.com", NetworkUtilities.signIn(context, token("bob@example.com"), "{}").getUserName());

        // Bob sets his address; Ann's map of Bob shows it.
        GsonUserRegistrationInfo change = new GsonUserRegistrationInfo();
        // The position goes up as strings and the description as Base64 of UTF-8 text; MapSync
        // returns it decoded, "Town Hall".
        change.setLocation("-33.87", "151.21");
        change.setLocationDescription(Base64.encodeBase64String("Town Hall".getBytes("UTF-8")));
        assertEquals(200, (int) NetworkUtilities.uploadNewProfile(context, token("bob@example.com"),
                new Gson().toJson(change), null).getSyncCode());
        FaceCallContact map = NetworkUtilities.MapSync(new HTTPAuthPost(), context, "ann@example.com",
                User.hashSearchPassword("ann@example.com"), String.valueOf(bobId));
        assertEquals(-33.87, map.getLatitude(), 0);
        assertEquals("Town Hall", map.getLocationDescription());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The icon key from Ann's registration is used as the download URL; the bytes must match
        // the uploaded avatar.
        assertTrue(NetworkUtilities.downloadUrlToStream(ann.getIconKey(), out));
        assertArrayEquals(image, out.toByteArray());
    }

    @Test
    public void locationMessageRingerModeAndBackup() throws Exception {
        register("cleo@example.com", "+61423000001", "Cleo", null);
        register("dan@example.com", "+61423000002", "Dan", null);
        // Dan's server id addresses both the message and the ringer-mode query.
        long danId = server.member("dan@example.com").serverId;

        // No web-login session yet: 401 sends the app to the login page, whose cookie then works.
        MapLocationMessage message = new MapLocationMessage("1.5", "2.5", "Quay", 1700000000000L);
        message.setRecipients(Collections.singletonList(danId));
        String json = message.toJson();
        // "fcsession=none" is not a session from webLogin, so the server answers 401; the password
        // is hashSearchPassword of the cookie itself.
        assertEquals(401, NetworkUtilities.sendMapLocationMessage(context, new HTTPAuthPost(), "fcsession=none",
                User.hashSearchPassword("fcsession=none"), json));
        String cookie = server.webLogin("cleo@example.com");
        // The cookie from webLogin makes the same JSON go through.
        assertEquals(200, NetworkUtilities.sendMapLocationMessage(context, new HTTPAuthPost(), cookie,
                User.hashSearchPassword(cookie), json));
        List<FaceCallServer.Notice> notices = server.notices();
        // The push for this send is the last notice on the server.
        FaceCallServer.Notice push = notices.get(notices.size() - 1);
        assertEquals(danId, push.to);
        // The sender shows up as Cleo's E.164 number, taken from her session.
        assertEquals("+61423000001", push.extras.get("sender_mobile_e164"));
        assertEquals("Quay", new String(Base64.decodeBase64(push.extras.get("location_description")), "UTF-8"));

        // Dan publishes his ringer mode; Cleo asks for it.
        assertEquals(200, (int) NetworkUtilities.volleyServer(context, new HTTPAuthPost(), token("dan@example.com"),
                "{\"commandType\":1,\"commandName\":\"ringMode\",\"ringerMode\":1}").getSyncResultCode());
        VolleyGson query = NetworkUtilities.volleyServer(context, new HTTPAuthPost(), token("cleo@example.com"),
                "{\"commandType\":0,\"commandName\":\"ringMode\",\"requestServerId\":" + danId + "}");
        assertEquals(Integer.valueOf(1), query.getRingerMode());

        // The backup holds only Dan's server id, so a restore with the same cookie gives back one
        // contact, Dan.
        assertEquals(200, NetworkUtilities.BackupSync(cookie,
                new Gson().toJson(new I2conContact(Collections.singletonList(danId)))));
        List<I2conContact> restored = NetworkUtilities.RestoreSync(cookie);
        assertEquals(1, restored.size());
        assertEquals("Dan", restored.get(0).getDisplayName());
    }

    private GsonUserRegistrationInfo register(String email, String e164, String name, String avatarPath) throws Exception {
        User user = new User(context, e164);
        user.setUserAccount(email);
        user.setUserFullName(name);
        // National form: "+61412345678" becomes "0412345678".
        user.setMobileNational("0" + e164.substring(3));
        return NetworkUtilities.register(context, token(email), user.getUserAsJson(), "3000", avatarPath);
    }

    private String token(String email) throws Exception {
        // Each email gets its token from GoogleAuthUtil with the app's AUTH_SCOPE.
        return GoogleAuthUtil.getToken(context, email, Constants.AUTH_SCOPE);
    }
}
