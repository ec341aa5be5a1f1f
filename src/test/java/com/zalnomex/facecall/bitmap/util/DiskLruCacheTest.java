/*
 * Exercises DiskLruCache through its public calls: commit and abort of edits, one editor per key,
 * reopening from disk, deleting listed file names (which closes the cache), dropping entries on an
 * app version change, size-based eviction and full deletion. The put and read helpers only use
 * value index 0 because every cache here is opened with one value per entry. A second test checks
 * readAsciiLine on CRLF, LF, empty and unterminated lines.
 */
package com.zalnomex.facecall.bitmap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Needs no other open editor for the key; otherwise edit returns null and the next call throws
     * NullPointerException.
     */
    private static void put(DiskLruCache cache, String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream(0);
        out.write(value.getBytes(StandardCharsets.US_ASCII));
        out.close();
        editor.commit();
    }

    /**
     * Returns null for an absent key and closes the stream after reading, so the cache file is not
     * left open.
     */
    private static String read(DiskLruCache cache, String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return null;
        }
        // ImageFetcher casts the stream and decodes through its descriptor
        FileInputStream in = (FileInputStream) snapshot.getInputStream(0);
        assertTrue(in.getFD().valid());
        String value = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        in.close();
        return value;
    }

    @Test
    public void writesReadsReopensAndDeletesListedFiles() throws IOException {
        File dir = tmp.newFolder();
        // Arguments are directory, app version 1, one value per entry and a 1024-byte size limit.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 1024);
        put(cache, "a", "alpha");
        put(cache, "b", "beta");
        // This editor stays open so the second edit of "c" can be refused.
        DiskLruCache.Editor aborted = cache.edit("c");
        assertNull(cache.edit("c")); // one edit of a key at a time
        // Opening and closing the stream leaves partly written data, and abort must discard it, so
        // "c" never becomes readable.
        aborted.newOutputStream(0).close();
        aborted.abort();
        assertEquals("alpha", read(cache, "a"));
        assertNull(read(cache, "c"));
        // Value files are named key.index, which is the form delete receives later.
        assertTrue(new File(dir, "a.0").exists());
        cache.close();

        cache = DiskLruCache.open(dir, 1, 1, 1024);
        assertEquals("alpha", read(cache, "a"));
        assertEquals("beta", read(cache, "b"));

        // ImageFetcher.clearMyCache: the recorded names go, the cache closes, and reopens without them
        cache.delete(Arrays.asList("a.0", "gone.0"));
        assertTrue(cache.isClosed());
        assertFalse(new File(dir, "a.0").exists());
        try {
            cache.get("b");
            fail("a closed cache must refuse reads");
        } catch (IllegalStateException expected) {
        }
        cache = DiskLruCache.open(dir, 1, 1, 1024);
        assertNull(read(cache, "a"));
        assertEquals("beta", read(cache, "b"));

        // another app version drops the entries; past the size limit the oldest goes
        cache.close();
        // Version 2 discards "b"; with an 8-byte limit, x (5 bytes) plus y (5 bytes) make 10, so
        // the least recently used x is evicted.
        cache = DiskLruCache.open(dir, 2, 1, 8);
        assertNull(read(cache, "b"));
        put(cache, "x", "12345");
        put(cache, "y", "67890");
        assertNull(read(cache, "x"));
        assertEquals("67890", read(cache, "y"));
        // Deleting the whole cache must leave the directory empty, journal included.
        cache.delete();
        assertEquals(0, dir.list().length);
    }

    @Test
    public void readAsciiLineStripsLineEndsAndThrowsAtEnd() throws IOException {
        // Lines end in CRLF, LF and a bare CRLF, and "cut" has no terminator, so the fourth read
        // must throw EOFException.
        InputStream in = new ByteArrayInputStream("+4912 1700000000\r\nplain\n\r\ncut".getBytes(StandardCharsets.US_ASCII));
        assertEquals("+4912 1700000000", DiskLruCache.readAsciiLine(in));
        assertEquals("plain", DiskLruCache.readAsciiLine(in));
        assertEquals("", DiskLruCache.readAsciiLine(in));
        try {
            DiskLruCache.readAsciiLine(in);
            fail("a line cut off by the end of the stream must throw");
        } catch (EOFException expected) {
        }
        // Closing null must be a no-op.
        DiskLruCache.closeQuietly(null);
    }
}
