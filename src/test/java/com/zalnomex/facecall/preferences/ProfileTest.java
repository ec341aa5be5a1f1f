/*
 * Opens ProfileSlidingTabsActivity for a member registered on the stub server and checks what it
 * shows, sends and stores. Account state is shared through the "facecallshared" preferences:
 * user() seeds the avatar path and icon version there, and a sync writes the name, address and
 * token back. The server's Member objects are then read to see which fields a sync changed. The
 * tests cover a name edit, an address picked on the map, back navigation after recreation, and an
 * account unknown to the server.
 */
package com.zalnomex.facecall.preferences;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zalnomex.facecall.AppTestEnv;
import com.zalnomex.facecall.R;
import com.zalnomex.facecall.facemap.FaceMapActivity;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.stubs.FaceCallServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The profile screen as the launcher's menu opens it, syncing with the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Account state is seeded here before the screen opens and read back after a sync.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("facecallshared", 0);

    @BeforeClass
    public static void startServer() {
        AppTestEnv.server();
    }

    /** A registered user whose avatar is on the server and on the device, as registration leaves it. */
    private FaceCallServer.Member user(String email, String e164, String name) throws Exception {
        FaceCallServer.Member member = AppTestEnv.registeredUser(email, e164, name);
        BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // A fixed seed of 3 makes the avatar the same on every run.
        Random random = new Random(3);
        for (int i = 0; i < 64 * 64; i++)
            noise.setRGB(i % 64, i / 64, random.nextInt(0x1000000));
        File avatar = new File(context.getCacheDir(), "avatar.png");
        ImageIO.write(noise, "png", avatar);
        // The avatar is uploaded only when the server has none yet, so a member that already
        // exists keeps its icon version.
        if (member.iconKey == null)
            NetworkUtilities.uploadNewProfile(context, AppTestEnv.token(email), "{}", avatar.getPath());
        // commit writes synchronously, so the screen opened next reads the avatar path and version
        // already in place.
        prefs.edit().putString("avatar.path", avatar.getPath()).putInt("iconversion", member.iconVersion).commit();
        return member;
    }

    private ProfileSlidingTabsActivity open() {
        return Robolectric.buildActivity(ProfileSlidingTabsActivity.class,
                new Intent(context, ProfileSlidingTabsActivity.class)).setup().get();
    }

    /** Taps the sync menu item; its action view spins until the server answers. */
    private void sync(ProfileSlidingTabsActivity profile) {
        RoboMenuItem item = new RoboMenuItem(R.id.menu_profile_sync);
        // Called directly with a test menu item, so no real menu has to be inflated.
        profile.onOptionsItemSelected(item);
        // While the request runs, the item's action view is replaced by an ImageView.
        assertTrue(item.getActionView() instanceof ImageView);
    }

    @Test
    public void showsTheProfileAndSyncsOnlyTheNewName() throws Exception {
        FaceCallServer.Member pia = user("pia@profile.example", "+61491578957", "Pia Lang");
        ProfileSlidingTabsActivity profile = open();
        TextView name = profile.findViewById(R.id.profile_user_name);
        ImageView avatar = profile.findViewById(R.id.profile_image_view);
        assertEquals("Pia Lang", name.getText().toString());
        // The avatar is loaded asynchronously from the stored path.
        waitFor(() -> avatar.getDrawable() != null);

        profile.findViewById(R.id.button_profile_edit_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("Pia Lang-Ross");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog updates the label at once, before any sync.
        assertEquals("Pia Lang-Ross", name.getText().toString());

        sync(profile);
        // The sync stores the new name in preferences only after the server answers, so that is
        // what the test waits for.
        waitFor(() -> "Pia Lang-Ross".equals(prefs.getString("displaynamekey", null)));
        assertEquals("Pia Lang-Ross", pia.name);
        // The icon version stays 1 and no location was sent, so the sync carried only the changed
        // name.
        assertEquals(1, pia.iconVersion);
        assertNull(pia.latitude);
        assertEquals(AppTestEnv.token("pia@profile.example"), prefs.getString("auth.token", null));
    }

    @Test
    public void addressFromTheMapIsShownAndSynced() throws Exception {
        FaceCallServer.Member max = user("max@profile.example", "+61491578148", "Max Bell");
        ProfileSlidingTabsActivity profile = open();
        profile.findViewById(R.id.button_add_map).performClick();
        ShadowActivity.IntentForResult map = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(FaceMapActivity.class.getName(), map.intent.getComponent().getClassName());
        // The map is opened for result with activity type 120 and request code 244; the result is
        // answered with code 245 below.
        assertEquals(120, map.intent.getIntExtra("activity_type", 0));
        assertEquals(244, map.requestCode);

        // Coordinates and address come back as string extras, which are then sent to the server as
        // strings.
        shadowOf(profile).receiveResult(map.intent, 245, new Intent().putExtra("gps.latitude", "-33.8688")
                .putExtra("gps.longitude", "151.2093").putExtra("gps.address", "Town Hall, Sydney"));
        shadowOf(Looper.getMainLooper()).idle();
        ProfileMapSildeFragment slide = null;
        // The map slide is a child of the tabs fragment, so it is looked up in that fragment's
        // child manager.
        for (Object f : profile.getSupportFragmentManager().findFragmentByTag("ProfileSlidingTabsFragment")
                .getChildFragmentManager().getFragments()) {
            if (f instanceof ProfileMapSildeFragment)
                slide = (ProfileMapSildeFragment) f;
        }
        // The map sits inside the slide under the tag "newFragment"; the chosen place is its first
        // marker.
        Marker marker = ((SupportMapFragment) slide.getChildFragmentManager().findFragmentByTag("newFragment"))
                .getMap().getMarkers().get(0);
        assertEquals("Town Hall, Sydney", marker.getSnippet());
        // A delta of 0 expects the exact value parsed from the string.
        assertEquals(-33.8688, marker.getPosition().latitude, 0);

        sync(profile);
        waitFor(() -> "Town Hall, Sydney".equals(prefs.getString("gps.address", null)));
        assertEquals("-33.8688", max.latitude);
        assertEquals("151.2093", max.longitude);
        assertEquals("Town Hall, Sydney", max.locationDesc);
        // The name is unchanged because only the location was edited.
        assertEquals("Max Bell", max.name);
    }

    @Test
    public void backOnTheMapTabOfARecreatedProfileReturnsToTheCard() throws Exception {
        user("ria@profile.example", "+61491578262", "Ria Holt");
        ActivityController<ProfileSlidingTabsActivity> controller = Robolectric.buildActivity(
                ProfileSlidingTabsActivity.class, new Intent(context, ProfileSlidingTabsActivity.class)).setup();
        // Recreating rebuilds the activity and its fragments, as a configuration change would.
        controller.recreate();
        ProfileSlidingTabsActivity profile = controller.get();
        ViewPager pager = profile.findViewById(R.id.viewpager);
        pager.setCurrentItem(ProfileSlidingTabsFragment.MAP_POSITION);
        shadowOf(Looper.getMainLooper()).idle();
        profile.onBackPressed();
        // Back on the map tab moves the pager to the card tab and does not close the screen.
        assertEquals(ProfileSlidingTabsFragment.CARD_POSITION, pager.getCurrentItem());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void unknownUserGetsTheUserDoesNotExistDialog() throws Exception {
        AppTestEnv.devices();
        // An account the stub server has no member for.
        prefs.edit().putString("usernamekey", "nobody@profile.example").putString("displaynamekey", "Nobody").commit();
        ProfileSlidingTabsActivity profile = open();
        sync(profile);
        // The dialog is added to the framework fragment manager under the tag "dialog", and it
        // appears only after the server answers.
        waitFor(() -> profile.getFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals(profile.getString(R.string.user_not_exist_toast),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
