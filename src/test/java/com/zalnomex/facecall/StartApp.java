package com.zalnomex.facecall;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The README's start command, not a test (surefire leaves it out): the server replacement, the
 * contacts and call-log stand-ins filled from stubs/sample-data.json, the sample user signed in,
 * then the launcher. Prints the action bar and the tiles and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    static class Person {
        String email, mobile, name, photo, number;
    }

    static class Call {
        String number;
        int minutesAgo, type;
    }

    static class Sample {
        Person user;
        Person[] serverUsers, contacts;
        Call[] calls;
    }

    @Test
    public void start() throws Exception {
        Sample sample = new Gson().fromJson(new FileReader("stubs/sample-data.json"), Sample.class);
        AppTestEnv.devices();
        for (Person p : sample.serverUsers) {
            User user = new User(RuntimeEnvironment.getApplication(), p.mobile);
            user.setUserAccount(p.email);
            user.setUserFullName(p.name);
            user.setMobileNational("0" + p.mobile.substring(3));
            File avatar = File.createTempFile("avatar", ".jpg");
            Files.write(avatar.toPath(), photo(p.photo));
            NetworkUtilities.register(RuntimeEnvironment.getApplication(), AppTestEnv.token(p.email),
                    user.getUserAsJson(), "0", avatar.getPath());
        }
        AppTestEnv.registeredUser(sample.user.email, sample.user.mobile, sample.user.name);
        for (Person p : sample.contacts) {
            AppTestEnv.addContact(p.name, p.number, p.photo == null ? null : photo(p.photo));
        }
        for (Call c : sample.calls) {
            AppTestEnv.addCall(c.number, System.currentTimeMillis() - c.minutesAgo * 60000L, c.type);
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        AppTestEnv.waitFor(() -> grid.getChildCount() > 0 && loaded(grid));
        // Time for the background search of unknown numbers and its photos.
        for (int i = 0; i < 200; i++) {
            AppTestEnv.waitFor(() -> loaded(grid));
            Thread.sleep(10);
        }

        System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < grid.getCount(); i++) {
            Cursor tile = (Cursor) grid.getAdapter().getItem(i);
            HTTPContactEntry found = main.getPhotoContactManager().getImageFetcher()
                    .getHTTPContactEntryFromDBMap(tile.getString(3));
            System.out.println("Tile " + (i + 1) + ": " + tile.getString(2)
                    + (found != null ? " (found on the server: " + found.displayName + ")" : ""));
        }
        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** True once every photo tile on screen shows its image. */
    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (tile instanceof ImageView && ((ImageView) tile).getDrawable().getClass()
                    != android.graphics.drawable.BitmapDrawable.class) return false;
        }
        return true;
    }

    /** A JPEG "photo": a head and shoulders in a lighter tone on the colour given. */
    private static byte[] photo(String colour) {
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.parseColor(colour));
        Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        light.setColor(Color.argb(170, 255, 255, 255));
        c.drawCircle(120, 95, 50, light);
        c.drawCircle(120, 260, 100, light);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
