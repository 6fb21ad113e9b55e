/*
 * Stand-in for another app's content provider (the base of the calendar and tasks provider stand-ins): one SQLite table per URI path
 * ("content://authority/table" and "content://authority/table/id"). Columns are added as they are first written or read. Rows changed by
 * callers other than a sync adapter (no caller_is_syncadapter=true) are marked dirty, and rows they delete are only marked deleted, as the
 * real providers do for the tables that sync.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SqliteTableProvider extends ContentProvider
{
	private SQLiteDatabase db;
	private final Map<String, Set<String>> columns = new HashMap<String, Set<String>>();


	/**
	 * The table a path segment stands for.
	 */
	protected String table(String segment)
	{
		return segment;
	}


	/**
	 * The columns a table has from the start.
	 */
	protected abstract String[] initialColumns(String table);


	/**
	 * The dirty column of a table that syncs, or {@code null}.
	 */
	protected abstract String dirtyColumn(String table);


	/**
	 * Called after a caller other than a sync adapter changed rows of the table (matching the selection).
	 */
	protected void onChanged(String table, String selection, String[] selectionArgs)
	{
	}


	/**
	 * The column that marks a row deleted by a caller other than a sync adapter.
	 */
	protected String deletedColumn(String table)
	{
		return "deleted";
	}


	/**
	 * Fills in values an insert into the table takes from elsewhere (e.g. the account of an event's calendar).
	 */
	protected void onInsert(String table, ContentValues values)
	{
	}


	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		return true;
	}


	protected SQLiteDatabase db()
	{
		return db;
	}


	protected synchronized void ensureColumns(String table, Iterable<String> names)
	{
		Set<String> known = columns.get(table);
		if (known == null)
		{
			known = new HashSet<String>();
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
			known.add("_id");
			columns.put(table, known);
			Set<String> initial = new HashSet<String>();
			for (String c : initialColumns(table))
			{
				initial.add(c);
			}
			ensureColumns(table, initial);
		}
		for (String name : names)
		{
			if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*") && known.add(name))
			{
				// a row id column is an INTEGER, as in the real providers, so a selection argument (a string) matches it
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + (name.endsWith("_id") && !name.contains("sync") ? " INTEGER" : ""));
			}
		}
	}


	private String tableOf(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty())
		{
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		String table = table(segments.get(0));
		ensureColumns(table, new HashSet<String>());
		return table;
	}


	private static Long idOf(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1)
		{
			try
			{
				return Long.parseLong(segments.get(1));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return "true".equalsIgnoreCase(uri.getQueryParameter("caller_is_syncadapter"));
	}


	private static String withId(Uri uri, String selection)
	{
		Long id = idOf(uri);
		if (id == null)
		{
			return selection;
		}
		return "_id=" + id + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = tableOf(uri);
		if (projection != null)
		{
			ensureColumns(table, java.util.Arrays.asList(projection));
		}
		Cursor cursor = db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
		// as the real providers do, the cursor is told of changes under the authority while it is open
		cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
		return cursor;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	/**
	 * The type of the given table's directory or, for a uri with an id, of one of its rows.
	 */
	protected static String type(Uri uri, String name)
	{
		return (uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + name;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = tableOf(uri);
		ContentValues row = new ContentValues(values);
		onInsert(table, row);
		String dirty = dirtyColumn(table);
		if (dirty != null && !isSyncAdapter(uri))
		{
			row.put(dirty, 1);
		}
		ensureColumns(table, row.keySet());
		long id = db.insertOrThrow(table, null, row);
		if (!isSyncAdapter(uri))
		{
			onChanged(table, "_id=" + id, null);
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = tableOf(uri);
		ContentValues row = new ContentValues(values);
		String dirty = dirtyColumn(table);
		if (dirty != null && !isSyncAdapter(uri))
		{
			row.put(dirty, 1);
		}
		ensureColumns(table, row.keySet());
		int count = db.update(table, row, withId(uri, selection), selectionArgs);
		if (!isSyncAdapter(uri))
		{
			onChanged(table, withId(uri, selection), selectionArgs);
		}
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = tableOf(uri);
		String dirty = dirtyColumn(table);
		if (dirty != null && !isSyncAdapter(uri))
		{
			ContentValues row = new ContentValues();
			row.put(deletedColumn(table), 1);
			row.put(dirty, 1);
			ensureColumns(table, row.keySet());
			int count = db.update(table, row, withId(uri, selection), selectionArgs);
			onChanged(table, withId(uri, selection), selectionArgs);
			return count;
		}
		return db.delete(table, withId(uri, selection), selectionArgs);
	}
}
