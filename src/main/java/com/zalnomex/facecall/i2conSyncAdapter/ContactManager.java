/*
 * Maps contact records from a sync server onto the Android contacts provider for accounts of type
 * "com.zalnomex.facecall". The group helpers find or create the "FaceCall" group, whose id is then
 * passed into the add methods. The add, update and delete methods hand their row changes to a
 * caller-supplied BatchOperation through ContactOperations, and syncBackupContacts drives such a
 * batch for a whole list, executing it at 50 operations and again at the end. Raw contacts are
 * matched to server records by RawContacts.SOURCE_ID, with the stored sync version read from
 * SYNC2. convertProviderToFaceCallContact and addIconToSimContact copy data rows of existing local
 * raw contacts into a new raw contact of this account, then may delete those sources.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.zalnomex.facecall.model.PhoneNumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for managing contacts sync related operations
 */
public class ContactManager {

    /**
     * Returns the id of the group titled "FaceCall" for this exact account name and type,
     * inserting a visible group when the lookup finds none. groupId 0 serves as the not-found
     * marker that selects the insert branch. If several groups match, moveToFirst takes whichever
     * row the provider returns first.
     */
    public static long ensurePhotoCallGroupExists(final Context context, final Account account) {
        final ContentResolver resolver = context.getContentResolver();
        long groupId = 0;

        // Lookup the  group
        final Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID },
                          Groups.ACCOUNT_NAME + "=?" + " AND " + Groups.ACCOUNT_TYPE + "=?" + " AND "
                                                                 + Groups.TITLE + "=?",
                new String[] { account.name, account.type, "FaceCall" }, null
        );

        try {
            // A null cursor counts as no match, so groupId stays 0 and a new group is inserted.
            if (null != cursor && cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        if (groupId == 0) {
            // Create the  group
            final ContentValues values = new ContentValues();
            values.put(Groups.ACCOUNT_NAME, account.name);
            values.put(Groups.ACCOUNT_TYPE, account.type);
            values.put(Groups.TITLE, "FaceCall");
            // GROUP_VISIBLE set to 1 asks the provider to show the group's members in contact
            // lists.
            values.put(Groups.GROUP_VISIBLE, 1);

            final Uri newGroupUri = resolver.insert(Groups.CONTENT_URI, values);
            // parseId reads the trailing numeric segment of the returned uri, e.g. a uri ending in
            // /groups/17 gives 17. It needs insert to return a non-null uri.
            groupId = ContentUris.parseId(newGroupUri);
        }

        return groupId;
    }

    /**
     * Looks only at the first account of type "com.zalnomex.facecall" and never creates the
     * group. It returns 0 when there is no such account or no "FaceCall" group.
     */
    public static long getGroupId(final Context context) {
        long groupId = 0;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.zalnomex.facecall");

        if (accounts.length >= 1) {
          final ContentResolver resolver = context.getContentResolver();
          // Uses the same three-column match as ensurePhotoCallGroupExists, so both methods find
          // the same group when accounts[0] is the account passed there.
          final Cursor cursor = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID },
                  Groups.ACCOUNT_NAME + "=?" + " AND " + Groups.ACCOUNT_TYPE + "=?" + " AND "
                          + Groups.TITLE + "=?",
                  new String[] { accounts[0].name, accounts[0].type, "FaceCall" }, null
          );

            try {
                if (null != cursor && cursor.moveToFirst()) {
                    groupId = cursor.getLong(0);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return groupId;
    }

    /**
     * Reads SUMMARY_COUNT for one group from Groups.CONTENT_SUMMARY_URI. It returns 0 when the id
     * matches no row or the cursor is null, so a missing group and an empty group look the same to
     * callers.
     */
    public static int getGroupCount(final Context context, final long groupId) {
        int count = 0;
        final ContentResolver resolver = context.getContentResolver();

        // Lookup the number of group members
        final Cursor cursor = resolver.query(Groups.CONTENT_SUMMARY_URI, new String[] { Groups.SUMMARY_COUNT },
                Groups._ID + "=?", new String[] { String.valueOf(groupId) }, null
        );

        try {
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Builds a new raw contact for fcc through ContactOperations. It returns false only when
     * loading the avatar from fcc's image key throws IOException, and true otherwise. Company
     * contacts (Constants.USER_TYPE_COMPANY) get every phone of fcc as a TYPE_CUSTOM row with its
     * label, plus the website when present. Every other type gets one mobile row from
     * mobileByCountryCode, which companies ignore. A non-null icon takes precedence over the image
     * key.
     */
    public static boolean addContact(final Context context, final String accountName, final FaceCallContact fcc, final String mobileByCountryCode, final byte[] icon,
                              final long groupId, final boolean inSync, final BatchOperation batchOperation) {
        // Put the data in the contacts provider
        final ContactOperations contactOp = ContactOperations.createNewContact(context,
                fcc.getServerId(), fcc.getSyncVersion(), fcc, accountName, inSync, batchOperation);

        contactOp.addName(fcc.getDisplayName());
        switch (fcc.getContactType()) {
            case Constants.USER_TYPE_COMPANY:
              // Phones and labels are read with the same index i, so fcc is expected to hold one
              // label per phone.
              for (int i = 0, pSize = fcc.getPhonesSize(); i < pSize; i++) {
                contactOp.addPhone(fcc.getPhone(i), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                                                    fcc.getPhoneLabels(i));
              }

            if (null != fcc.getWWW()) {
                contactOp.addWebsite(fcc.getWWW());
            }
                  // The break keeps company contacts from also getting the single mobile row of
                  // the default branch.
                  break;

        default:
          contactOp.addPhone(mobileByCountryCode, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        }
        // Group membership is added after the switch, so both contact kinds join groupId.
        contactOp.addGroupMembership(groupId);

        if (null == icon) {
          try {
            contactOp.addAvatar(fcc.getImageKey());
          } catch (IOException e) {
            return false;
          }
        } else {
            contactOp.addAvatar(icon);
        }

        return true;
    }

    /**
     * Adds a raw contact for an i2con record with a name, an optional mobile and group membership.
     * Unlike addContact, it passes null in place of a FaceCallContact to createNewContact. An
     * IOException while loading the avatar is swallowed, so no error reaches the caller.
     */
    public static void addBackupContact(final Context context, final String accountName, final I2conContact i2con, final long groupId,
                                    final boolean inSync, final BatchOperation batchOperation) {
        // Put the data in the contacts provider
        final ContactOperations contactOp = ContactOperations.createNewContact(context,
                i2con.getServerId(), i2con.getSyncVersion(), null, accountName, inSync, batchOperation);

        contactOp.addName(i2con.getDisplayName());
        if (null != i2con.getMobile()) {
            contactOp.addPhone(i2con.getMobile(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        }
        contactOp.addGroupMembership(groupId);

        try {
          contactOp.addAvatar(i2con.getImageKey());
        } catch (IOException e) { }
    }

    /**
     * Brings the existing raw contact rawContactId in line with fcc by walking its data rows once.
     * Name rows are updated, matching phone rows are updated and photo rows are replaced. After
     * the cursor is closed, missing mobile, company phone and avatar rows are added. The sync
     * version is written before anything else. Phones whose type differs from contactPhoneType
     * (TYPE_MOBILE for ordinary contacts, TYPE_CUSTOM for companies) are left untouched.
     */
    public static void updateContact(final Context context, final ContentResolver resolver, final FaceCallContact fcc, final String mobileByCountryCode,
                              final byte[] avatarBuffer, final boolean inSync, final long rawContactId, final BatchOperation batchOperation) {
        boolean existingPhone = false;
        boolean existingAvatar = false;
        Uri uri;
        String mimeType;
        final Cursor c;
        int contactPhoneType;
        switch (fcc.getContactType()) {
            case Constants.USER_TYPE_COMPANY:
                contactPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
                  break;

            default:
                contactPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }

        // Get all existing data rows.
        c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[] { String.valueOf(rawContactId) }, null
        );

        // Process raw contact
        final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, inSync, batchOperation);
        final Uri rawContactsUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

        contactOp.updateSyncState(fcc.getSyncVersion(), rawContactsUri);

        // Maps the label of each existing custom phone to its number and row uri, so a server
        // phone with the same label is updated in place rather than added again. Two existing rows
        // with the same label collapse to the last one read.
        final Map<String, ProviderPhoneRow> companyPhones = new HashMap<>();
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                      if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                          contactOp.updateName(uri, c.getString(DataQuery.COLUMN_FULL_NAME), fcc.getDisplayName());

                    
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        // Both tests below also require type to equal contactPhoneType, so a
                        // company never has its mobile rows rewritten and a person never collects
                        // custom rows.
                        final int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                          // Is the existing phone that one we have to update anyway or is it an unknown one?
                          if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && type == contactPhoneType) {
                              existingPhone = true;
                              // Each existing mobile row is set to mobileByCountryCode, and
                              // existingPhone then suppresses the mobile add after the loop.
                              contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), mobileByCountryCode, uri);
                          } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && type == contactPhoneType) {
                            // For a TYPE_CUSTOM row, getTypeLabel gives the stored label, or a
                            // default text when that label is empty. The result becomes the map
                            // key compared against fcc's labels.
                            final CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    context.getResources(), type, c.getString(DataQuery.COLUMN_PHONE_LABEL)
                            );
                            companyPhones.put(
                                    label.toString(), new ProviderPhoneRow(c.getString(DataQuery.COLUMN_PHONE_NUMBER), uri)
                            );

                  }
                      } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                          // Every photo row is overwritten, and existingAvatar stops a second
                          // photo row from being added after the loop.
                          existingAvatar = true;
                          if (null != avatarBuffer) { // if there is a new avatar available use it
                              contactOp.updateAvatar(avatarBuffer, uri);
                          } else {
                            contactOp.updateAvatar(fcc.getImageKey(), uri);
                          }
                      }
            }
        } finally {
            // Once the cursor is closed, the add steps below work only from existingPhone,
            // companyPhones and existingAvatar.
            c.close();
        }

        // Add the mobile phone, if it doesn't exist
        if (contactPhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && !existingPhone) {
            contactOp.addPhone(mobileByCountryCode, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);
        }

        if (fcc.getContactType() == Constants.USER_TYPE_COMPANY) {
          // The map is keyed by the exact label string, so a label that differs in case or spacing
          // becomes a new row. Existing custom rows whose label fcc no longer has are kept.
          for (int i = 0, pSize = fcc.getPhonesSize(); i < pSize; i++) {
                // Did we already find a phone with this label... if so, update it
                if (companyPhones.containsKey(fcc.getPhoneLabels(i))) {
                    final ProviderPhoneRow ppr = companyPhones.get(fcc.getPhoneLabels(i));
                    contactOp.updatePhone(ppr.getPhoneNumber(), fcc.getPhone(i), ppr.getUri());
                } else {
                  contactOp.addPhone(fcc.getPhone(i), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                                                      fcc.getPhoneLabels(i));
                }
            }
        }

        // With no photo row present, a new avatar buffer is preferred, else the image key is
        // loaded. An IOException there adds no photo and is not reported.
        if (!existingAvatar) {
            if (null != avatarBuffer) {
                contactOp.addAvatar(avatarBuffer);
            } else {
                try {
                  contactOp.addAvatar(fcc.getImageKey());
                } catch (IOException e) { }
            }
        }

        // Add location, if so set
        if (null != fcc.getLatitude() && null != fcc.getLongitude()) {
            // Location is written only when both coordinates are non-null. Otherwise
            // updateLocation is not called and any stored location stays as it is.
            contactOp.updateLocation(fcc.getLatitude(), fcc.getLongitude(), rawContactsUri);
            contactOp.updateLocationStatus(fcc.getLocationDescription(), rawContactsUri);
        }
    }

    /**
     * Runs the same single pass as updateContact for an i2con record, but it only updates. Name,
     * mobile and photo rows already on the raw contact are rewritten, and nothing is added when a
     * row is missing. Every mobile row receives i2con.getMobile(), and phones of other types are
     * skipped.
     */
    public static void updateBackupContact(final Context context, final ContentResolver resolver, final I2conContact i2con,
                                    final boolean inSync, final long rawContactId, final BatchOperation batchOperation) {
        Uri uri;
        String mimeType;
        final Cursor c;

        // Get all existing data rows.
        c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[] { String.valueOf(rawContactId) }, null
        );

        // Process raw contact
        final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, inSync, batchOperation);
        final Uri rawContactsUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

        contactOp.updateSyncState(i2con.getSyncVersion(), rawContactsUri);

        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    contactOp.updateName(uri, c.getString(DataQuery.COLUMN_FULL_NAME), i2con.getDisplayName());
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    final int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                                  if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                      contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), i2con.getMobile(), uri);
                    }
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                            contactOp.updateAvatar(i2con.getImageKey(), uri);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Adds a delete of the whole raw contact to batchOperation without executing it.
     * convertProviderToFaceCallContact follows these calls with its own execute.
     */
    public static void deleteContact(final long rawContactId, final BatchOperation batchOperation) {
        final Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
        batchOperation.add(ContactOperations.newDeleteCpo(rawContactUri, true, true)
                                            .build());
    }

    /**
     * Merges the local raw contacts lRawContactIds into one new raw contact for the i2con record
     * and returns that contact's lookup uri. It returns null when the avatar cannot be loaded or
     * when no raw contact with the server id is found afterwards. A FaceCallContact is built only
     * when both coordinates exist, to carry the location. The avatar, the group membership and the
     * i2con mobile are added before any copied row.
     */
    public static Uri convertProviderToFaceCallContact(final Context context, final ContentResolver resolver, final String accountName,
                                                       final I2conContact i2con, final List<Long> lRawContactIds,
                                                       final long groupId, final BatchOperation batchOperation) {
      FaceCallContact fcc = null;
        if (null != i2con.getLatitude() && null != i2con.getLongitude()) {
          fcc = new FaceCallContact(i2con.getLatitude(), i2con.getLongitude(), i2con.getLocationDescription());
        }

        String mimeType;
        boolean shouldExecuteDeleteOp = false;

        // Create our operations manager
        final ContactOperations contactOp = ContactOperations.createNewContact(context,
                i2con.getServerId(), i2con.getSyncVersion(), fcc, accountName, true, batchOperation);

        // An avatar failure returns before any source row is read, so nothing is copied or
        // deleted.
        try {
          contactOp.addAvatar(i2con.getImageKey());
        } catch (IOException e) {
          return null;
        }
        contactOp.addGroupMembership(groupId);

        contactOp.addPhone(i2con.getMobile(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null);

        // container holds every phone and email already added, starting with the i2con mobile, so
        // a number or address found in several source rows is copied once. Phones are compared
        // after PhoneNumberUtils.getDialableChars, and emails are compared as stored.
        final Set<String> container = new HashSet<>();

        // We need to process each raw contact, as each could contain unique information
        final Set<Long> rawContactIdGroupMembership = new HashSet<>();
        container.add(i2con.getMobile());

        // charAt(0) needs a non-empty mobile. A mobile starting with '+' lets source numbers
        // starting with '+' through, while a mobile starting with '0' drops every '+' number.
        final boolean allowInternational = i2con.getMobile().charAt(0) == '+';
        // With no source raw contacts, the name comes from i2con and the batch is executed at
        // once.
        if (0 == lRawContactIds.size()) {
          contactOp.addName(i2con.getDisplayName());

          batchOperation.execute();
        } else {
            for (final Long rawContactId : lRawContactIds) {
                // Get all existing data rows.
                final Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION,
                        DataQuery.SELECTION, new String[]{String.valueOf(rawContactId)}, null
                );

                try {
                    while (c.moveToNext()) {
                        mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                        switch (mimeType) {
                            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                                final String sPhoneNumber =
                                        PhoneNumberUtils.getDialableChars(c.getString(DataQuery.COLUMN_PHONE_NUMBER));
                                final int phoneType = c.getInt(DataQuery.COLUMN_PHONE_TYPE);

                                // Mobile numbers are not taken over
                                if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                        && !TextUtils.isEmpty(sPhoneNumber)) {
                                    // Numbers starting with + are only taken over if the own mobile number is international
                                    if (sPhoneNumber.charAt(0) == '+') {
                                        if (allowInternational && !container.contains(sPhoneNumber)) {
                                            container.add(sPhoneNumber);
                                            contactOp.addPhone(sPhoneNumber, phoneType, c.getString(DataQuery.COLUMN_PHONE_LABEL));
                                        }
                                    } else if (!container.contains(sPhoneNumber)) {
                                        container.add(sPhoneNumber);
                                        contactOp.addPhone(sPhoneNumber, phoneType, c.getString(DataQuery.COLUMN_PHONE_LABEL));
                                    }
                                }
                                break;

                            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                                final String sEmail = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                                if (!container.contains(sEmail)) {
                                    container.add(sEmail);
                                    contactOp.addEmail(sEmail, c.getInt(DataQuery.COLUMN_EMAIL_TYPE));
                                }
                                break;

                              case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                                // Every StructuredName row adds a name, so several sources give
                                // several name rows, and an empty full name falls back to the
                                // i2con display name. If no source has a name row, no name is
                                // added on this path.
                                if (TextUtils.isEmpty(c.getString(DataQuery.COLUMN_FULL_NAME))) {
                                        contactOp.addName(i2con.getDisplayName());
                                } else {
                                    contactOp.addName(c.getString(DataQuery.COLUMN_FULL_NAME));
                                }
                                break;

                    case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                        // A source raw contact with any non-zero group row id is marked to be
                        // kept. All other sources are deleted after the copy.
                        if (c.getLong(DataQuery.COLUMN_GROUP_MEMBERSHIP) != 0) {
                          rawContactIdGroupMembership.add(rawContactId);
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        // Websites are not checked against container, so a repeated address is
                        // copied again.
                        contactOp.addWebsite(c.getString(DataQuery.COLUMN_WEB_PAGE));
                        break;
                              }
                    }
                } finally {
                    c.close();
                }
            }

            // The copy batch is executed before the deletes are added, so the deletes form a batch
            // of their own. That batch runs only when at least one source is to be removed.
            batchOperation.execute();

            for (final long rContactId : lRawContactIds) {
                if (!rawContactIdGroupMembership.contains(rContactId)) {
                  deleteContact(rContactId, batchOperation);
                  shouldExecuteDeleteOp = true;
                }
            }

            if (shouldExecuteDeleteOp) {
                batchOperation.execute();
            }
        }

        // The new raw contact is found again by server id, and 0 means no match, which yields
        // null. getContactLookupUri turns the raw contact uri into the aggregated contact's lookup
        // uri.
        final long lRawContactId = lookupRawContact(resolver, i2con.getServerId());
        Uri uri = null;
        if (0 != lRawContactId) {
            final Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, lRawContactId);
            uri = ContactsContract.RawContacts.getContactLookupUri(resolver, rawContactUri);
        }

        return uri;
    }

    /**
     * Creates a new raw contact of type "com.zalnomex.facecall" with avatarBuffer as its photo and
     * copies the phone, email and name rows of rawContactId into it in one applyBatch call. The
     * result is a PhoneLookup filter uri for the last distinct phone copied. It is null when no
     * phone was copied or the batch fails. The source raw contact is deleted only when a phone was
     * copied and the source has no non-zero group membership row.
     */
    public static Uri addIconToSimContact(final ContentResolver resolver, final String accountName, final byte[] avatarBuffer,
                                   final long rawContactId) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        final Set<String> container = new HashSet<>();
        String phone = null;
        // Starts true and is cleared by any non-zero group membership row, so deleting the source
        // is the default.
        boolean shouldExecuteDeleteOp = true;

        // rawContactInsertIndex is 0. Each data insert back-references the raw contact id produced
        // by operation 0 of the same batch, so the raw contact insert must stay first in the list.
        final int rawContactInsertIndex = operations.size();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zalnomex.facecall")
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                                                .build()
        );
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex
                )
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarBuffer)
                .build()
        );

        // Get all existing data rows.
        final Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[] { String.valueOf(rawContactId) }, null
        );

        try {
            String mimeType;
            while (c.moveToNext()) {
                mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        final String sPhoneNumber = PhoneNumberUtils.getDialableChars(
                                c.getString(DataQuery.COLUMN_PHONE_NUMBER)
                        );
                        final int phoneType = c.getInt(DataQuery.COLUMN_PHONE_TYPE);

                        // Unlike convertProviderToFaceCallContact, mobile numbers and '+' numbers
                        // are both copied here. The number and type are kept, but not the label.
                        if (!TextUtils.isEmpty(sPhoneNumber) && !container.contains(sPhoneNumber)) {
                            phone = sPhoneNumber;
                            container.add(sPhoneNumber);
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex
                                    )
                                    .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                    )
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, sPhoneNumber)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                                    .build()
                            );
                        }
                        break;

                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        final String sEmail = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                        if (!container.contains(sEmail)) {
                            container.add(sEmail);
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex
                                    )
                                    .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                    )
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, sEmail)
                                    .withValue(
                                            ContactsContract.CommonDataKinds.Email.TYPE, c.getInt(DataQuery.COLUMN_EMAIL_TYPE)
                                    )
                                    .build()
                            );
                        }
                        break;

                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        // Empty names are skipped without any fallback, so the new contact may
                        // have no name row.
                        if (!TextUtils.isEmpty(c.getString(DataQuery.COLUMN_FULL_NAME))) {
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex
                                    )
                                    .withValue(
                                            ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                    )
                                    .withValue(
                                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                            c.getString(DataQuery.COLUMN_FULL_NAME)
                                    )
                                    .build()
                            );
                        }
                        break;

                    case ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE:
                        if (c.getLong(DataQuery.COLUMN_GROUP_MEMBERSHIP) != 0) {
                          shouldExecuteDeleteOp = false;
                        }
                        break;
                }
            }
        } finally {
            c.close();
        }

        // A failed batch is printed and returns null, so the source raw contact is not deleted.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return null;
        }

        // Contact lookup on basis of the phone number
        Uri contactLookupUri = null;

        if (null != phone) {
            // Uri.encode escapes characters such as '+' so that the number stays one path segment.
            contactLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            if (shouldExecuteDeleteOp) {
              // This delete goes straight through the resolver after applyBatch has returned, so
              // the source is removed only after its copy was written.
              resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), null, null);
            }
        }

        return contactLookupUri;
    }

    /**
     * Writes fcc's coordinates and location description onto the raw contact whose SOURCE_ID
     * equals serverId, and does nothing when no such raw contact exists. Unlike updateContact, it
     * passes the coordinates on without a null check.
     */
    public static void updateContactMapInfo(final Context context, final FaceCallContact fcc, final long serverId,
                                            final BatchOperation batchOperation) {
        final ContentResolver resolver = context.getContentResolver();

        final long rawContactId = ContactManager.lookupRawContact(resolver, serverId);
        if (0 != rawContactId) {
            // Process raw contact
            final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
            final Uri rawContactsUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

            contactOp.updateLocation(fcc.getLatitude(), fcc.getLongitude(), rawContactsUri);
            contactOp.updateLocationStatus(fcc.getLocationDescription(), rawContactsUri);
        }
    }

    /**
     * Adds or updates each i2con record and returns how many were added or updated. A record whose
     * server id already has a raw contact is updated only when its sync version is strictly
     * greater than the stored one: with stored 3, incoming 4 updates and is counted, while
     * incoming 3 is skipped and not counted. synchronized makes concurrent calls run one at a
     * time.
     */
    public static synchronized int syncBackupContacts(final Context context, final String account, final List<I2conContact> rawContacts,
                                                      final long groupId) {
      int syncCount = 0;
        final ContentResolver resolver = context.getContentResolver();
        final BatchOperation batchOperation = new BatchOperation(resolver);

        for (final I2conContact rawContact : rawContacts) {
            // This lookup reads the provider, so a record added earlier in this call is found only
            // once its batch has been executed. Until then, two records with the same server id in
            // one list can both be added.
            final long[] i2conInfo = lookupRawContactSyncVersion(resolver, rawContact.getServerId());
            if (0 != i2conInfo[0]) {
              if (rawContact.getSyncVersion() > i2conInfo[1]) {
                updateBackupContact(context, resolver, rawContact, true, i2conInfo[0], batchOperation);
                syncCount++;
            }
          } else {
            addBackupContact(context, account, rawContact, groupId, true, batchOperation);
            syncCount++;
          }

            // The size is checked after each contact, so a batch can exceed 50 by the operations
            // that the last contact added.
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }
        }

        // This final execute sends whatever remains below the threshold, including when the list
        // is empty.
        batchOperation.execute();

        return syncCount;
    }

    /**
     * Resets the dirty flag of one raw contact through batchOperation, which this method does not
     * execute.
     */
    public static void clearDirtyFlag(final Context context, final long rawContactId, 
                                      final BatchOperation batchOperation) {
        final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
        final Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);

        contactOp.updateDirtyFlag(false, uri);
    }

  /**
   * Finds the raw contact of type "com.zalnomex.facecall" whose SOURCE_ID equals the server id,
   * compared as its decimal string. It returns that row's _ID, or 0 when there is none. With
   * duplicates, only the first row the provider returns is used.
   */
  public static long lookupRawContact(final ContentResolver resolver, final long serverContactId) {
        final Cursor cursor = resolver.query(UserIdQuery.CONTENT_URI, UserIdQuery.PROJECTION, UserIdQuery.SELECTION,
                new String[] { String.valueOf(serverContactId) }, null
        );

        long rawContactId = 0;
        try {
          if (null != cursor && cursor.moveToFirst()) {
            rawContactId = cursor.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
          }
        } finally {
          if (null != cursor) {
            cursor.close();
          }
      }

        return rawContactId;
    }

  /**
   * Runs the same lookup as lookupRawContact but returns {rawContactId, stored SYNC2 version},
   * with both set to 0 when nothing matches. Callers test element 0 to see whether the contact
   * exists.
   */
  public static long[] lookupRawContactSyncVersion(final ContentResolver resolver, final long serverContactId) {
    final Cursor cursor = resolver.query(UserIdQuery.CONTENT_URI, UserIdQuery.PROJECTION, UserIdQuery.SELECTION,
                new String[] { String.valueOf(serverContactId) }, null
        );

    long rawContactId = 0;
    long contactSyncVersion = 0;
        try {
        if (null != cursor && cursor.moveToFirst()) {
            rawContactId = cursor.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
            contactSyncVersion = cursor.getLong(UserIdQuery.COLUMN_SERVER_SYNC_VERSION);
          }
        } finally {
        if (null != cursor) {
          cursor.close();
        }
    }

    return new long[] { rawContactId, contactSyncVersion};
    }

    /**
     * COLUMN_ID and COLUMN_DISPLAY_NAME index into PROJECTION, so the two must change together.
     */
    public static final class ContactQuery {
    private ContactQuery() { }

    public static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            };

    public static final int COLUMN_ID = 0;
    public static final int COLUMN_DISPLAY_NAME = 1;
    }

    /**
     * Holds the projection shared by every data-row walk in this class. The generic columns DATA1
     * to DATA3 mean different things per mimetype, and the aliases below name them. For a phone
     * row, DATA1 is the number, DATA2 the type and DATA3 the label. For an email, DATA1 is the
     * address and DATA2 the type. For group membership, website and name rows, DATA1 is the group
     * row id, the url and the display name. Every alias is an index into PROJECTION, so reordering
     * it breaks every reader.
     */
    private static final class DataQuery {
        public static final String[] PROJECTION =
                {
                        ContactsContract.Data._ID,
                        ContactsContract.RawContacts.SOURCE_ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3
                };

        private static final int COLUMN_ID = 0;
        private static final int COLUMN_SERVER_ID = 1;
        private static final int COLUMN_MIMETYPE = 2;
        private static final int COLUMN_DATA1 = 3;
        private static final int COLUMN_DATA2 = 4;
        private static final int COLUMN_DATA3 = 5;

        public static final int COLUMN_PHONE_NUMBER = COLUMN_DATA1;
        public static final int COLUMN_PHONE_TYPE = COLUMN_DATA2;
        public static final int COLUMN_PHONE_LABEL = COLUMN_DATA3;
        public static final int COLUMN_EMAIL_ADDRESS = COLUMN_DATA1;
        public static final int COLUMN_EMAIL_TYPE = COLUMN_DATA2;
        public static final int COLUMN_GROUP_MEMBERSHIP = COLUMN_DATA1;
        public static final int COLUMN_WEB_PAGE = COLUMN_DATA1;
        public static final int COLUMN_FULL_NAME = COLUMN_DATA1;

      /**
       * Restricts the rows to one raw contact, and callers bind its id as a string.
       */
      public static final String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";

        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
    }

    /**
     * Matches raw contacts by SOURCE_ID within this app's account type only. The account type is
     * written into the selection as a literal, while the server id is bound as the argument.
     */
    private static final class UserIdQuery {
        public static final String SELECTION =
                ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + "com.zalnomex.facecall" + "'" +
                        " AND " + ContactsContract.RawContacts.SOURCE_ID + "=?";
        public static final String[] PROJECTION =
                {
                        ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts.SYNC2 // Server Sync Version
                };

        /**
         * These indices follow the PROJECTION order above.
         */
        public static final int COLUMN_RAW_CONTACT_ID = 0;
        public static final int COLUMN_LINKED_CONTACT_ID = 1;
        public static final int COLUMN_SERVER_SYNC_VERSION = 2;

        public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
    }

    /**
     * Pairs an existing phone's number with the uri of its data row, so updateContact can pass
     * both the old number and the row to updatePhone.
     */
    private static class ProviderPhoneRow {
        private String phone;
        private Uri uri;

        public ProviderPhoneRow(final String number, final Uri rowUri) {
            phone = number;
            uri = rowUri;
        }

        public String getPhoneNumber() {
            return phone;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
