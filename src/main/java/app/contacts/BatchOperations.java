/*
 * Queues ContentProviderOperations and applies them in one applyBatch call to the given authority,
 * keeping the results so inserted row ids can be read by operation index. The queue is emptied
 * after every apply that reaches the resolver, whether it succeeds or fails.
 */
package app.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class BatchOperations
{
    private static final String TAG = "org.dmfs.draterix.syncadapter.BatchOperations";

    private final ContentResolver resolver;
    ArrayList<ContentProviderOperation> operations;
    private final String authority;

    private ContentProviderResult[] results;


    public BatchOperations(ContentResolver contentResolver, String authority)
    {
        this.resolver = contentResolver;
        this.operations = new ArrayList<ContentProviderOperation>();
        this.authority = authority;
    }


    public void add(ContentProviderOperation operation)
    {
        this.operations.add(operation);
    }


    /**
     * Returns false both for an empty queue and for a failed batch, so false does not tell the two
     * apart; a failed call leaves results from the previous successful batch.
     */
    public boolean apply()
    {
        if (this.operations.size() == 0)
        {
            return false;
        }

        Logger.info(TAG, "executing " + this.operations.size() + " database operations");

        try
        {
            this.results = this.resolver.applyBatch(this.authority, this.operations);
        }
        catch (OperationApplicationException e)
        {
            Logger.e(TAG, "storing contact data failed", e);

            // Failed operations are dropped, not kept for a retry.
            this.operations.clear();

            return false;
        }
        catch (RemoteException e)
        {
            Logger.e(TAG, "storing contact data failed", e);

            this.operations.clear();

            return false;
        }

        Logger.debug(TAG, "execution finished");

        this.operations.clear();

        return true;
    }


    /**
     * Returns -1 before any successful apply, for a result without a uri, or when the uri's last
     * segment is not a number; for ".../raw_contacts/42" it returns 42. i must be below the size
     * of the last applied batch.
     */
    public long getInsertedId(int i)
    {
        if (this.results == null)
        {
            return -1;
        }

        Uri uri = this.results[i].uri;

        if (uri == null)
        {
            return -1;
        }

        try
        {
            return ContentUris.parseId(uri);
        }
        catch (Exception e)
        {
            return -1;
        }
    }


    /**
     * match must be an existing queue index, below size().
     */
    public void set(int match, ContentProviderOperation operation)
    {
        this.operations.set(match, operation);
    }


    /**
     * Copies the list, so later changes to the caller's list do not reach this queue.
     */
    public void setOperations(List<ContentProviderOperation> operations)
    {
        this.operations = new ArrayList<ContentProviderOperation>(operations);
    }


    public int size()
    {
        return this.operations.size();
    }
}
