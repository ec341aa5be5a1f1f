/*
 * Tests ImageResizer and ImageFetcher. calculateInSampleSize is fed synthetic bounds and must
 * return the largest factor that keeps both sides above the requested size. A fetcher asked for an
 * HTTP image must return within ten seconds, both when it was built without an http cache and when
 * its cache was selectively cleared. forceBitmapFromFileMaxSize must shrink a large JPEG in place
 * below a byte limit, and must return 0 and leave a non-image file untouched.
 */
package com.zalnomex.facecall.bitmap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnomex.facecall.AppTestEnv;
import com.zalnomex.facecall.model.PhotoContactManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageResizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only outWidth and outHeight are set, which is all the sample-size calculation reads from a
     * bounds-only decode.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageResizer.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void sampleSizeKeepsBothSidesAboveTheRequest() {
        // Dividing by 4 gives 250×200; dividing by 8 would leave the short side at exactly 100,
        // not above 100.
        assertEquals(4, sampleSize(1000, 800, 100, 100));
        // Dividing by 2 gives 2000×200; dividing by 4 would bring the 400 side to 100, so it stops
        // at 2 despite the long side.
        assertEquals(2, sampleSize(4000, 400, 100, 100)); // the narrow side decides
        // The image is already smaller than the request, so no subsampling is applied.
        assertEquals(1, sampleSize(300, 300, 800, 800));
    }

    @Test
    public void httpImagesNeverWaitForAnHttpCacheThatIsNotStarting() throws Exception {
        AppTestEnv.server();
        Context context = RuntimeEnvironment.getApplication();
        // An HTTP-type request whose key "nokey" matches no stored image, so the fetch can only
        // give null.
        ImageInfo info = new ImageInfo(ImageInfo.HTTP, "nokey", "Nobody");
        // A fetcher built without an http cache.
        assertNull(fetchedWithin(new ImageFetcher(context, 96), info));
        // One that has one, after its selective clear.
        ImageFetcher fetcher = new ImageFetcher(context, null, PhotoContactManager.HTTP_CACHE_DIR);
        // The disk cache is initialised and then selectively cleared, which is the state where a
        // fetch might wait for a cache that is not being started again.
        fetcher.initDiskCacheInternal();
        fetcher.clearMyCacheInternal();
        assertNull(fetchedWithin(fetcher, info));
    }

    /** The fetcher's answer, or a TimeoutException if it waits on its http cache. */
    private static Bitmap fetchedWithin(ImageFetcher fetcher, ImageInfo info) throws Exception {
        // Running on its own thread turns a blocked fetch into a TimeoutException from get instead
        // of a hung test run.
        FutureTask<Bitmap> task = new FutureTask<>(() -> fetcher.processBitmap(info));
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forceBitmapFromFileMaxSizeShrinksTheFileInPlace() throws IOException {
        // Random noise saved at JPEG quality 100 compresses badly, so the file is sure to pass the
        // 307200-byte limit asserted below; seed 1 makes it the same every run.
        int[] pixels = new int[1600 * 1200];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap noise = Bitmap.createBitmap(pixels, 1600, 1200, Bitmap.Config.ARGB_8888);
        File file = tmp.newFile("avatar.jpg");
        FileOutputStream out = new FileOutputStream(file);
        noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        assertTrue(file.length() > 307200);

        // The return value must equal the rewritten file's size, and the decoded bounds show the
        // 1600×1200 image halved to 800×600.
        int size = ImageResizer.forceBitmapFromFileMaxSize(file.getPath());
        assertEquals(file.length(), size);
        assertTrue(size > 0 && size <= 307200);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(800, options.outWidth);
        assertEquals(600, options.outHeight);

        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that does not decode as an image returns 0 and keeps its original bytes.
        assertEquals(0, ImageResizer.forceBitmapFromFileMaxSize(text.getPath()));
        assertEquals("not an image", new String(Files.readAllBytes(text.toPath())));
    }
}
