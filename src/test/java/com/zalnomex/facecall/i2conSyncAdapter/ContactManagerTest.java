/*
 * Exercises ContactManager against the ContactsProvider from the test stubs: it ensures the
 * FaceCall group, adds a contact through a BatchOperation, finds it by server id, updates it in
 * place, then converts a plain raw contact into a FaceCall contact. Writes queue in the shared
 * batch and take effect at execute. The rows helper renders a raw contact's data rows in _ID order
 * as "kind=data1", so each stage is checked with one exact string. A second test covers
 * FaceCallContact's phone and label lists.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.zalnomex.facecall.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ContactManager writes FaceCall contacts through BatchOperation into the contacts provider
 * (the stand-in) and finds them again by server id.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

    @Test
    public void addUpdateAndConvertFaceCallContacts() {
        // Registered under the contacts authority, so every resolver call in the test reaches this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        final Context context = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = context.getContentResolver();
        final Account account = new Account("me@example.com", "com.zalnomex.facecall");
        final long groupId = ContactManager.ensurePhotoCallGroupExists(context, account);
        // A second call returns the same id, so ensuring the group twice does not create a second
        // one.
        assertEquals(groupId, ContactManager.ensurePhotoCallGroupExists(context, account));
        final BatchOperation batch = new BatchOperation(resolver);

        // Add: name, mobile, group membership and photo rows on a new raw contact.
        FaceCallContact fcc = new FaceCallContact("0170 1234567", "+491701234567", "Anna", null, 0, 49L, 42L, 1);
        // The call returns true after queueing the rows; they are written at the next execute.
        assertTrue(ContactManager.addContact(context, account.name, fcc, fcc.getMobile(49L), new byte[] { 1 },
                groupId, true, batch));
        batch.execute();
        // Server id 42 leads back to the new raw contact; a result of 0 would mean it was not
        // found.
        final long rawId = ContactManager.lookupRawContact(resolver, 42);
        assertNotEquals(0, rawId);
        assertEquals("[name=Anna, phone_v2=0170 1234567, group_membership=" + groupId + ", photo=1]",
                rows(resolver, rawId));
        assertEquals(1, ContactManager.getGroupCount(context, groupId));

        // Update: the same rows take the new name, mobile and photo; the sync version is stored.
        fcc = new FaceCallContact("0170 7654321", "+491707654321", "Anna B", null, 0, 49L, 42L, 2);
        // Given the existing raw id, the update rewrites the same four rows in place; the expected
        // string keeps their order, so no row was deleted and added again.
        ContactManager.updateContact(context, resolver, fcc, fcc.getMobile(49L), new byte[] { 2 }, true, rawId, batch);
        batch.execute();
        assertEquals("[name=Anna B, phone_v2=0170 7654321, group_membership=" + groupId + ", photo=2]",
                rows(resolver, rawId));
        // The lookup returns the pair {raw id, sync version}, here with version 2 from the updated
        // contact.
        assertArrayEquals(new long[] { rawId, 2 }, ContactManager.lookupRawContactSyncVersion(resolver, 42));

        // Convert: a plain contact in no group is merged into a new FaceCall contact and deleted.
        final long plainId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        insertRow(resolver, plainId, StructuredName.CONTENT_ITEM_TYPE, "Bob", null);
        insertRow(resolver, plainId, Phone.CONTENT_ITEM_TYPE, "030 123456", Phone.TYPE_HOME);
        // The plain contact's id is passed in a list, and the result is a lookup URI for the new
        // contact.
        final Uri lookupUri = ContactManager.convertProviderToFaceCallContact(context, resolver, account.name,
                new I2conContact("Bob", "+15550100", null, 43L, 1), Collections.singletonList(plainId), groupId, batch);
        final long convertedId = ContactManager.lookupRawContact(resolver, 43);
        assertNotEquals(0, convertedId);
        // Expected order: group membership, the server's mobile, the name, then the plain
        // contact's home phone with its space removed, "030 123456" becoming "030123456".
        assertEquals("[group_membership=" + groupId + ", phone_v2=+15550100, name=Bob, phone_v2=030123456]",
                rows(resolver, convertedId));
        // An empty list shows the plain contact's rows were removed after the merge.
        assertEquals("[]", rows(resolver, plainId));
        // The returned URI resolves to the converted contact, whose display name is "Bob".
        final Cursor c = resolver.query(lookupUri, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bob", c.getString(0));
        c.close();
    }

    @Test
    public void aContactWithoutPhoneListsTakesPhonesAndLabels() {
        FaceCallContact fcc = new FaceCallContact("0412 000 111", "+61412000111", "Ann", null);
        // A contact made with the four-argument constructor has no label yet, so the lookup gives
        // null.
        assertNull(fcc.getPhoneByLabel("work"));
        fcc.addPhone("0299990000");
        fcc.addPhoneLabel("work");
        // "Work" finds the phone stored under "work", so the label match ignores case.
        assertEquals("0299990000", fcc.getPhoneByLabel("Work"));
    }

    private static void insertRow(ContentResolver resolver, long rawId, String mimeType, String data1, Integer data2) {
        final ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The raw contact's data rows as "kind=data1", a photo as its first byte. */
    private static String rows(ContentResolver resolver, long rawId) {
        final List<String> rows = new ArrayList<>();
        final Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA15 },
                Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, Data._ID);
        while (c.moveToNext()) {
            // Keeps the MIME type's last segment, e.g. "vnd.android.cursor.item/name" becomes
            // "name".
            final String kind = c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1);
            // Photo rows keep their bytes in DATA15, so the first byte stands for the photo.
            rows.add(kind + "=" + (kind.equals("photo") ? String.valueOf(c.getBlob(2)[0]) : c.getString(1)));
        }
        c.close();
        return rows.toString();
    }
}
