// Stands in for Android's Contacts provider (authority com.android.contacts, another program on a device): SQLite tables raw_contacts, data,
// groups, settings and the sync state (syncstate) with the columns the app reads and writes, and the provider's dirty/deleted bookkeeping for writes that don't come from a
// sync adapter. Tests register it with Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
package hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider
{
	private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, DATA = 3, DATA_ID = 4, GROUPS = 5, GROUP_ID = 6, SETTINGS = 7, RAW_CONTACTS_ENTITIES = 8, CONTACTS = 9, AGGREGATION_EXCEPTIONS = 10, CONTACT_PHOTO = 11, SYNC_STATE = 12;

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	private static String syncColumns(String prefix)
	{
		return prefix + "sync1 TEXT, " + prefix + "sync2 TEXT, " + prefix + "sync3 TEXT, " + prefix + "sync4 TEXT";
	}


	@Override
	public boolean onCreate()
	{
		String a = ContactsContract.AUTHORITY;
		matcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		matcher.addURI(a, "data", DATA);
		matcher.addURI(a, "data/#", DATA_ID);
		matcher.addURI(a, "groups", GROUPS);
		matcher.addURI(a, "groups/#", GROUP_ID);
		matcher.addURI(a, "settings", SETTINGS);
		matcher.addURI(a, "raw_contact_entities", RAW_CONTACTS_ENTITIES);
		matcher.addURI(a, "contacts", CONTACTS);
		matcher.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
		matcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		matcher.addURI(a, "syncstate", SYNC_STATE);
		// The helper is given no database name, so the tables live in memory and are lost with the
		// provider, unlike the Contacts provider, which keeps its data in a file.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
					+ syncColumns("") + ", dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, "
					+ "starred INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, contact_id INTEGER, display_name TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, "
					+ "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, "
					+ syncColumns("data_"));
				for (int i = 1; i <= 14; ++i)
				{
					data.append(", data").append(i).append(" TEXT");
				}
				data.append(", data15 BLOB)");
				db.execSQL(data.toString());
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, "
					+ syncColumns("") + ", title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1, "
					+ "auto_add INTEGER NOT NULL DEFAULT 0, favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0, "
					+ "dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT, ungrouped_visible INTEGER NOT NULL DEFAULT 0, "
					+ "should_sync INTEGER NOT NULL DEFAULT 1)");
				// the sync state: one data blob per account
				db.execSQL("CREATE TABLE _sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT NOT NULL, account_type TEXT NOT NULL, data BLOB, "
					+ "UNIQUE(account_name, account_type))");
				// the data view carries the columns of its raw contact
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
					+ "raw_contacts.sourceid AS sourceid, raw_contacts.sync1 AS sync1, raw_contacts.sync2 AS sync2, raw_contacts.sync3 AS sync3, "
					+ "raw_contacts.sync4 AS sync4, raw_contacts.dirty AS dirty, raw_contacts.deleted AS deleted, raw_contacts.version AS version, "
					+ "raw_contacts.contact_id AS contact_id, raw_contacts.display_name AS display_name, NULL AS photo_id, NULL AS photo_file_id, "
					+ "data._id AS data_id FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
				// the raw contact entities: each raw contact with each of its data rows, _id is the raw contact's
				StringBuilder entities = new StringBuilder("CREATE VIEW view_entities AS SELECT raw_contacts._id AS _id, raw_contacts.account_name AS account_name, "
					+ "raw_contacts.account_type AS account_type, raw_contacts.sourceid AS sourceid, raw_contacts.version AS version, raw_contacts.dirty AS dirty, "
					+ "raw_contacts.deleted AS deleted, raw_contacts.contact_id AS contact_id, data._id AS data_id, data.mimetype AS mimetype, "
					+ "data.is_primary AS is_primary, data.is_super_primary AS is_super_primary, data.data_version AS data_version");
				for (int i = 1; i <= 15; ++i)
				{
					entities.append(", data.data").append(i).append(" AS data").append(i);
				}
				db.execSQL(entities.append(" FROM raw_contacts LEFT JOIN data ON data.raw_contact_id = raw_contacts._id").toString());
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}


	/**
	 * The selection of the given uri: its row id and its account parameters, "and"ed with the given selection.
	 */
	private static String where(Uri uri, int match, String selection, String table)
	{
		StringBuilder result = new StringBuilder(selection == null || selection.trim().isEmpty() ? "1" : "(" + selection + ")");
		if (match == RAW_CONTACT_ID || match == DATA_ID || match == GROUP_ID)
		{
			result.append(" AND ").append(table).append("._id = ").append(ContentUris.parseId(uri));
		}
		return result.toString();
	}


	private static String[] whereArgs(Uri uri, String[] selectionArgs, StringBuilder extra, boolean withAccount)
	{
		String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
		String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
		if (!withAccount || name == null || type == null)
		{
			return selectionArgs;
		}
		extra.append(" AND account_name = ? AND account_type = ?");
		String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 2];
		if (selectionArgs != null)
		{
			System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		}
		args[args.length - 2] = name;
		args[args.length - 1] = type;
		return args;
	}


	private static String table(int match)
	{
		switch (match)
		{
			case RAW_CONTACTS:
			case RAW_CONTACT_ID:
				return "raw_contacts";
			case DATA:
			case DATA_ID:
				return "data";
			case GROUPS:
			case GROUP_ID:
				return "groups";
			case SETTINGS:
				return "settings";
			case RAW_CONTACTS_ENTITIES:
				return "view_entities";
			case SYNC_STATE:
				return "_sync_state";
			default:
				throw new IllegalArgumentException("unknown uri");
		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = matcher.match(uri);
		// This gives every photo data row of every raw contact in the contact, and view_data
		// always reports photo_id as null; the Contacts provider gives only the row of the
		// contact's primary photo.
		if (match == CONTACT_PHOTO)
		{
			// the photo rows of the contact
			return helper.getReadableDatabase().query("view_data", projection, "contact_id = ? AND mimetype = ?",
				new String[] { uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, sortOrder);
		}
		// The contacts URI is matched, but table() throws IllegalArgumentException for it, whereas
		// the Contacts provider lists the aggregated contacts there.
		String table = match == DATA || match == DATA_ID ? "view_data" : table(match);
		StringBuilder sel = new StringBuilder(where(uri, match, selection, match == DATA_ID ? "view_data" : table).replace("view_data._id", "data_id"));
		String[] args = whereArgs(uri, selectionArgs, sel, true);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		Cursor c = builder.query(helper.getReadableDatabase(), projection, sel.toString(), args, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}


	@Override
	public String getType(Uri uri)
	{
		// This always gives null, whereas the Contacts provider gives the MIME type of the URI's
		// rows.
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = matcher.match(uri);
		String table = table(match);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues(values);
		if (match == RAW_CONTACTS || match == GROUPS)
		{
			if (!v.containsKey("account_name") && uri.getQueryParameter("account_name") != null)
			{
				v.put("account_name", uri.getQueryParameter("account_name"));
				v.put("account_type", uri.getQueryParameter("account_type"));
			}
			if (!isSyncAdapter(uri))
			{
				v.put("dirty", 1);
			}
		}
		long id = db.insertOrThrow(table, null, v);
		if (match == RAW_CONTACTS)
		{
			// Each new raw contact gets a contact of its own, since contact_id is set to its _id,
			// and display_name is only stored as written; the Contacts provider may join the raw
			// contact to an existing contact and computes display_name itself.
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		}
		if (match == DATA && !isSyncAdapter(uri))
		{
			markDirty(db, v.getAsLong("raw_contact_id"));
		}
		getContext().getContentResolver().notifyChange(uri, null, false);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	private void markDirty(SQLiteDatabase db, Long rawContactId)
	{
		if (rawContactId != null)
		{
			db.execSQL("UPDATE raw_contacts SET dirty = 1, version = version + 1 WHERE _id = ?", new Object[] { rawContactId });
		}
	}


	private long[] rawContactsOfData(SQLiteDatabase db, String sel, String[] args)
	{
		Cursor c = db.query("data", new String[] { "raw_contact_id" }, sel, args, null, null, null);
		try
		{
			long[] result = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); ++i)
			{
				result[i] = c.getLong(0);
			}
			return result;
		}
		finally
		{
			c.close();
		}
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = matcher.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = table(match);
		StringBuilder sel = new StringBuilder(where(uri, match, selection, table));
		String[] args = whereArgs(uri, selectionArgs, sel, match != DATA && match != DATA_ID);
		int count;
		if (isSyncAdapter(uri) || match == SETTINGS)
		{
			if (match == RAW_CONTACTS || match == RAW_CONTACT_ID)
			{
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + sel + ")", args);
			}
			count = db.delete(table, sel.toString(), args);
		}
		else if (match == DATA || match == DATA_ID)
		{
			long[] rawIds = rawContactsOfData(db, sel.toString(), args);
			count = db.delete(table, sel.toString(), args);
			for (long id : rawIds)
			{
				markDirty(db, id);
			}
		}
		else
		{
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			deleted.put("dirty", 1);
			count = db.update(table, deleted, sel.toString(), args);
		}
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = matcher.match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only TYPE_KEEP_TOGETHER changes anything here, and every call reports one row; the
		// Contacts provider also acts on the other types, such as splitting raw contacts that are
		// to be kept apart.
		if (match == AGGREGATION_EXCEPTIONS)
		{
			// keeping two raw contacts together puts the second into the contact of the first
			if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
			{
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
					new Object[] { values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
						values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2) });
			}
			return 1;
		}
		if (match == AGGREGATION_EXCEPTIONS)
		{
			// keeping two raw contacts together puts the second into the contact of the first
			if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
			{
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
					new Object[] { values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
						values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2) });
			}
			return 1;
		}
		String table = table(match);
		StringBuilder sel = new StringBuilder(where(uri, match, selection, table));
		String[] args = whereArgs(uri, selectionArgs, sel, match != DATA && match != DATA_ID);
		ContentValues v = new ContentValues(values);
		// Only dirty is set here, so version and data_version stay the same; the Contacts provider
		// raises a raw contact's version whenever it or its data changes, and a data row's
		// data_version whenever that row changes.
		if (!isSyncAdapter(uri) && (match == RAW_CONTACTS || match == RAW_CONTACT_ID || match == GROUPS || match == GROUP_ID) && !v.containsKey("dirty"))
		{
			v.put("dirty", 1);
		}
		int count = db.update(table, v, sel.toString(), args);
		if ((match == DATA || match == DATA_ID) && !isSyncAdapter(uri))
		{
			for (long id : rawContactsOfData(db, sel.toString(), args))
			{
				markDirty(db, id);
			}
		}
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}
}
