/*
 * Wraps one account's contacts and the separate address-book source table for sync code. It builds
 * account-scoped, sync-adapter URIs for raw contacts, data rows and sources, and hands out
 * RawContactEditor instances that queue ContentProviderOperations into shared BatchOperations.
 * Once a batch holds more than 80 operations it is parked and a new one started; flushBatches must
 * then be called to apply the parked batches in order, followed by the current one. Other methods
 * work on the provider directly: assigning missing UIDs to dirty contacts and their group
 * memberships, resetting aggregation mode in split batches, visiting synced contacts or the data
 * rows of one raw contact, and editing source rows.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.ids.main.ResourceIdGroupK;
import logging.Logger;
import org.dmfs.android.provider.addressbooks.AddressBookUris;

public class ContactsManager implements GroupQuery
{
	/**
	 * Data projection without PHOTO_FILE_ID, used when the API level is below 14.
	 */
	private final static String[] legacyDataColumns = new String[] {

	Data._ID,

	Data.DATA1,

	Data.DATA2,

	Data.DATA3,

	Data.DATA4,

	Data.DATA5,

	Data.DATA6,

	Data.DATA7,

	Data.DATA8,

	Data.DATA9,

	Data.DATA10,

	Data.DATA11,

	Data.DATA12,

	Data.DATA13,

	Data.DATA14,

	Data.DATA15,

	Data.DATA_VERSION,

	Data.SYNC1,

	Data.SYNC2,

	Data.SYNC3,

	Data.SYNC4,

	Data.PHOTO_ID,

	Data.DISPLAY_NAME,

	Data.IS_PRIMARY,

	Data.IS_SUPER_PRIMARY,

	Data.MIMETYPE };

	// Android 14 and up also provide photo_file_id
	private final static String[] dataColumns = new String[] {

	Data._ID,

	Data.DATA1,

	Data.DATA2,

	Data.DATA3,

	Data.DATA4,

	Data.DATA5,

	Data.DATA6,

	Data.DATA7,

	Data.DATA8,

	Data.DATA9,

	Data.DATA10,

	Data.DATA11,

	Data.DATA12,

	Data.DATA13,

	Data.DATA14,

	Data.DATA15,

	Data.DATA_VERSION,

	Data.SYNC1,

	Data.SYNC2,

	Data.SYNC3,

	Data.SYNC4,

	Data.PHOTO_ID,

	Data.PHOTO_FILE_ID,

	Data.DISPLAY_NAME,

	Data.IS_PRIMARY,

	Data.IS_SUPER_PRIMARY,

	Data.MIMETYPE };

	/**
	 * Chosen once when the class loads: API level 14 or higher gets dataColumns, anything lower
	 * gets legacyDataColumns.
	 */
	private final static String[] dataProjection = android.os.Build.VERSION.SDK_INT >= 14 ? dataColumns : legacyDataColumns;

	/**
	 * Each URI carries the account name and type plus CALLER_IS_SYNCADAPTER=true, so provider
	 * calls through them run as sync adapter calls scoped to this account.
	 */
	private final Uri dataUri, rawContactsUri, sourcesUri;
	/**
	 * Batch that new editors are bound to; nextBatch replaces it and parks the old one in batches.
	 */
	private BatchOperations currentBatch;
	private List<BatchOperations> batches = new ArrayList<BatchOperations>();
	private final Account account;
	private final ContentResolver resolver;
	private final Context context;
	/**
	 * Static, so every ContactsManager construction overwrites it for the whole process with the
	 * value stored in the app's "<package>_preferences" file, or the resource default when none is
	 * stored.
	 */
	public static String dateFormat;


	public ContactsManager(Context context, Account account)
	{
		this.account = account;
		this.context = context;
		this.resolver = context.getContentResolver();
		this.rawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.sourcesUri = AddressBookUris.AddressBooksUri.addressbooksUri(context.getString(ResourceIdGroupK.addressbooks_authority)).buildUpon()
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter("account_name", this.account.name)
			.appendQueryParameter("account_type", this.account.type).build();
		this.currentBatch = new BatchOperations(this.resolver, ContactsContract.AUTHORITY);

		// get date/time format
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		dateFormat = prefs.getString("date_format", context.getString(ResourceIdGroupK.default_date_format));
	}


	/**
	 * Applies the operations and, if the provider throws SQLiteException, recursively retries two
	 * smaller lists on the same batch. Four or more operations are split at size/4*2: for 7 that
	 * gives 7/4*2 = 2, so the lists hold 2 and 5, and for 4 they hold 2 and 2. A failing list of
	 * three or fewer operations is not retried, and the exception is swallowed. An empty list
	 * returns at once.
	 */
	private void applyBatchSplitting(BatchOperations currentBatch, List<ContentProviderOperation> o)
	{
		if (o.size() == 0)
			return;
		try
		{
			currentBatch.setOperations(o);
			currentBatch.apply();
		}
		catch (SQLiteException e)
		{
			if (o.size() > 3)
			{
				// retry the first half and the rest separately on the same batch
				Logger.v("org.dmfs.contacts.ContactsManager", "aggregation failed, trying smaller set of " + o.size() / 4 * 2 + " operations");
				applyBatchSplitting(currentBatch, o.subList(0, o.size() / 4 * 2));
				applyBatchSplitting(currentBatch, o.subList(o.size() / 4 * 2, o.size()));
			}
		}
	}


	/**
	 * Parks the current batch once it holds more than 80 operations. An editor keeps the batch it
	 * was given, so its back references stay indexes into that one batch even after a newer batch
	 * has taken over.
	 */
	private BatchOperations nextBatch()
	{
		if (currentBatch.size() > 80)
		{
			this.batches.add(this.currentBatch);
			this.currentBatch = new BatchOperations(this.resolver, ContactsContract.AUTHORITY);
		}
		return this.currentBatch;
	}


	/**
	 * Passes each data row of raw contact id to the visitor in cursor order. Returns true only if
	 * at least one row was visited; a null cursor or no rows gives false.
	 */
	@Override
	public boolean visitMemberships(long id, CursorVisitor visitor)
	{
		Cursor c = this.resolver.query(dataUri, dataProjection, Data.RAW_CONTACT_ID + "=?", new String[] { Long.toString(id) }, null);
		if (c == null)
		{
			return false;
		}

		try
		{
			if (c.moveToFirst())
			{
				do
				{
					visitor.onDataRow(c);
				}
				while (c.moveToNext());
				return true;
			}
			else
			{
				c.close();
			}
		}
		finally
		{
			c.close();
		}
		return false;
	}


	/**
	 * The editor identifies its row only by source id (dir), so it can update that row but not
	 * insert data for it.
	 */
	@Override
	public RawContactEditor getGroupByTitle(String dir)
	{
		return new RawContactEditor(this.account, dir, nextBatch());
	}


	@Override
	public RawContactEditor getAllGroups()
	{
		return new RawContactEditor(this.account, nextBatch());
	}


	@Override
	public RawContactEditor getGroupById(long id)
	{
		return new RawContactEditor(this.account, id, nextBatch());
	}


	/**
	 * Assigns a new random UID to all dirty contacts that lack a valid source id or a UID and updates their group memberships. Then copies the existing UIDs
	 * to the group memberships that don't have one.
	 */

	public void updateUids()
	{
		long mills = System.currentTimeMillis();

		// collect the dirty contacts
		Cursor c = this.resolver.query(this.rawContactsUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY,
			RawContacts.DELETED }, RawContacts.DELETED + "=0 and " + RawContacts.DIRTY + "=1", null, null);

		if (c != null)
		{
			Map<Long, String> uids = new HashMap<Long, String>();

			try
			{
				ContentValues v = new ContentValues();
				ContentValues c2 = new ContentValues();
				// The ContentValues objects are reused across rows; each row puts the same single
				// key, which replaces the previous value.
				while (c.moveToNext())
				{
					Long id = c.getLong(0);
					// check if there's a source id
					String sourceId = c.getString(1);
					if (!TextUtils.isEmpty(sourceId))
					{
						try
						{
							// A source id counts as valid only if it decodes as URL-safe Base64
							// without line wrapping and the decoded text starts with "http"; a
							// decode failure leaves it null as well.
							sourceId = new String(Base64.decode(sourceId, Base64.NO_WRAP | Base64.URL_SAFE));
							// only accept URLs
							if (!sourceId.startsWith("http"))
							{
								sourceId = null;
							}
						}
						catch (Exception e)
						{
							sourceId = null;
						}
					}
					else
					{
						sourceId = null;
					}

					// check if there's a uid
					String uid = c.getString(3);

					// A contact with an empty UID, or with no valid source id, gets a fresh random
					// UUID written to SYNC2, and the same UUID is written to SYNC4 of all its
					// group membership rows.
					if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(uid))
					{
						// create a new uid
						uid = UUID.randomUUID().toString();
						v.put(RawContacts.SYNC2, uid);
						Logger.v("org.dmfs.contacts.ContactsManager", "setting uid " + uid + " for " + this.resolver.update(ContentUris.withAppendedId(rawContactsUri, id), v, null, null)
							+ "contacts");

						c2.put(Data.SYNC4, uid);
						Logger.v("org.dmfs.contacts.ContactsManager", "updated memberships: " + this.resolver.update(this.dataUri, c2, Data.RAW_CONTACT_ID + "=" + id + " and " + Data.MIMETYPE + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE }));
					}
					else
					{
						// Contacts that already have both a valid source id and a UID are
						// remembered here so the second pass can copy the UID to their
						// memberships.
						uids.put(id, uid);
					}

				}
			}
			finally
			{
				c.close();
			}

			// Second pass: group membership rows whose SYNC4 is null or empty, across the whole
			// account-scoped data URI.
			c = this.resolver.query(this.dataUri, new String[] { Data._ID, Data.RAW_CONTACT_ID, Data.SYNC4 }, Data.MIMETYPE + "=? and (" + Data.SYNC4 + " is null or "
				+ Data.SYNC4 + "=?)", new String[] { GroupMembership.CONTENT_ITEM_TYPE, "" }, null);

			if (c == null)
			{
				Logger.v("org.dmfs.contacts.ContactsManager", "c2 = null; time to update uids: " + (System.currentTimeMillis() - mills) + " ms");
				return;
			}

			try
			{
				ContentValues v = new ContentValues();
				while (c.moveToNext())
				{
					Long id = c.getLong(0);
					Long rawid = c.getLong(1);
					// Only memberships whose raw contact was collected in uids are touched.
					if (uids.containsKey(rawid))
					{
						v.put(Data.SYNC4, uids.get(rawid));
						Logger.v("org.dmfs.contacts.ContactsManager", "updated memberships: " + resolver.update(this.dataUri, v, Data._ID + "=" + id + " and " + Data.MIMETYPE + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE }));
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		Logger.v("org.dmfs.contacts.ContactsManager", "time to update uids: " + (System.currentTimeMillis() - mills) + " ms");
	}


	/**
	 * Applies each parked batch, oldest first, then the current batch. The current batch is not
	 * replaced afterwards, so later editors keep adding to it.
	 */
	public void flushBatches()
	{
		for (BatchOperations b : this.batches)
		{
			b.apply();
		}
		this.batches.clear();
		this.currentBatch.apply();
	}


	public void deleteSource(int id)
	{
		this.resolver.delete(ContentUris.withAppendedId(this.sourcesUri, id), null, null);
	}


	/**
	 * Returns every row of the account's address-book sources, with all columns, wrapped in
	 * ContactCursor.
	 */
	public ContactCursor queryAllSources()
	{
		return new ContactCursor(this.resolver.query(this.sourcesUri, null, null, null, null));
	}


	/**
	 * Never marks a source as primary. The third argument is passed as isVisible, which sets both
	 * "synced" and "visible".
	 */
	public void addSource(String source, String name, boolean remove)
	{
		insertSource(source, name, false, remove);
	}


	/**
	 * Both "synced" and "visible" take their value from isVisible, and is_primary is stored as 1
	 * or 0.
	 */
	@Deprecated
	public void insertSource(String source, String name, boolean isPrimary, boolean isVisible)
	{
		ContentValues values = new ContentValues(5);
		values.put("source", source);
		values.put("name", name);
		values.put("synced", isVisible ? 1 : 0);
		values.put("visible", isVisible ? 1 : 0);
		values.put("is_primary", isPrimary ? 1 : 0);

		this.resolver.insert(this.sourcesUri, values);
	}


	/**
	 * Visits all raw contacts with a non-empty sync2.
	 */
	public void forEachSyncedContact(CursorVisitor visitor)
	{

		Cursor contactsCursor = this.resolver.query(this.rawContactsUri, new String[] { RawContacts._ID, // 0
			RawContacts.SOURCE_ID, // 1
			RawContacts.SYNC1, // 2
			RawContacts.SYNC2, // 3
			RawContacts.DIRTY, // 4
			RawContacts.STARRED, // 5
			RawContacts.DELETED // 6
		}, RawContacts.SYNC2 + " not null AND " + RawContacts.SYNC2 + " != ''", null, null);

		if (contactsCursor == null)
		{
			return;
		}

		try
		{
			while (contactsCursor.moveToNext())
			{
				visitor.onContactRow(contactsCursor);
			}
		}
		finally
		{
			contactsCursor.close();
		}
	}


	/**
	 * Enable aggregation for all raw contacts of the account that don't use the default aggregation mode.
	 */
	public void enableAggregation()
	{
		long mills = System.currentTimeMillis();

		final int MAX_PLAYING_FIELD_SIZE = 1000;
		Cursor c = this.resolver.query(rawContactsUri, new String[] { RawContacts._ID }, RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=? " + " and "
			+ RawContacts.AGGREGATION_MODE + "!=" + RawContacts.AGGREGATION_MODE_DEFAULT, new String[] { account.name, account.type }, null);
		if (c == null)
			return;

		int count = 0;
		try
		{
			BatchOperations batch = new BatchOperations(resolver, ContactsContract.AUTHORITY);

			ContentValues values = new ContentValues(1);
			values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);

			// mark the name rows by setting data_sync4 to 1 (the name itself is not changed)
			ContentValues values2 = new ContentValues(1);
			values2.put(Data.SYNC4, 1);

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(MAX_PLAYING_FIELD_SIZE);
			while (c.moveToNext())
			{
				long id = c.getLong(0);
				// reset the aggregation mode and touch the structured name row
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(rawContactsUri, id)).withValues(values).withYieldAllowed(count % 20 == 0).build());
				operations.add(ContentProviderOperation.newUpdate(dataUri).withValues(values2)
					.withSelection(Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?", new String[] { Long.toString(id), StructuredName.CONTENT_ITEM_TYPE }).build());
				count++;
				if (operations.size() > MAX_PLAYING_FIELD_SIZE)
				{
					applyBatchSplitting(batch, operations);
					operations.clear();
				}
			}
			applyBatchSplitting(batch, operations);
		}
		finally
		{
			c.close();
		}

		Logger.v("org.dmfs.contacts.ContactsManager", "enabled aggregation for " + count + " contacts in " + (System.currentTimeMillis() - mills) + " ms");
	}


	/**
	 * Updates only the sync_version column of source row id.
	 */
	public void setSyncVersion(int id, String version)
	{
		ContentValues values = new ContentValues(1);
		values.put("sync_version", version);
		this.resolver.update(ContentUris.withAppendedId(this.sourcesUri, id), values, null, null);
	}


	public void setSource(int id, String source)
	{
		ContentValues values = new ContentValues(1);
		values.put("source", source);
		this.resolver.update(ContentUris.withAppendedId(this.sourcesUri, id), values, null, null);
	}

}
