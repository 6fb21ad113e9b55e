/*
 * Walks a cursor of copy rows and hands them out as BatchItem groups, one group per run of rows
 * sharing a recordId. The first hasNext starts a copy and queries the rows. Each hasNext then
 * advances the cursor and reads one group into records, which next returns, so hasNext must come
 * before every next. When the rows run out or a group reads as null, hasNext ends the copy, closes
 * the cursor and clears it, so a later call queries again.
 */
package app.records;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import helper.ContactsHelper;

import helper.CopyRecord;

import batch.BatchItem;
import batch.JobScheduler2;

import java.util.ArrayList;

/**
 * Iterates over a cursor that contains copy information.
 */
public class CopyRecordIterator implements JobScheduler2
{
	private Cursor cursor;
	private ContactsHelper helper;
	private CopyRecord[] records;


	public CopyRecordIterator(Context context)
	{
		helper = new ContactsHelper(context);
	}


	/**
	 * Stops at the first row with another recordId, or at an unreadable row, and steps back one
	 * row so the caller's next moveToNext lands on it. For example, ids 7,7,9 yield [7,7] and
	 * leave the cursor on the second 7.
	 */
	private CopyRecord[] readRecords(Cursor c) {
		CopyRecord[] result = null;
		try {
			ArrayList<CopyRecord> array = new ArrayList<CopyRecord>(5);
			boolean moreRecords = true;
			long rawId = -1;

			while (moreRecords) {
				// read records until the rawId changes
				CopyRecord record = ContactsHelper.readCopyRecord(c);
				if (record != null) {
					if (record.recordId == rawId || rawId == -1) {
						array.add(record);
						rawId = record.recordId;
						moreRecords = c.moveToNext();
					}
					else {
						c.moveToPrevious();
						moreRecords = false;
					}
				}
				else {
					c.moveToPrevious();
					moreRecords = false;
				}
			}

			if (array.size() > 0) {
				result = new CopyRecord[array.size()];
				for (int i = 0; i < array.size(); i++)
				{
					result[i] = array.get(i);
				}
			}
		}
		catch (IllegalStateException e)	{
			Log.e("CopyRecordIterator", "IllegalStateException: database was modified.");
			result = null;
		}
		return result;
	}


	@Override
	public boolean hasNext()
	{
		// check if we need to re-query the cursor
		if (cursor == null)
		{
			helper.beginCopy();
			cursor = helper.queryCopyRecords(null);
		}

		// check if we reached the last record of the current cursor
		if (!cursor.moveToNext() || (records = readRecords(cursor)) == null) {
			helper.endCopy();
			cursor.close();
			cursor = null;
			return false;
		}
		return true;
	}


	@Override
	public BatchItem[] next()
	{
		return records;
	}


	@Override
	public void remove()
	{
	}

}
