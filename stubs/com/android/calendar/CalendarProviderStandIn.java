/*
 * Stand-in for Android's calendar provider (authority com.android.calendar, another program on a device): calendars, events, reminders,
 * attendees, extended properties and attachments in SQLite, with the columns the calendar sync reads and writes.
 */
package com.android.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import standin.SqliteTableProvider;

public class CalendarProviderStandIn extends SqliteTableProvider
{
	public static final String AUTHORITY = "com.android.calendar";


	/**
	 * As Android's calendar provider answers: the types of events and reminders.
	 */
	@Override
	public String getType(Uri uri)
	{
		String segment = uri.getPathSegments().get(0);
		return "events".equals(segment) ? type(uri, "event") : "reminders".equals(segment) ? type(uri, "reminder") : null;
	}


	@Override
	protected String[] initialColumns(String table)
	{
		switch (table)
		{
			case "calendars":
				return new String[] { "account_name", "account_type", "_sync_id", "cal_sync1", "cal_sync2", "cal_sync10", "name", "calendar_displayName",
					"calendar_color", "calendar_access_level", "ownerAccount", "sync_events", "visible", "dirty", "deleted" };
			case "events":
				return new String[] { "calendar_id", "account_name", "account_type", "_sync_id", "sync_data1", "sync_data2",
					"title", "description", "eventLocation", "dtstart", "dtend", "duration", "allDay", "rrule", "rdate", "exrule", "exdate",
					"eventTimezone", "original_id", "original_sync_id", "originalInstanceTime", "originalAllDay", "lastDate", "hasAlarm",
					"hasAttendeeData", "organizer", "eventStatus", "selfAttendeeStatus", "accessLevel", "availability", "dirty", "deleted" };
			case "reminders":
				return new String[] { "event_id", "minutes", "method" };
			case "attendees":
				return new String[] { "event_id", "attendeeEmail", "attendeeName", "attendeeRelationship", "attendeeStatus", "attendeeType" };
			case "extendedproperties":
				return new String[] { "event_id", "name", "value" };
			default:
				return new String[] { "event_id" };
		}
	}


	@Override
	protected String dirtyColumn(String table)
	{
		return "events".equals(table) ? "dirty" : null;
	}


	@Override
	protected void onInsert(String table, ContentValues values)
	{
		if ("events".equals(table) && values.containsKey("calendar_id"))
		{
			ensureColumns("calendars", java.util.Collections.<String>emptySet());
			try (Cursor c = db().query("calendars", new String[] { "account_name", "account_type" }, "_id=?",
				new String[] { values.getAsString("calendar_id") }, null, null, null))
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
