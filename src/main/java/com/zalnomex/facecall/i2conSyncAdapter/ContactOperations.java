/*
 * Builds Contacts provider operations for one raw contact and appends them, in order, to a shared
 * BatchOperation. The new-contact constructor queues the RawContacts insert first and records its
 * position, so later data-row inserts can point back to the row the batch will create. The update
 * constructor instead binds inserts to a known raw contact id. Each add or update method clears
 * one reused ContentValues buffer, fills it, queues a single insert or update, and returns this so
 * calls can chain. Only the first operation queued through an instance is a yield point, and when
 * the sync flag is set every URI is marked as coming from a sync adapter.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public class ContactOperations
{
    /**
     * Scratch buffer shared by every add and update method. Each method clears it before filling
     * it, so values from one operation never reach the next, and the operation is built from the
     * buffer right after it is filled.
     */
    private final ContentValues mValues;
    private long mRawContactId;
    /**
     * Position of this contact's RawContacts insert within the batch. Data inserts pass it as a
     * back reference so the provider fills in the new raw contact id when the batch is applied.
     * For example, if the batch already holds 5 operations, the insert lands at index 5 and each
     * data row refers to 5.
     */
    private int mBackReference;
    /**
     * Chooses how addInsertOp links data rows: by back reference when true, by mRawContactId when
     * false.
     */
    private boolean mIsNewContact;
    /**
     * Starts true and is switched off after the first operation is queued, so at most one
     * operation per instance is a yield point.
     */
    private boolean mIsYieldAllowed = true;
    private final BatchOperation mBatchOperation;
    /**
     * Indicates to the {@link android.content.ContentResolver} that this is a sync adapter operation.
     */
    private boolean mIsSyncOperation;

    public static ContactOperations createNewContact(Context context,
            long FSNet_UserId, int syncVersion,
            FaceCallContact fcc, String accountName, 
            boolean isSyncOperation, BatchOperation batchOperation)
    {
        return new ContactOperations(context,
            FSNet_UserId, syncVersion,
            fcc,
            accountName, 
            isSyncOperation, batchOperation);
    }

    public static ContactOperations updateExistingContact(Context context,
            long rawContactId, 
            boolean isSyncOperation, BatchOperation batchOperation)
    {
        return new ContactOperations(context,
            rawContactId, 
            isSyncOperation, batchOperation);
    }    
    
    /**
     * Base constructor that sets up the buffer and flags only; it queues nothing.
     */
    public ContactOperations(boolean isSyncOperation,
            BatchOperation batchOperation) {
        mValues = new ContentValues();
        mIsSyncOperation = isSyncOperation;
        mBatchOperation = batchOperation;
    }

    /**
     * Used for adding a new contact
     */
    public ContactOperations(Context context,
            long FSNet_UserId, int syncVersion,  
            FaceCallContact fcc, String accountName, 
            boolean isSyncOperation, BatchOperation batchOperation)
    {
        this(isSyncOperation, batchOperation);
        // Must be read before the add below, so that it equals the index the RawContacts insert
        // will occupy.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        
        mValues.put(RawContacts.SOURCE_ID, FSNet_UserId);
        mValues.put(RawContacts.ACCOUNT_TYPE, "com.zalnomex.facecall");
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
	
        //setting server corresponding version
        Timestamp t = new Timestamp(System.currentTimeMillis());
        // Stores Timestamp.toString() of the current device time, not a server-supplied value.
        mValues.put(RawContacts.SYNC1, t.toString());		     // server sync timestamp
        mValues.put(RawContacts.SYNC2, String.valueOf(syncVersion)); 				     // server sync version to be sent next time

        //setting location, if available
        if ( fcc != null &&
        		fcc.getLatitude() != null &&
        		fcc.getLongitude() != null
        		)
        {
            mValues.put(RawContacts.SYNC3, getLocationFormat(fcc.getLatitude(), fcc.getLongitude()));  // user location
            mValues.put(RawContacts.SYNC4, fcc.getLocationDescription());  // user location status
        }
        else
        {
            mValues.put(RawContacts.SYNC3, "");  // user location
            mValues.put(RawContacts.SYNC4, "");  // user location status        	
        }

        // The third argument makes this insert the yield point. The flag is then cleared, so none
        // of the data rows that follow can yield.
        Builder builder = newInsertCpo(RawContacts.CONTENT_URI,
                mIsSyncOperation, true).withValues(mValues);
        mIsYieldAllowed = false;
        mBatchOperation.add(builder.build());        
    }

    /**
     * Used for updating an existing contact
     */
    public ContactOperations(Context context,
            long rawContactId,
            boolean isSyncOperation, BatchOperation batchOperation) {
        // Queues nothing; any later data inserts carry this rawContactId directly.
        this(isSyncOperation, batchOperation);
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }

    /**
     * Queues a RawContacts insert through the new-contact constructor with no contact, so SYNC3
     * and SYNC4 are empty. It then switches to existing-contact mode, so later data inserts use
     * rawContactId rather than the back reference.
     */
    public ContactOperations(Context context,
            long rawContactId, long FSNet_UserId, int syncVersion, String accountName,
            boolean isSyncOperation, BatchOperation batchOperation) {
    	//below constructor used to create row in the RawContacts, using only server relevant information
        this(context,
        		FSNet_UserId, syncVersion,
        		 null, accountName, 
        		 isSyncOperation, batchOperation);
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }



    public ContactOperations addName(String fullName) {
        mValues.clear();
        if (!TextUtils.isEmpty(fullName)) {
            mValues.put(StructuredName.DISPLAY_NAME, fullName);
            mValues.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        }
        // True only when the name branch above ran, so a null or empty name queues nothing.
        if (mValues.size() > 0) {
            addInsertOp();
        }
        return this;
    }

    /**
     * Example: TYPE_CUSTOM with label "Work" stores the custom type plus the label. TYPE_CUSTOM
     * with an empty, null or "0" label stores TYPE_OTHER. Any other type is stored as given. An
     * empty number queues nothing.
     */
    public ContactOperations addPhone(String phone, int phoneType, String phonenumber_label) {
        mValues.clear();
        if (!TextUtils.isEmpty(phone)) {
            mValues.put(Phone.NUMBER, phone);
            // type
            if (phoneType == Phone.TYPE_CUSTOM) {
            	if ( !TextUtils.isEmpty(phonenumber_label) && !phonenumber_label.equalsIgnoreCase("0") )
            	{
                    mValues.put(Phone.TYPE, Phone.TYPE_CUSTOM);
                    mValues.put(Phone.LABEL, phonenumber_label);
            	}
            	else
            	{
            		//custom type without a usable label: fall back to a fixed type
                    mValues.put(Phone.TYPE, Phone.TYPE_OTHER);
            	}
            } else {
                mValues.put(Phone.TYPE, phoneType);
            }
            mValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    
    
    /**
     * Always queues a row; the group id is not checked here.
     */
    public ContactOperations addGroupMembership(long group_id) {
        mValues.clear();
        mValues.put(GroupMembership.GROUP_ROW_ID, group_id);
        mValues.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        addInsertOp();
        return this;
    }

    /**
     * A null URL queues nothing. The download runs synchronously on the calling thread, and a null
     * buffer throws IOException before the buffer is touched, so nothing is queued for a failed
     * download.
     */
    public ContactOperations addAvatar(String avatarUrl) throws IOException {
        if (avatarUrl != null) {
        	byte[] avatarBuffer = NetworkUtilities.downloadAvatarBuffer(avatarUrl, true);
        	if (avatarBuffer == null)
        		throw new IOException();
            mValues.clear();
            mValues.put(Photo.PHOTO, avatarBuffer);
           	mValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }    

    /**
     * Same as the URL variant but takes bytes directly; a null array queues nothing and nothing is
     * thrown.
     */
    public ContactOperations addAvatar(byte[] avatarBuffer) {
        if (avatarBuffer != null) {
            mValues.clear();
            mValues.put(Photo.PHOTO, avatarBuffer);
           	mValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }    

    
    /**
     * Every website is stored with the homepage type; an empty string queues nothing.
     */
    public ContactOperations addWebsite(String www) {
        mValues.clear();
        if (!TextUtils.isEmpty(www)) {
            mValues.put(Website.URL, www);
            mValues.put(Website.TYPE, Website.TYPE_HOMEPAGE);
            mValues.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }   


    public ContactOperations addEmail(String email, int emailType) {
        mValues.clear();
        if (!TextUtils.isEmpty(email)) {
            mValues.put(Email.ADDRESS, email);
            mValues.put(Email.TYPE, emailType);
            mValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }    

    /**
     * Queues an update only when the new name is non-empty and differs from the existing one. A
     * null existing name with a non-empty new name counts as a change. No MIME type is written
     * because the URI already selects the row.
     */
    public ContactOperations updateName(Uri uri,
            String existingFullName, String fullName) {
        mValues.clear();
        if (!TextUtils.isEmpty(fullName)
                && !TextUtils.equals(existingFullName, fullName)) {
            mValues.put(StructuredName.DISPLAY_NAME, fullName);
        }
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }
    
    /**
     * Always queues an update that writes DIRTY as 1 or 0.
     */
    public ContactOperations updateDirtyFlag(boolean dirty, Uri uri)
    {
    	int flagDirty = 0;
    	if (dirty)
    		flagDirty = 1;
    	
    	mValues.clear();
        mValues.put(RawContacts.DIRTY, flagDirty);
        addUpdateOp(uri);
    	
    	return this;
    }

    /**
     * A null new number queues nothing; otherwise an update is queued only when the number differs
     * from oldPhone.
     */
    public ContactOperations updatePhone(String oldPhone, String newPhone, Uri uri) {
        if (newPhone != null && !TextUtils.equals(newPhone, oldPhone)) {
            mValues.clear();
            mValues.put(Phone.NUMBER, newPhone);
            addUpdateOp(uri);
        }
        return this;
    }    

    /**
     * Always queues an update, even when the type is unchanged.
     */
    public ContactOperations updatePhoneType(int phoneType, Uri uri)
    {
        mValues.clear();
        mValues.put(Phone.TYPE, phoneType);
        addUpdateOp(uri);    	
        return this;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an update is queued whenever exactly one side
     * is null or both differ.
     */
    public ContactOperations updateWebsite(String newWebsite, String oldWebsite, Uri uri) {
        if (!TextUtils.equals(oldWebsite, newWebsite)) {
            mValues.clear();
            mValues.put(Website.URL, newWebsite);
            mValues.put(Website.TYPE, Website.TYPE_HOMEPAGE);
            addUpdateOp(uri);
        }
        return this;
    }     

    /**
     * Unlike addAvatar(String), a failed download here throws nothing and queues nothing.
     */
    public ContactOperations updateAvatar(String avatarUrl, Uri uri) {
        if (avatarUrl != null) {
        	byte[] avatarBuffer = NetworkUtilities.downloadAvatarBuffer(avatarUrl, true);
        	if (avatarBuffer != null)
        	{
	            mValues.clear();
	            mValues.put(Photo.PHOTO, avatarBuffer);
	           	mValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
	            addUpdateOp(uri);
        	}
        }
        return this;
    }    
    
    
    public ContactOperations updateAvatar(byte[] avatarBuffer, Uri uri) {
        if (avatarBuffer != null) {
            mValues.clear();
            mValues.put(Photo.PHOTO, avatarBuffer);
           	mValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            addUpdateOp(uri);
        }
        return this;
    }     

    
    
    public ContactOperations updateSyncState(int FSNet_LatestSyncVersion, Uri uri)
    {
    	// Clamps values below 1: for example, 0 or -3 is stored as "1".
    	if (FSNet_LatestSyncVersion < 1)
    	{
    		FSNet_LatestSyncVersion = 1;
    	}
        mValues.clear();
        mValues.put(RawContacts.SYNC2, String.valueOf(FSNet_LatestSyncVersion));    	
        addUpdateOp(uri);    	
        return this;
    }
    
    /**
     * Rewrites only SYNC3 with a fresh timestamp; the location status in SYNC4 is left as it is.
     */
    public ContactOperations updateLocation(double latitude, double longitude, Uri uri)
    {
    	
        mValues.clear();
        mValues.put(RawContacts.SYNC3, getLocationFormat(latitude, longitude));
        addUpdateOp(uri);    	
        
        return this;
    }
    
    public ContactOperations updateLocationStatus(String locationStatus, Uri uri)
    {
        // An empty or null status queues nothing, so the previous status stays.
        if (!TextUtils.isEmpty(locationStatus)) {
            mValues.clear();
            mValues.put(RawContacts.SYNC4, locationStatus);
            addUpdateOp(uri);
        }
        return this;        
    }
    
    
    //location value field used sync3 = <latitude><;><longitude><@><location time>
    private String getLocationFormat(double latitude, double longitude)
    {
        // Example: latitude 12.5 and longitude -3.25 give "12.5;-3.25@" followed by the current
        // epoch milliseconds. The doubles are appended in Java's default text form.
        StringBuilder locationValue = new StringBuilder(64);
        locationValue.append(latitude);
        locationValue.append(";");
        locationValue.append(longitude);
        locationValue.append("@");
        locationValue.append(new Date().getTime());
        
        return locationValue.toString();
    }

    
    
    
    
    
    /**
     * For existing contacts the raw contact id goes into the values. For new contacts the id is
     * supplied through the back reference when the batch is applied, so the buffer does not need
     * it.
     */
    private void addInsertOp() {
        if (!mIsNewContact) {
            mValues.put(Data.RAW_CONTACT_ID, mRawContactId);
        }
        Builder builder = newInsertCpo(Data.CONTENT_URI,
                mIsSyncOperation, mIsYieldAllowed);
        builder.withValues(mValues);
        if (mIsNewContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID,
                    mBackReference);
        }
        // Cleared after the first insert, so only one operation per instance yields.
        mIsYieldAllowed = false;
        mBatchOperation.add(builder.build());
    }

    /**
     * The URI selects the rows to change; every value currently in the buffer becomes a new column
     * value.
     */
    private void addUpdateOp(Uri uri) {
        Builder builder = newUpdateCpo(uri,
                mIsSyncOperation, mIsYieldAllowed).withValues(mValues);
        mIsYieldAllowed = false;
        mBatchOperation.add(builder.build());
    }


    /**
     * Static so callers can build single operations without an instance; the same yield and
     * sync-adapter rules apply.
     */
    public static Builder newInsertCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation
                .newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    public static Builder newUpdateCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    public static Builder newDeleteCpo(Uri uri,
            boolean isSyncOperation, boolean isYieldAllowed) {
        return ContentProviderOperation
                .newDelete(addCallerIsSyncAdapterParameter(uri, isSyncOperation))
                .withYieldAllowed(isYieldAllowed);
    }

    /**
     * When isSyncOperation is true, appends CALLER_IS_SYNCADAPTER=true so the provider treats the
     * write as coming from a sync adapter. Otherwise the URI is returned unchanged.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri,
            boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                            "true").build();
        }
        return uri;
    }

}
