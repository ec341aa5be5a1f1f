/*
 * Checks ClearCacheActivity against the photo disk cache. The first test puts a file in the cache
 * folder, waits for the activity to finish on its own, and expects the file gone, the progress bar
 * full and result code 889. The second test presses back and destroys the activity while the
 * clearing is still running, then lets the delayed close run afterwards.
 */
package com.zalnomex.facecall.preferences;

import static com.zalnomex.facecall.AppTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.ImageCache;
import com.zalnomex.facecall.model.PhotoContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {

    @Test
    public void clearsTheDiskCacheAndReturns889() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same folder that PhotoContactManager's HTTP cache writes to, so the activity
        // clears what the app actually caches.
        File dir = ImageCache.getDiskCacheDir(context, PhotoContactManager.HTTP_CACHE_DIR);
        dir.mkdirs();
        File cached = new File(dir, "0a1b2c.0");
        // A 2048-byte file gives the activity something to delete.
        Files.write(cached.toPath(), new byte[2048]);

        ClearCacheActivity activity = Robolectric.buildActivity(ClearCacheActivity.class,
                new Intent(context, ClearCacheActivity.class)).setup().get();
        ProgressBar progress = activity.findViewById(R.id.progressbar1);
        // The clearing runs in the background, so the test waits for the activity to finish before
        // it checks the results.
        waitFor(activity::isFinishing);
        assertEquals(100, progress.getProgress());
        assertEquals(889, shadowOf(activity).getResultCode());
        assertFalse(cached.exists());
    }

    @Test
    public void backDuringTheRunLeavesNothingToCloseLater() throws Exception {
        ActivityController<ClearCacheActivity> controller = Robolectric.buildActivity(ClearCacheActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClearCacheActivity.class)).setup();
        // Back is pressed while the run is still in progress, and the activity is then destroyed,
        // before the delayed close fires.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // The run posts its close after about 2.5 s.
        Thread.sleep(3000);
        // Runs the close the run posted to the main looper; the test fails if that close throws
        // against the destroyed activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
