/*
 * Drives the registration wizard end to end under Robolectric: each test opens WelcomeActivity,
 * clicks its register button and builds RegisterActivity from the intent that click started, after
 * giving the device a Google account. Helpers play the part of the other apps. pickItem taps the
 * avatar and chooses a dialog item, writeOutput writes a JPEG where a camera or crop intent asked
 * for one, and crop answers the crop request and waits until the registering user's avatar size
 * matches the written file. Order matters: the avatar and the name are set on page 0 before
 * action_next moves to page 1, where register types the number and taps Register. Most tests then
 * check the outcome on the server, in AccountManager and, for a success, in the "facecallshared"
 * preferences.
 */
package com.zalnomex.facecall.welcome;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.zalnomex.facecall.AppTestEnv;
import com.zalnomex.facecall.R;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.stubs.FaceCallServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

/**
 * The registration wizard against the server replacement: WelcomeActivity opens RegisterActivity,
 * page 0 takes the avatar (gallery or camera, then crop, as the host hands the results back) and
 * the name, page 1 the number and the Google account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
    /**
     * The application context, used for the account manager, the preferences and the string
     * resources.
     */
    private Context context;

    @Before
    public void setUp() {
        AppTestEnv.devices();
        context = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted and the device as having a camera, so the camera
        // item that the last test picks through pickItem(reg, 1) runs on a device with both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** Gives the device a Google account and opens the wizard with the intent WelcomeActivity builds. */
    private ActivityController<RegisterActivity> wizard(Activity welcome, String email) {
        // The type "com.google" makes this a Google account; the first test expects page 1 to show
        // its email in et_account_types.
        shadowOf(AccountManager.get(context)).addAccount(new Account(email, "com.google"));
        welcome.findViewById(R.id.button_welcome_register).performClick();
        // Reuses the exact intent WelcomeActivity started instead of building one, so whatever
        // that activity put into it reaches the wizard.
        Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup();
    }

    private RegisterActivity openWizard(Activity welcome, String email) {
        return wizard(welcome, email).get();
    }

    /** Taps the avatar and picks the dialog item (0 gallery, 1 camera). */
    private IntentForResult pickItem(RegisterActivity reg, int item) {
        reg.findViewById(R.id.register_obtain_croped_image).performClick();
        // The chooser is the latest dialog; item 0 starts a gallery pick (ACTION_PICK) and item 1
        // the camera (ACTION_IMAGE_CAPTURE), as the tests assert.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        // The caller answers this request with receiveResult, standing in for the gallery or
        // camera app.
        return shadowOf(reg).getNextStartedActivityForResult();
    }

    /** Writes a photo to the EXTRA_OUTPUT of a camera or crop intent, as that app would. */
    private static File writeOutput(Intent intent) throws Exception {
        // 200 by 200 pixels from a Random seeded with 7, so every run writes the same bytes;
        // OR-ing 0xff000000 makes each pixel opaque and nextInt(0x1000000) fills the 24 colour
        // bits.
        int[] pixels = new int[200 * 200];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        // The path comes from the intent's EXTRA_OUTPUT Uri, so the photo lands exactly where the
        // wizard asked for it.
        File file = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** The crop the wizard started: it writes the cropped photo and hands the result back. */
    private File crop(RegisterActivity reg, Uri expectedSource) throws Exception {
        IntentForResult crop = shadowOf(reg).getNextStartedActivityForResult();
        // Request code 3 is the crop; its data must be the image just picked or shot, so the test
        // fails if the wizard crops anything else.
        assertEquals(3, crop.requestCode);
        assertEquals(expectedSource, crop.intent.getData());
        File file = writeOutput(crop.intent);
        // The result carries no intent: the cropped photo reaches the wizard only through the file
        // at EXTRA_OUTPUT.
        shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Polls until the user's avatar size equals the written file's length, so the next step
        // sees the new avatar and not an earlier state.
        waitFor(() -> reg.getRegisteringUser().getAvatarSize() == file.length());
        return file;
    }

    /** Writes the name through the pencil dialog. */
    private static void writeName(RegisterActivity reg, String name) {
        reg.findViewById(R.id.button_write_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the caller's next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number on page 1 and taps Register. */
    private static void register(RegisterActivity reg, String mobile) {
        ((EditText) reg.findViewById(R.id.register_mobile_phone)).setText(mobile);
        reg.findViewById(R.id.btnRegister).performClick();
        // Drains the main looper, but any server round trip may still be running; the first test
        // waits for isFinishing afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestMessage() {
        // Casts the latest dialog to AlertDialog, so it throws if the latest one is of another
        // kind or has no message.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private int faceCallAccounts() {
        // Counts accounts of the app's own type; in these tests one appears only after a
        // successful register.
        return AccountManager.get(context).getAccountsByType("com.zalnomex.facecall").length;
    }

    @Test
    public void newUserRegistersThroughBothPages() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RegisterActivity reg = openWizard(welcome, "wiz.ann@example.com");

        IntentForResult pick = pickItem(reg, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        File cropped = crop(reg, picked);
        writeName(reg, "Ann Lee");
        shadowOf(reg).clickMenuItem(R.id.action_next);
        assertEquals(context.getString(R.string.register_login_fragment_title), reg.getActionBar().getTitle());
        assertEquals("wiz.ann@example.com", ((EditText) reg.findViewById(R.id.et_account_types)).getText().toString());
        register(reg, "0455500101");
        waitFor(reg::isFinishing);

        assertEquals(543, shadowOf(reg).getResultCode());
        FaceCallServer.Member member = AppTestEnv.server().member("wiz.ann@example.com");
        assertEquals("+61455500101", member.mobileE164);
        assertEquals("Ann Lee", member.name);
        SharedPreferences prefs = context.getSharedPreferences("facecallshared", 0);
        assertEquals("wiz.ann@example.com", prefs.getString("usernamekey", null));
        assertEquals("+61455500101", prefs.getString("e164mobile", null));
        assertEquals("Ann Lee", prefs.getString("displaynamekey", null));
        // The server holds the cropped avatar, and the wizard downloaded it back.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()),
                Files.readAllBytes(new File(prefs.getString("avatar.path", null)).toPath()));
        assertEquals("61455500101", AccountManager.get(context).getAccountsByType("com.zalnomex.facecall")[0].name);

        shadowOf(welcome).receiveResult(new Intent(welcome, RegisterActivity.class), 543, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }

    @Test
    public void aRecreatedWizardStillHandsTheNameOn() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ActivityController<RegisterActivity> controller = wizard(welcome, "wiz.eve@example.com");
        // recreate() destroys and rebuilds the activity before the name is written, so this checks
        // that action_next still hands the name to the registering user after a rebuild.
        controller.recreate();
        RegisterActivity reg = controller.get();
        writeName(reg, "Eve");
        shadowOf(reg).clickMenuItem(R.id.action_next);
        assertEquals("Eve", reg.getRegisteringUser().getUserFullName());
    }

    @Test
    public void numberAlreadyRegisteredShowsItsDialogAndAddsNoAccount() throws Exception {
        // Bob registers this number directly through NetworkUtilities first, so Carol's later
        // register with 0455500102, which becomes +61455500102, meets an existing member.
        User other = new User(context, "+61455500102");
        other.setUserAccount("wiz.bob@example.com");
        other.setUserFullName("Bob");
        NetworkUtilities.register(context, AppTestEnv.token("wiz.bob@example.com"), other.getUserAsJson(), "0", null);
        assertNotNull(AppTestEnv.server().member("+61455500102"));

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RegisterActivity reg = openWizard(welcome, "wiz.carol@example.com");
        IntentForResult pick = pickItem(reg, 0);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop(reg, picked);
        writeName(reg, "Carol");
        shadowOf(reg).clickMenuItem(R.id.action_next);
        ((EditText) reg.findViewById(R.id.register_mobile_phone)).setText("0455500102");
        reg.findViewById(R.id.btnRegister).performClick();
        // The user leaves the app while the request runs; its answer still shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(reg, new Bundle());
        // getLatestDialog is null until a dialog shows, so the null test must come before
        // latestMessage casts it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && context.getString(R.string.user_conflict_phone_number).equals(latestMessage()));

        assertFalse(reg.isFinishing());
        assertEquals(0, faceCallAccounts());
        assertNull(AppTestEnv.server().member("wiz.carol@example.com"));
    }

    @Test
    public void registerIsRefusedWithoutAvatarNameOrDialableNumber() throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RegisterActivity reg = openWizard(welcome, "wiz.dan@example.com");
        // With neither avatar nor name, the refusal names the missing image, so the image is
        // checked before the name.
        shadowOf(reg).clickMenuItem(R.id.action_next);
        register(reg, "0455500103");
        assertEquals(context.getString(R.string.user_invalid_profile_image), latestMessage());

        // An avatar from the camera, cropped, but still no name.
        shadowOf(reg).clickMenuItem(R.id.action_previous);
        IntentForResult photo = pickItem(reg, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        // The camera's photo is written to its EXTRA_OUTPUT file, and that file's Uri must then be
        // the crop's source.
        File shot = writeOutput(photo.intent);
        shadowOf(reg).receiveResult(photo.intent, Activity.RESULT_OK, null);
        crop(reg, Uri.fromFile(shot));
        shadowOf(reg).clickMenuItem(R.id.action_next);
        register(reg, "0455500103");
        assertEquals(context.getString(R.string.user_invalid_profile_name), latestMessage());

        shadowOf(reg).clickMenuItem(R.id.action_previous);
        writeName(reg, "Dan");
        shadowOf(reg).clickMenuItem(R.id.action_next);
        // The dashed number must be refused by a field error alone, so the latest dialog is
        // compared with the one shown before Register.
        Dialog before = ShadowDialog.getLatestDialog();
        register(reg, "0455-500-103");
        EditText mobile = reg.findViewById(R.id.register_mobile_phone);
        assertEquals(context.getString(R.string.error_field_numbers_required), mobile.getError().toString());
        assertEquals(before, ShadowDialog.getLatestDialog());

        // None of the refused attempts may reach the server under either the email or the number,
        // nor add an account.
        assertNull(AppTestEnv.server().member("wiz.dan@example.com"));
        assertNull(AppTestEnv.server().member("+61455500103"));
        assertEquals(0, faceCallAccounts());
        assertFalse(reg.isFinishing());
    }
}
