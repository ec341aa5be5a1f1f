/*
 * Tests BatchOperation against a recording ContentProvider registered under the contacts
 * authority. The provider keeps a copy of every insert and answers it with ids 1, 2, 3 in order,
 * while updates match nothing. One test shows that execute empties the batch, so a back-reference
 * taken from size() afterwards points into the new batch. The other shows that a batch that fails
 * to apply is dropped without throwing and the next batch still goes through.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchOperationTest {

    /** Records every insert and answers it with the next id (1, 2, ...); updates match nothing. */
    public static class RecordingProvider extends ContentProvider {
        /**
         * The list's size after each add is also the id handed back, so the ids run 1, 2, 3 across
         * the whole test.
         */
        final List<ContentValues> inserts = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Copied so later changes to the caller's values cannot alter what was recorded.
            inserts.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, inserts.size());
        }
        /**
         * Matching no rows makes any update with an expected count of 1 fail when applied.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private RecordingProvider provider;
    private BatchOperation batch;

    @Before
    public void setUp() {
        provider = Robolectric.setupContentProvider(RecordingProvider.class, ContactsContract.AUTHORITY);
        batch = new BatchOperation(RuntimeEnvironment.getApplication().getContentResolver());
    }

    private static ContentProviderOperation rawContactInsert() {
        return ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.zalnomex.facecall").build();
    }

    @Test
    public void backReferenceAfterExecutePointsIntoTheNewBatch() {
        batch.add(rawContactInsert());
        batch.add(rawContactInsert());
        batch.execute();
        // Executing with nothing queued sends nothing to the provider.
        batch.execute(); // empty: applies nothing

        // As ContactOperations does: the raw contact's index is size() before it is added.
        int backReference = batch.size();
        batch.add(rawContactInsert());
        batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, backReference)
                .withValue(Data.MIMETYPE, "text").build());
        batch.execute();

        // Zero proves the first execute cleared the batch; a stale batch would have given 2.
        assertEquals(0, backReference);
        // Two inserts from the first batch plus the raw contact and its data row.
        assertEquals(4, provider.inserts.size());
        // Back-reference 0 resolves to the raw contact inserted by the second batch, which was the
        // third insert overall and so got id 3, not id 1 from the first batch.
        assertEquals(Long.valueOf(3), provider.inserts.get(3).getAsLong(Data.RAW_CONTACT_ID));
    }

    @Test
    public void failedBatchIsOnlyLoggedAndDropped() {
        batch.add(ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
                .withValue(RawContacts.DIRTY, 0).withExpectedCount(1).build());
        batch.execute(); // OperationApplicationException: caught

        // The failed operation was discarded rather than kept for the next execute.
        assertEquals(0, batch.size());
        batch.add(rawContactInsert());
        batch.execute();
        // Only the new insert reached the provider, so the dropped update was not retried.
        assertEquals(1, provider.inserts.size());
    }
}
