package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Queues ContentProviderOperations for the contacts provider and applies them as one batch.
 * Back references are indexes into the batch being queued, so every execute starts a fresh list.
 */
public class BatchOperation {
    private static final String TAG = "BatchOperation";

    private final ContentResolver mResolver;
    private ArrayList<ContentProviderOperation> mOperations;

    public BatchOperation(ContentResolver resolver) {
        mResolver = resolver;
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    /**
     * The number of operations queued since the last execute, e.g. the index the next added
     * operation will have in its batch.
     */
    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the queued operations to ContactsContract.AUTHORITY and starts a new, empty queue,
     * whether the batch succeeded or not. An empty queue does nothing. A failure is only logged.
     */
    public void execute() {
        if (mOperations.size() == 0) {
            return;
        }
        // The applied list is handed over as it is; later adds go to a new list.
        final ArrayList<ContentProviderOperation> operations = mOperations;
        mOperations = new ArrayList<ContentProviderOperation>();
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (final OperationApplicationException e) {
            Log.e(TAG, "storing contact data failed", e);
        } catch (final RemoteException e) {
            Log.e(TAG, "storing contact data failed", e);
        }
    }
}
