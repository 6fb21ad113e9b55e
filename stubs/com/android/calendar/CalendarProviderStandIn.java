/*
 * Stand-in for Android's calendar provider (authority com.android.calendar, another program on a device): calendars, events, reminders,
 * attendees, extended properties and attachments in SQLite, with the columns the calendar sync reads and writes, and the events with an
 * instance in a time range ("instances/when/begin/end"; a recurring event counts from its start on, its rule is not expanded).
 */
package com.android.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SqliteTableProvider;

public class CalendarProviderStandIn extends SqliteTableProvider
{
	public static final String AUTHORITY = "com.android.calendar";

	/** An RFC 5545 duration: weeks, days, hours, minutes, seconds. */
	private static final Pattern DURATION = Pattern.compile("[+]?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");


	/**
	 * As Android's calendar provider answers: the types of events and reminders.
	 */
	@Override
	public String getType(Uri uri)
	{
		String segment = uri.getPathSegments().get(0);
		return "events".equals(segment) ? type(uri, "event") : "reminders".equals(segment) ? type(uri, "reminder") : null;
	}


	/**
	 * As Android's provider answers "instances/when/begin/end" (times in milliseconds): a row (the event's columns, its _id as event_id) for
	 * each event of the selection that isn't deleted and has an instance in the range.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<String> segments = uri.getPathSegments();
		if (!"instances".equals(segments.get(0)))
		{
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		long begin = Long.parseLong(segments.get(2));
		long end = Long.parseLong(segments.get(3));
		MatrixCursor instances = new MatrixCursor(projection);
		try (Cursor events = super.query(Uri.parse("content://" + AUTHORITY + "/events"), null,
			"(deleted IS NULL OR deleted=0)" + (selection == null ? "" : " AND (" + selection + ")"), selectionArgs, null))
		{
			while (events.moveToNext())
			{
				long start = events.getLong(events.getColumnIndex("dtstart"));
				int dtend = events.getColumnIndex("dtend");
				long stop = events.isNull(dtend) ? start + durationMillis(events.getString(events.getColumnIndex("duration"))) : events.getLong(dtend);
				if (start < end && (stop > begin || events.getString(events.getColumnIndex("rrule")) != null))
				{
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; ++i)
					{
						row[i] = events.getString(events.getColumnIndex("event_id".equals(projection[i]) ? "_id" : projection[i]));
					}
					instances.addRow(row);
				}
			}
		}
		return instances;
	}


	/**
	 * The length of an RFC 5545 duration (weeks, days, hours, minutes, seconds; the T may be missing, as in Android's "P3600S").
	 */
	private static long durationMillis(String duration)
	{
		Matcher parts = DURATION.matcher(duration == null ? "" : duration);
		long[] seconds = { 604800, 86400, 3600, 60, 1 };
		long millis = 0;
		for (int i = 0; parts.matches() && i < seconds.length; ++i)
		{
			millis += parts.group(i + 1) == null ? 0 : Long.parseLong(parts.group(i + 1)) * seconds[i] * 1000;
		}
		return millis;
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
