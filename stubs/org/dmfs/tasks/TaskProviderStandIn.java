/*
 * Stand-in for the tasks app's provider (another program on a device; authority from the string resource opentasks_authority): task lists and
 * tasks in SQLite, with the columns the task sync reads and writes. The instances table is served by the tasks table. A task changed by the
 * tasks app marks its list dirty.
 */
package org.dmfs.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import standin.SqliteTableProvider;

public class TaskProviderStandIn extends SqliteTableProvider
{
	@Override
	protected String table(String segment)
	{
		return "instances".equals(segment) ? "tasks" : segment;
	}


	/**
	 * As the tasks app's provider answers: the types of task lists and tasks.
	 */
	@Override
	public String getType(Uri uri)
	{
		String segment = uri.getPathSegments().get(0);
		return "tasklists".equals(segment) || "tasks".equals(segment) ? type(uri, "org.dmfs.tasks." + segment) : null;
	}


	@Override
	protected String[] initialColumns(String table)
	{
		switch (table)
		{
			case "tasklists":
				return new String[] { "account_name", "account_type", "_sync_id", "sync_version", "sync_enabled", "visible", "list_name", "list_color",
					"list_owner", "list_access_level", "_dirty", "sync8" };
			default:
				return new String[] { "list_id", "account_name", "account_type", "_sync_id", "sync_version", "title", "description", "status",
					"completed", "dtstart", "due", "tz", "original_instance_id", "original_instance_sync_id", "_dirty", "_deleted" };
		}
	}


	@Override
	protected String dirtyColumn(String table)
	{
		return "tasks".equals(table) ? "_dirty" : null;
	}


	@Override
	protected String deletedColumn(String table)
	{
		return "_deleted";
	}


	@Override
	protected void onChanged(String table, String selection, String[] selectionArgs)
	{
		if ("tasks".equals(table))
		{
			ensureColumns("tasklists", java.util.Collections.<String>emptySet());
			String where = selection == null || selection.isEmpty() ? "" : " WHERE " + selection;
			db().execSQL("UPDATE tasklists SET _dirty=1 WHERE _id IN (SELECT list_id FROM tasks" + where + ")", selectionArgs == null ? new Object[0]
				: selectionArgs);
		}
	}


	@Override
	protected void onInsert(String table, ContentValues values)
	{
		if ("tasks".equals(table) && values.containsKey("list_id"))
		{
			ensureColumns("tasklists", java.util.Collections.<String>emptySet());
			try (Cursor c = db().query("tasklists", new String[] { "account_name", "account_type" }, "_id=?", new String[] { values.getAsString("list_id") },
				null, null, null))
			{
				if (c.moveToFirst())
				{
					values.put("account_name", c.getString(0));
					values.put("account_type", c.getString(1));
				}
			}
		}
	}
}
