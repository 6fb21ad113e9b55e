package org.dmfs.android.contactutils.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import batch.BatchItem;
import batch.BatchJob;
import batch.JobScheduler2;
import contacts.copy.ContactCopier;
import contacts.copy.ContactDataQuery;
import contacts.copy.PhotoCopier;
import helper.ContactsHelper;
import helper.CopyRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Processes batches of CopyRecords from the scheduler and reports start, per-batch progress and
 * completion to the listener.
 */
public class ContactCopyExecutor extends BatchJob
{
	private ContactsHelper contactsHelper;
	private PhotoCopier photoWriter;
	private ContactDataQuery rawContactWriter;
	private CopyListener listener;
	private ContentResolver contentResolver;

	public interface CopyListener
	{
		public void onRecordsCopied(int count);

		public void onCopyStart();

		public void onCopyComplete();
	}

	public ContactCopyExecutor(Context context, JobScheduler2 scheduler, CopyListener listener)
	{
		super(scheduler);
		photoWriter = new PhotoCopier(context);
		rawContactWriter = new ContactDataQuery(context);
		contentResolver = context.getContentResolver();
		contactsHelper = new ContactsHelper(context);
		this.listener = listener;
	}

	/**
	 * Always returns false. An IllegalStateException or a failed applyBatch is logged and the batch
	 * is skipped without writing copy records.
	 */
	private boolean copyBatch(CopyRecord[] records)
	{
		Long sourceId = getFirstSourceId(records);
		// sourceId holds the first record's destinationRawContactId, and tempInsertDestId holds
		// its aggregationRawContactId.
		Long tempInsertDestId = getFirstTargetId(records);
		try
		{
			ArrayList<ContentProviderOperation> operations;
			Integer index = null;
			Map<String, String> dataColumnMap = new HashMap<String, String>(2);
			dataColumnMap.put(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO);
			dataColumnMap.put(GroupMembership.CONTENT_ITEM_TYPE, null);
			Map<String, List<ContentValues>> existingData = null;

			// create small array of attributes wanted to be copied
			CopyRecord[] insertCopyRecords = null;
			// falls back to the first destination id of the given records if nothing is written
			Long tempInsertDestId2 = sourceId;
			// create new operations array
			operations = new ArrayList<ContentProviderOperation>();
			// fill copy record with source and destination raw contact ids
			insertCopyRecords = rawContactWriter.queryRawContactsToCopy(records, sourceId);

			// run the code only if we have something to write.
			if ((insertCopyRecords != null) && (insertCopyRecords.length > 0))
			{
				// get first destination id from newly created copy records, it will be null or the destination rawcontact id
				tempInsertDestId2 = getFirstSourceId(insertCopyRecords);
				// if there are no destinationId, create a new raw contact.
				boolean shouldCreate = tempInsertDestId2 == null;

				// A new raw contact needs its insert placed before the data rows and the
				// aggregation exception, which refer back to it by index.
				if (shouldCreate)
				{
					ContentProviderOperation o = ContactDataQuery.buildRawContactInsert(insertCopyRecords);

					if (o != null)
					{
						operations.add(o);
						// This is the insert's position in operations. It is 0 here, since it is
						// the first operation.
						index = operations.size() - 1;

						o = ContactDataQuery.buildAggregationException(tempInsertDestId, index);
						if (o != null)
						{
							operations.add(o);
						}
					}
				}
				else
				{
					existingData = rawContactWriter.loadRawContactData(tempInsertDestId2);
				}

				Cursor contactEntityCursor = rawContactWriter.queryRawContactEntities(insertCopyRecords);

				if (contactEntityCursor != null)
				{
					try
					{
						while (contactEntityCursor.moveToNext())
						{
							// For a new raw contact every row is copied. Otherwise, only rows for
							// which isNewData returns true are copied.
							if ((shouldCreate) || (existingData != null && ContactDataQuery.isNewData(contactEntityCursor, existingData)))
							{
								// copy data with mimetype in array
								ContentProviderOperation o = ContactDataQuery.buildDataInsert(contactEntityCursor,
									dataColumnMap,
									tempInsertDestId2, index);
								if (o != null)
								{
									operations.add(o);
								}
							}
						}
					}
					finally
					{
						contactEntityCursor.close();
					}
				}

				// If applyBatch throws, the batch is skipped without copy records, so a later pass
				// tries it again.
				tempInsertDestId = null;
				try
				{
					ContentProviderResult[] resultArray = contentResolver.applyBatch(ContactsContract.AUTHORITY,
						operations);

					if (resultArray != null)
					{
						if (index != null)
						{
							// The result at index belongs to the raw contact insert, so its URI
							// carries the new id.
							tempInsertDestId = extractRawContactId(resultArray[index]);
						}
					}
					if (tempInsertDestId == null)
					{
						tempInsertDestId = tempInsertDestId2;
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
					return false;
				}
				catch (OperationApplicationException e)
				{
					e.printStackTrace();
					return false;
				}

				// Photo copying stops after the first record whose copy returns true.
				boolean hasChanged = false;
				contactsHelper.open();
				try
				{
					for (int i = 0; i < insertCopyRecords.length; i++)
					{
						CopyRecord record = insertCopyRecords[i];
						if (!hasChanged)
						{
							hasChanged = photoWriter.copyContactPhoto(record.sourceId, tempInsertDestId,
								record.photoOverride);
						}
					}
				}
				finally
				{
					contactsHelper.close();
				}
			}
			else
			{
				// nothing was written, so there is no new raw contact id
				tempInsertDestId = null;
			}
			// A copy record is written for every input record. contactGroup comes from the
			// matching inserted record, and the last match wins.
			contactsHelper.open();
			try
			{
				for (int i = 0; i < records.length; i++)
				{
					CopyRecord record = records[i];
					Integer contg = null;
					int l = insertCopyRecords != null ? insertCopyRecords.length : 0;
					for (int k = 0; k < l; k++)
					{
						CopyRecord ccr = insertCopyRecords[k];
						if ((record.rawContactId == ccr.rawContactId) && (TextUtils.equals(record.accountName, ccr.accountName)) && (TextUtils.equals(record.accountType, ccr.accountType)))
						{
							contg = ccr.contactGroup;
						}
					}

					// insert new copy record into the database so it wont be copied again.
					contactsHelper.insertCopyRecord(record.rawContactId, record.accountName, record.accountType, tempInsertDestId != null ? tempInsertDestId
						: tempInsertDestId2, true, contg);
				}
			}
			finally
			{
				contactsHelper.close();
			}
			if (listener != null)
			{
				// Reports the size of the whole batch, not only the rows written.
				listener.onRecordsCopied(records.length);
			}
			ContactCopier.log("ContactCopyExecutor", "copied batch");
		}
		catch (IllegalStateException ex)
		{
			ContactCopier.log("ContactCopyExecutor", "Database was modified. Contact copy failed. Move to next batch.");
		}
		return false;
	}

    private Long extractRawContactId(ContentProviderResult result)
    {
        if (result != null && result.uri != null )
        {
			// Accepts only raw_contacts URIs. For example, .../raw_contacts/42 gives 42.
			if (result.uri.getPathSegments().get(0).equals(ContactsContract.RawContacts.CONTENT_URI.getLastPathSegment()))
				{
            		return Long.valueOf(result.uri.getLastPathSegment());
			}
        }
        return null;
    }

	/**
	 * Returns destinationRawContactId of the first record, or null for a null or empty array or a
	 * null first element.
	 */
	private Long getFirstSourceId(CopyRecord[] copyRecords)
	{
		if ((copyRecords != null) && (copyRecords.length > 0))
		{
			CopyRecord cr = copyRecords[0];
			if (cr != null)
			{
				return cr.destinationRawContactId;
			}
		}
		return null;
	}

	private Long getFirstTargetId(CopyRecord[] copyRecords)
	{
		// Requires a non-null, non-empty array.
		CopyRecord cr = copyRecords[0];
		if (cr != null)
		{
			return cr.aggregationRawContactId;
		}
		return null;
	}

	@Override
	protected boolean process(BatchItem[] copyRecords)
	{
		ContactCopier.log("ContactCopyExecutor", "copy job started");
		CopyRecord[] cr = new CopyRecord[copyRecords.length];
		for (int i = 0; i < copyRecords.length; i++)
		{
			// Every item must be a CopyRecord, or the cast throws.
			cr[i] = (CopyRecord) copyRecords[i];
		}
		return copyBatch(cr);
	}

	@Override
	protected void finish()
	{
		// The listener runs before super.finish, and below before super.start, so the service
		// updates its state around the whole run.
		if (listener != null)
		{
			listener.onCopyComplete();
		}
		super.finish();
	}

	@Override
	public void start()
	{
		if (listener != null)
		{
			listener.onCopyStart();
		}
		super.start();
	}

}
