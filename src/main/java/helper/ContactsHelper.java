/*
 * Keeps copy records in a local SQLite table, one row per source raw contact and target account,
 * with a copied flag of 0 for pending and 1 for done. open() (or beginCopy()) must come before any
 * other instance method, because they all use the database handle it sets. sync() adds pending
 * rows from the contacts provider, refresh() and insertCopyRecord() fill in where each copy goes,
 * and queryCopyRecords() with readCopyRecord() hands the pending rows to the copy run. Raw
 * contacts without an account are stored with null account name and type.
 */
package helper;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import contacts.copy.AccountLister;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of copy records: the raw contacts that are to be copied, or were copied, into a target account.
 */
public class ContactsHelper
{
	private final static String TABLE = "copy_records";
	/**
	 * The selection for pending records; most queries put it in front of their own conditions.
	 */
	private final static String PENDING = "copied = 0";
	/**
	 * Sorts by target, then by source contact, so the rows of one contact and target, which share
	 * a recordId, come one after another.
	 */
	private final static String ORDER = "target_account_type, target_account_name, source_contact_id, raw_contact_id";

	private final Context context;
	private final SQLiteOpenHelper openHelper;
	/**
	 * Null until open() and again after close().
	 */
	private SQLiteDatabase db;


	public ContactsHelper(Context context)
	{
		this.context = context;
		// Version 1 with an empty onUpgrade, so the table is only created once, when the file is
		// first made.
		openHelper = new SQLiteOpenHelper(context, "copy_records.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// the service, its tasks and the screens each open the store, possibly at the same time
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_contact_id INTEGER, raw_contact_id INTEGER, "
					+ "account_name TEXT, account_type TEXT, target_account_name TEXT, target_account_type TEXT, destination_raw_contact_id INTEGER, "
					+ "destination_version INTEGER NOT NULL DEFAULT 0, aggregation_raw_contact_id INTEGER, merge_destination INTEGER NOT NULL DEFAULT 0, "
					+ "photo_override INTEGER NOT NULL DEFAULT 0, contact_group INTEGER, copied INTEGER NOT NULL DEFAULT 0)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}


	public void open()
	{
		// The first call creates the file and runs onCreate.
		db = openHelper.getWritableDatabase();
	}


	public void close()
	{
		// Clears the handle as well, so a later call needs open() again.
		openHelper.close();
		db = null;
	}


	/**
	 * beginCopy() and endCopy() only open and close the store and are to be called as a pair
	 * around a copy run.
	 */
	public void beginCopy()
	{
		open();
	}


	public void endCopy()
	{
		close();
	}


	/**
	 * Adds name then type to args, in the order of the placeholders. The local account adds no
	 * arguments and matches null columns. The column names are the same as RawContacts' account
	 * columns, so the selection works on both the provider and this table.
	 */
	private static String accountSelection(Account account, List<String> args)
	{
		if (AccountLister.LOCAL_ACCOUNT.equals(account))
		{
			return "account_name IS NULL AND account_type IS NULL";
		}
		args.add(account.name);
		args.add(account.type);
		return "account_name = ? AND account_type = ?";
	}


	/**
	 * Records every raw contact of the source accounts that isn't recorded for the target yet.
	 */
	public void sync(Account[] sources, Account target, boolean tagRawContacts, boolean waitForSync, boolean mergeDestination, boolean overridePhotos)
	{
		ContentResolver resolver = context.getContentResolver();
		for (Account source : sources)
		{
			List<String> args = new ArrayList<>();
			// Deleted raw contacts aren't recorded.
			String selection = accountSelection(source, args) + " AND " + RawContacts.DELETED + " = 0";
			Cursor rawContacts = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.CONTACT_ID }, selection,
				args.toArray(new String[0]), null);
			while (rawContacts.moveToNext())
			{
				long rawContactId = rawContacts.getLong(0);
				// Checks per raw contact and target, so calling sync again adds only raw contacts
				// that are new since.
				Cursor existing = db.query(TABLE, new String[] { "_id" }, "raw_contact_id = ? AND target_account_name = ? AND target_account_type = ?",
					new String[] { String.valueOf(rawContactId), target.name, target.type }, null, null, null);
				boolean recorded = existing.moveToFirst();
				existing.close();
				if (recorded)
				{
					continue;
				}
				ContentValues values = new ContentValues();
				// Column 1 is the raw contact's CONTACT_ID; it groups the raw contacts of one
				// contact into one copy.
				values.put("source_contact_id", rawContacts.getLong(1));
				values.put("raw_contact_id", rawContactId);
				// Local raw contacts keep null account columns so that accountSelection finds
				// them.
				if (!AccountLister.LOCAL_ACCOUNT.equals(source))
				{
					values.put("account_name", source.name);
					values.put("account_type", source.type);
				}
				values.put("target_account_name", target.name);
				values.put("target_account_type", target.type);
				if (tagRawContacts)
				{
					// With tagging, the record points at its own source raw contact as the one to
					// join the copy with.
					values.put("aggregation_raw_contact_id", rawContactId);
				}
				// The flags are stored as 0 or 1 in NOT NULL columns.
				values.put("merge_destination", mergeDestination ? 1 : 0);
				values.put("photo_override", overridePhotos ? 1 : 0);
				db.insert(TABLE, null, values);
			}
			rawContacts.close();
		}
	}


	/**
	 * Finds the raw contacts of the target account that pending records are to be merged into: those that belong to
	 * the same contact as the source raw contact.
	 */
	public void refresh(Account target)
	{
		if (target == null)
		{
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		// Only pending records that are to be merged and have no destination yet.
		Cursor records = db.query(TABLE, new String[] { "_id", "source_contact_id" }, PENDING
				+ " AND merge_destination = 1 AND destination_raw_contact_id IS NULL AND target_account_name = ? AND target_account_type = ?",
			new String[] { target.name, target.type }, null, null, null);
		while (records.moveToNext())
		{
			// A non-deleted raw contact of the target account that belongs to the same contact as
			// the source.
			Cursor destination = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.VERSION },
				RawContacts.CONTACT_ID + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND "
					+ RawContacts.DELETED + " = 0", new String[] { records.getString(1), target.name, target.type }, null);
			// Takes the first match and stores its version with it; records with no match stay
			// unchanged and are looked at again on the next call.
			if (destination.moveToFirst())
			{
				ContentValues values = new ContentValues();
				values.put("destination_raw_contact_id", destination.getLong(0));
				values.put("destination_version", destination.getInt(1));
				db.update(TABLE, values, "_id = ?", new String[] { records.getString(0) });
			}
			destination.close();
		}
		records.close();
	}


	/**
	 * Removes the target's pending records whose source raw contact is gone, or all of the target's records.
	 */
	public void remove(Account target, boolean all)
	{
		String selection = "target_account_name = ? AND target_account_type = ?";
		String[] args = { target.name, target.type };
		if (all)
		{
			// Copied and pending records of the target alike.
			db.delete(TABLE, selection, args);
			return;
		}
		// Otherwise only pending records are checked, each against the provider; a missing or
		// deleted source raw contact drops the record.
		Cursor records = db.query(TABLE, new String[] { "_id", "raw_contact_id" }, PENDING + " AND " + selection, args, null, null, null);
		while (records.moveToNext())
		{
			Cursor source = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts._ID + " = ? AND " + RawContacts.DELETED + " = 0", new String[] { records.getString(1) }, null);
			if (!source.moveToFirst())
			{
				db.delete(TABLE, "_id = ?", new String[] { records.getString(0) });
			}
			source.close();
		}
		records.close();
	}


	/**
	 * Drops the records that are still pending.
	 */
	public void syncCalendars()
	{
		db.delete(TABLE, PENDING, null);
	}


	/**
	 * Drops the records of the contacts that were copied.
	 */
	public void syncContacts()
	{
		db.delete(TABLE, "copied = 1", null);
	}


	/**
	 * Returns the target accounts that records are pending for and that sync contacts.
	 */
	public Account[] getSyncableAccounts(boolean pendingOnly)
	{
		List<Account> result = new ArrayList<>();
		// Distinct target name and type pairs; with pendingOnly false, those of all records.
		Cursor c = db.query(true, TABLE, new String[] { "target_account_name", "target_account_type" }, pendingOnly ? PENDING : null, null, null, null,
			null, null);
		while (c.moveToNext())
		{
			// Skips rows that have no target name.
			if (c.getString(0) == null)
			{
				continue;
			}
			Account account = new Account(c.getString(0), c.getString(1));
			// getIsSyncable gives a positive value for syncable, 0 for not and a negative value if
			// unknown; only positive ones are kept.
			if (ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0)
			{
				result.add(account);
			}
		}
		c.close();
		return result.toArray(new Account[0]);
	}


	/**
	 * Counts the records that were copied or are pending, or the contacts they belong to.
	 */
	public int getCopyRecordCount(boolean copied, boolean contacts)
	{
		// With contacts, counts distinct target type, name and source contact id strung together,
		// the same values recordId is made from. Example: two raw contacts of contact 7 recorded
		// for one target count 2 as records and 1 as contacts.
		Cursor c = db.rawQuery("SELECT COUNT(" + (contacts ? "DISTINCT target_account_type || target_account_name || source_contact_id" : "*")
			+ ") FROM " + TABLE + " WHERE copied = ?", new String[] { copied ? "1" : "0" });
		// No row gives 0.
		int result = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return result;
	}


	/**
	 * Records where a source raw contact was copied to.
	 */
	public void insertCopyRecord(long rawContactId, String accountName, String accountType, Long destinationRawContactId, boolean copied,
		Integer contactGroup)
	{
		ContentValues values = new ContentValues();
		// A null destination is stored as NULL.
		values.put("destination_raw_contact_id", destinationRawContactId);
		values.put("copied", copied ? 1 : 0);
		values.put("contact_group", contactGroup);
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(rawContactId));
		// With a null account type the record is matched by raw contact and a null account type
		// alone; the account name isn't compared.
		String selection = "raw_contact_id = ? AND " + (accountType == null ? "account_type IS NULL" : "account_name = ? AND account_type = ?");
		if (accountType != null)
		{
			args.add(accountName);
			args.add(accountType);
		}
		// Updates the matching pending records; if none match, a new row is inserted with the raw
		// contact and account.
		if (db.update(TABLE, values, PENDING + " AND " + selection, args.toArray(new String[0])) == 0)
		{
			values.put("raw_contact_id", rawContactId);
			values.put("account_name", accountName);
			values.put("account_type", accountType);
			db.insert(TABLE, null, values);
		}
	}


	/**
	 * Returns the pending records, those of one contact and target one after the other.
	 */
	public Cursor queryCopyRecords(String selection)
	{
		// The caller's selection is put in parentheses so an OR in it can't get round the pending
		// condition: "a OR b" becomes "copied = 0 AND (a OR b)".
		return db.query(TABLE, null, selection == null ? PENDING : PENDING + " AND (" + selection + ")", null, null, null, ORDER);
	}


	/**
	 * Reads the record at the cursor's position, or returns null if the cursor is past its rows.
	 */
	public static CopyRecord readCopyRecord(Cursor c)
	{
		// Covers an empty cursor and one not yet moved, as well as one past its rows.
		if (c.isAfterLast() || c.isBeforeFirst())
		{
			return null;
		}
		CopyRecord record = new CopyRecord();
		record.sourceId = c.getLong(c.getColumnIndexOrThrow("source_contact_id"));
		// Records of one target and source contact get the same id. Example: type "t", name "n"
		// and contact 42 give the hash of "tn42".
		record.recordId = (c.getString(c.getColumnIndexOrThrow("target_account_type")) + c.getString(c.getColumnIndexOrThrow("target_account_name"))
			+ record.sourceId).hashCode();
		record.rawContactId = c.getLong(c.getColumnIndexOrThrow("raw_contact_id"));
		record.accountName = c.getString(c.getColumnIndexOrThrow("account_name"));
		record.accountType = c.getString(c.getColumnIndexOrThrow("account_type"));
		record.targetAccountName = c.getString(c.getColumnIndexOrThrow("target_account_name"));
		record.targetAccountType = c.getString(c.getColumnIndexOrThrow("target_account_type"));
		int destination = c.getColumnIndexOrThrow("destination_raw_contact_id");
		// Null columns become null, not 0.
		record.destinationRawContactId = c.isNull(destination) ? null : c.getLong(destination);
		// Never null in the table; 0 until refresh sets a version.
		record.targetRawContactVersion = c.getInt(c.getColumnIndexOrThrow("destination_version"));
		int aggregation = c.getColumnIndexOrThrow("aggregation_raw_contact_id");
		record.aggregationRawContactId = c.isNull(aggregation) ? null : c.getLong(aggregation);
		record.photoOverride = c.getInt(c.getColumnIndexOrThrow("photo_override")) != 0;
		int group = c.getColumnIndexOrThrow("contact_group");
		record.contactGroup = c.isNull(group) ? null : c.getInt(group);
		return record;
	}
}
