/*
 * Queries the contacts provider and builds batch operations for copying raw contacts.
 * queryRawContactsToCopy uses raw contact versions to decide which CopyRecords need copying.
 * queryRawContactEntities returns their data rows in DATA_PROJECTION order. loadRawContactData
 * groups a target's rows by mime type, and isNewData checks a cursor row against that map. The
 * build methods create insert and aggregation operations that can point back to a raw contact
 * inserted earlier in the same batch by its index. Several readers use fixed column positions, so
 * they depend on DATA_PROJECTION's order.
 */
package contacts.copy;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helper.CopyRecord;

public class ContactDataQuery {

	/**
	 * Order matters. Index 1 is the mime type read by isNewData and buildDataInsert, and indices 5
	 * to 19 are DATA1 to DATA15, read by position in loadRawContactData.
	 */
	public static final String[] DATA_PROJECTION = new String[] { Data._ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
			Data.DATA_VERSION, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
			Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15 };

	private ContentResolver resolver;

	public ContactDataQuery(Context context) {
		super();
		this.resolver = context.getContentResolver();

	}

	/**
	 * The given id goes into RAW_CONTACT_ID2. RAW_CONTACT_ID1 is the id produced by the operation
	 * at backReferenceIndex in the same batch. KEEP_TOGETHER then joins both raw contacts into one
	 * aggregate contact.
	 */
	public static ContentProviderOperation buildAggregationException(long rawContactId1, int backReferenceIndex) {
		ContentValues values = new ContentValues();
		values.put(AggregationExceptions.RAW_CONTACT_ID2, rawContactId1);
		values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		return ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
										.withValues(values)
										.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, backReferenceIndex)
										.build();

	}

	public static ContentProviderOperation buildRawContactInsert(CopyRecord[] record) {
		// A null or empty array gives null. Otherwise only the first record's target account is
		// used.
		if (record == null || record.length < 1)
			return null;

		CopyRecord r = record[0];
		ContentValues values = new ContentValues(2);

		Account local = AccountLister.LOCAL_ACCOUNT;
		if (!TextUtils.equals(local.name, r.targetAccountName) || !TextUtils.equals(local.type, r.targetAccountType))
		{
			values.put(RawContacts.ACCOUNT_NAME, r.targetAccountName);
			values.put(RawContacts.ACCOUNT_TYPE, r.targetAccountType);
		}

		return ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValues(values).build();
	}

	// returns true if the cursor row is not yet contained in targetContactData
	public static boolean isNewData(Cursor tempTargetCursor, Map<String, List<ContentValues>> targetContactData) {
		String dataMimeType = tempTargetCursor.getString(1);

		// Group membership rows are never reported as new, so they are never copied.
		if (dataMimeType.equals("vnd.android.cursor.item/group_membership")) {
			return false;
		}

		// When the target has no row of this mime type at all, the row is new.
		if (!targetContactData.containsKey(dataMimeType)) {
			return true;
		}

		List<ContentValues> values = targetContactData.get(dataMimeType);
		boolean foundDuplicateEntry = false;
		// A target row is a duplicate when every compared column matches as text. TextUtils.equals
		// counts two nulls as equal. With DATA_PROJECTION, the compared columns are mimetype and
		// data1 to data15, and data15 is skipped for photos. For example, a phone row that matches
		// a target row on every compared column makes isNewData return false.
		for (ContentValues row : values) {
			String[] columnNames = tempTargetCursor.getColumnNames();
			boolean allDataColumnsMatch = true;
			for (String columnName : columnNames) {
				// ids, flags, versions and sync columns are not compared
				if (!columnName.equals(Data._ID) && !columnName.equals(Data.CONTACT_ID) && !columnName.equals(Data.AGGREGATION_MODE)
						&& !columnName.equals(Data.DELETED) && !columnName.equals(RawContactsEntity.DATA_ID)
						&& !columnName.equals(Data.IS_PRIMARY) && !columnName.equals(Data.IS_SUPER_PRIMARY) && !columnName.equals(Data.DATA_VERSION)
						&& !columnName.equals(Data.SYNC1) && !columnName.equals(Data.SYNC2) && !columnName.equals(Data.SYNC3) && !columnName.equals(Data.SYNC4)
						&& !(columnName.equals(Data.DATA15) && TextUtils.equals(dataMimeType, Photo.CONTENT_ITEM_TYPE))) {

					String targetValue = row.getAsString(columnName);
					String sourceValue = tempTargetCursor.getString(tempTargetCursor.getColumnIndex(columnName));

					// Once one column differs, the flag stays false for that target row.
					if (allDataColumnsMatch && TextUtils.equals(targetValue, sourceValue)) {
						allDataColumnsMatch = true;
					} else {
						allDataColumnsMatch = false;
					}
				}

				// Comparison of this target row stops at the first mismatch, and the next target
				// row is tried.
				if (!allDataColumnsMatch) {
					break;
				}

			}

			if (allDataColumnsMatch == true) {
				foundDuplicateEntry = true;
				break;
			}

		}
		return !foundDuplicateEntry;
	}

	public static ContentProviderOperation buildDataInsert(Cursor cur, Map<String, String> nonCopyableColumns, Long rawContactId, Integer rawRecordRefIndex) {
		String mimeType = cur.getString(1);
		boolean isNonCopyableMimeType = nonCopyableColumns.containsKey(mimeType);

		// nonCopyableColumns maps a mime type to one column to drop. A mime type mapped to null
		// makes this return null, so callers must allow a null operation.
		if (isNonCopyableMimeType && nonCopyableColumns.get(mimeType) == null) {

			// a null column means the whole mime-type is skipped
			return null;
		}

		ContentValues values = new ContentValues(21);
		Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);

		// the raw contact id is either given directly or taken from an
		// earlier operation of the batch via a back reference
		if (rawContactId != null) {
			values.put(Data.RAW_CONTACT_ID, rawContactId);
		} else {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, rawRecordRefIndex);
		}

		String[] columnNames = cur.getColumnNames();
		for (String columnName : columnNames) {
			// Only the single named column is dropped for that mime type. Every other cursor
			// column except _id is copied as a string, including mimetype and the primary flags.
			if (isNonCopyableMimeType && nonCopyableColumns.get(mimeType).equals(columnName))
				continue;

			if (!columnName.equals(Data._ID)) {
				int index = cur.getColumnIndex(columnName);
				String value = cur.getString(index);
				values.put(columnName, value);
			}
		}
		return builder.withValues(values).build();
	}

	/**
	 * The selection is built as "_id = ? OR ... OR ( _id = ? AND deleted = 0 )", with one argument
	 * per source record and the target id last. For example, two sources plus target 7 give
	 * arguments [s1, s2, "7"]. targetContactId is matched against raw contact _id, and source rows
	 * match whatever their deleted flag.
	 */
	public CopyRecord[] queryRawContactsToCopy(CopyRecord[] sourceRecords, Long targetContactId) {
		StringBuilder idSelectionClause = new StringBuilder();
		final String primaryIdCol = ContactsContract.RawContacts._ID;
		final String deletedCol = ContactsContract.RawContacts.DELETED;

		boolean containsTargetContact = false;
		int selArgsTargetContactIdx = -1;
		String[] selectionArgs = new String[targetContactId == null ? sourceRecords.length : sourceRecords.length + 1];
		for (int i = 0; i < sourceRecords.length; i++) {

			CopyRecord r = sourceRecords[i];

			idSelectionClause.append(primaryIdCol);
			idSelectionClause.append(" = ? ");
			if (i < sourceRecords.length - 1) {
				idSelectionClause.append(" OR ");

			}

			selectionArgs[i] = String.valueOf(r.rawContactId);
		}

		if (targetContactId != null) {
			idSelectionClause.append(" OR ( ");

			idSelectionClause.append(primaryIdCol);
			idSelectionClause.append(" = ? AND ");

			// is active is classified as a NOT deleted record type
			idSelectionClause.append(deletedCol);
			idSelectionClause.append(" = 0 )");

			selArgsTargetContactIdx = selectionArgs.length - 1;
			selectionArgs[selArgsTargetContactIdx] = String.valueOf(targetContactId);
		}

		Cursor c = resolver.query(	RawContacts.CONTENT_URI,
									new String[] { 	primaryIdCol,
													RawContacts.VERSION		},
									idSelectionClause.toString(),
									selectionArgs,
									null				);

		ArrayList<CopyRecord> recordsToCopy = new ArrayList<CopyRecord>(sourceRecords.length);

		// check whether the target raw contact exists and is not deleted
		while (c.moveToNext()) {

			long rawContactId = c.getLong(0);

			if (targetContactId != null && targetContactId.longValue() == rawContactId) {
				containsTargetContact = true;
			}
		}
		// Rewinding before the first row lets the second pass see every row again.
		c.moveToPosition(-1);

		while (c.moveToNext()) {

			long rawContactId = c.getLong(0);
			int v = c.getInt(1);

			for (int i = 0; i < sourceRecords.length; ++i) {
				CopyRecord r = sourceRecords[i];

				// keep all found records if there is no target contact,
				// else only those whose version is newer than the recorded one
				if (r.rawContactId == rawContactId && (!containsTargetContact || r.targetRawContactVersion < v)) {

					recordsToCopy.add(r);
				}
			}
		}
		c.close();

		CopyRecord[] results = new CopyRecord[recordsToCopy.size()];
		for (int i = 0; i < recordsToCopy.size(); ++i) {
			CopyRecord r = recordsToCopy.get(i);
			// The records are changed in place, so the caller's sourceRecords objects lose their
			// destination when no live target exists.
			if (!containsTargetContact) {// no target contact to map to
				r.destinationRawContactId = null;
			}
			results[i] = r;
		}

		return results;
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns one row per data item of the
	 * non-deleted raw contacts, ordered by data id. RawContactsEntity._ID is the raw contact id,
	 * and the caller must close the cursor.
	 */
	public Cursor queryRawContactEntities(CopyRecord[] copyRecords) {
		final String idCol = RawContactsEntity._ID;
		final String deletedCol = RawContactsEntity.DELETED;
		Cursor result = null;

		if (copyRecords != null && copyRecords.length > 0) {
			final int length = copyRecords.length;
			StringBuilder idSelectionClause = new StringBuilder();

			String[] selectionArgs = new String[length];
			idSelectionClause.append("( ");
			for (int i = 0; i < length; i++) {
				CopyRecord r = copyRecords[i];

				idSelectionClause.append(idCol);
				idSelectionClause.append(" = ? ");
				if (i != length - 1) {
					idSelectionClause.append(" OR ");
				}

				selectionArgs[i] = String.valueOf(r.rawContactId);
			}
			idSelectionClause.append(" )");

			// is active is classified as a NOT deleted record type
			idSelectionClause.append(" AND ").append(deletedCol).append(" = 0");

			Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, DATA_PROJECTION, idSelectionClause.toString(), selectionArgs, RawContactsEntity.DATA_ID);

			result = c;
		}

		return result;
	}

	/**
	 * Groups the raw contact's data rows by mime type, the form isNewData compares cursor
	 * rows against. The id is a long, so only digits go into the selection.
	 */
	public Map<String, List<ContentValues>> loadRawContactData(long sourceRawContactId) {
		Map<String, List<ContentValues>> results = new HashMap<String, List<ContentValues>>();

		Cursor tempSourceCursor = resolver.query(RawContactsEntity.CONTENT_URI,
												ContactDataQuery.DATA_PROJECTION,
												RawContactsEntity._ID + " = " + sourceRawContactId,
												null,
												null	);

		while (tempSourceCursor.moveToNext()) {
			ContentValues values = new ContentValues();

			String mimetype = tempSourceCursor.getString(1);

			// The keys are the provider's column names, so isNewData can look up each cursor
			// column by name in these values.
			values.put("mimetype", mimetype);

			// is_primary, is_super_primary and data_version are not used

			values.put("data1", tempSourceCursor.getString(5));
			values.put("data2", tempSourceCursor.getString(6));
			values.put("data3", tempSourceCursor.getString(7));
			values.put("data4", tempSourceCursor.getString(8));
			values.put("data5", tempSourceCursor.getString(9));
			values.put("data6", tempSourceCursor.getString(10));
			values.put("data7", tempSourceCursor.getString(11));
			values.put("data8", tempSourceCursor.getString(12));
			values.put("data9", tempSourceCursor.getString(13));
			values.put("data10", tempSourceCursor.getString(14));
			values.put("data11", tempSourceCursor.getString(15));
			values.put("data12", tempSourceCursor.getString(16));
			values.put("data13", tempSourceCursor.getString(17));
			values.put("data14", tempSourceCursor.getString(18));

			// photo data is not copied
			if (!TextUtils.equals(mimetype, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
				// isNewData also skips DATA15 for photos, so photo rows are compared on
				// data1 to data14.
				values.put("data15", tempSourceCursor.getString(19));
			}

			// Rows of the same mime type are added to one list in query order.
			if (results.containsKey(mimetype)) {

				results.get(mimetype).add(values);
			} else {
				List<ContentValues> list = new ArrayList<ContentValues>();
				list.add(values);
				results.put(mimetype, list);
			}

		}

		tempSourceCursor.close();
		return results;
	}

}
