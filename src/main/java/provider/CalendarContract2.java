package provider;

import android.net.Uri;

/**
 * The tables and columns of the calendar provider ({@code com.android.calendar}) the sync uses, including the sync adapter columns it keeps its own
 * data in.
 */
public final class CalendarContract2
{
	public static final String AUTHORITY = "com.android.calendar";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Whether the provider takes an event's account from its calendar (it does), so inserts need not set it.
	 */
	public static final boolean IMPLICIT_ACCOUNT = true;


	private CalendarContract2()
	{
	}


	/**
	 * Columns that calendars and events share.
	 */
	public static final class SyncColumns
	{
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String DIRTY = "dirty";
		/** the sync version (sync-token or ctag) of a calendar */
		public static final String SYNC_ID = "cal_sync1";
		public static final String COLOR = "calendar_color";
		public static final String ACCESS_LEVEL = "calendar_access_level";
		public static final String SYNC_EVENTS = "visible";
		public static final String VISIBLE = "visible";
	}


	/**
	 * The events table and the sync adapter columns of an event.
	 */
	public static final class CalendarColumns
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");
		/** the ETag of the resource holding the event */
		public static final String SYNC_ID = "sync_data1";
		/** the ETag of the resource holding the event, as the calendar entities read it */
		public static final String EVENT_SYNC_ID = SYNC_ID;
		/** the ETag of the resource holding the event, as the event batches write it */
		public static final String VCALENDAR_DATA = SYNC_ID;
		/** the event's availability (the event projection reads it under this name) */
		public static final String EVENT_DIRTY = "availability";
	}


	public static final class EventColumns
	{
		/** the sync id of the recurring event an exception belongs to (exceptions are found by it) */
		public static final String EVENT_SYNC_ID = "original_sync_id";
		/** the event's access level (the event projection reads it under this name) */
		public static final String ORIGINAL_ID = "accessLevel";
		public static final String ORIGINAL_SYNC_ID = "original_sync_id";
		/** where an exception keeps the sync id of its recurring event */
		public static final String UID = ORIGINAL_SYNC_ID;
	}


	public static final class Events
	{
		public static final Uri CONTENT_URI = CalendarColumns.CONTENT_URI;
		public static final String ACCESS_LEVEL = EventColumns.ORIGINAL_ID;
		public static final String ORIGINAL_EVENT = EventColumns.ORIGINAL_SYNC_ID;
		public static final String TRANSPARENCY = CalendarColumns.EVENT_DIRTY;
	}


	public static final class CalendarsTable
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "calendars");
		public static final String DISPLAY_NAME = "calendar_displayName";
	}


	public static final class Calendars
	{
		public static final Uri CONTENT_URI = CalendarsTable.CONTENT_URI;
		public static final String DISPLAY_NAME = CalendarsTable.DISPLAY_NAME;
		/** the ETag of the resource holding an event, as the events read it */
		public static final String SYNC_ID = CalendarColumns.SYNC_ID;
	}


	public static final class RemindersTable
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "reminders");
	}


	public static final class Reminders
	{
		public static final Uri CONTENT_URI = RemindersTable.CONTENT_URI;
	}


	public static final class AttendeesTable
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "attendees");
	}


	public static final class Attendees
	{
		public static final Uri CONTENT_URI = AttendeesTable.CONTENT_URI;
	}


	public static final class ExtendedProperties
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "extendedproperties");
	}


	public static final class AttachmentsTable
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "attachments");
	}


	public static final class InstancesTable
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "instances/when");
	}
}
