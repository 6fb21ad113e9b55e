/*
 * Keeps one account's calendars, events, attendees, reminders and attachments in step with the
 * Android calendar provider, reached through a ContentResolver with sync-adapter URIs. Writes are
 * not run at once: each setter or event builder queues a ContentProviderOperation into a
 * BatchOperations. currentBatch parks a full batch in pendingBatches and starts a new one.
 * flushBatches applies them all and folds each result into the changed flag until resetChanged.
 * Reads run one provider query and hand each row to a caller-supplied listener. reconcileCalendar
 * collects event ids and sync ids, adds deleted or never-synced rows through collectDeletedEvents,
 * then reports matches through reconcileEvents.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import xml.CodecRegistry;
import logging.Logger;
import app.contacts.BatchOperations;
import provider.CalendarContract2;
import dav.sync.SyncKeyValueStore;

public class CalendarManager implements CalendarStore
{
	/**
	 * Static instance of the events columns used by default.
	 */
	private final static String[] eventColumns;

	/**
	 * Static instance of the events columns used with mutators support.
	 */
	private final static String[] eventColumnsWithMutators;

	/**
	 * Builds both event projections from one array of 33 columns. eventColumns keeps that array.
	 * The copy has one more slot, so eventColumnsWithMutators has 34 entries and "mutators" is the
	 * last.
	 */
	static
	{
		String[] COLUMNS = new String[] {
				// @formatter:off

				CalendarContract2.EventColumns.EVENT_SYNC_ID,
				CalendarContract2.SyncColumns.ACCOUNT_TYPE,
				CalendarContract2.EventColumns.ORIGINAL_ID,
				"rrule",
				"lastDate",
				"hasAlarm",
				"exrule",
				"rdate",
				CalendarContract2.EventColumns.ORIGINAL_SYNC_ID,
				"dtstart",
				"title",
				"_id",
				"hasAttendeeData",
				"_sync_id",
				"description",
				CalendarContract2.SyncColumns.ACCOUNT_NAME,
				CalendarContract2.CalendarColumns.SYNC_ID,
				"calendar_id",
				"eventLocation",
				"dtend",
				"allDay",
				"organizer",
				"originalAllDay",
				"deleted",
				"originalInstanceTime",
				CalendarContract2.SyncColumns.DIRTY,
				"duration",
				CalendarContract2.CalendarColumns.EVENT_DIRTY,
				"selfAttendeeStatus",
				"exdate",
				"eventStatus",
				"eventTimezone",
				"sync_data2"

				// @formatter:on
		};

		// the list of event columns used by default
		eventColumns = COLUMNS;

		// the list of event columns used when the mutators column is present
		COLUMNS = Arrays.copyOf(COLUMNS, COLUMNS.length + 1);
		// Arrays.copyOf pads the new slot with null, and eventColumns.length (33) is its index.
		// eventColumns still points at the first array, because only the local variable was
		// reassigned.
		COLUMNS[eventColumns.length] = "mutators";

		eventColumnsWithMutators = COLUMNS;
	}

	/**
	 * A list of calendar columns that is queried.
	 */
	private static final String[] calendarColumns = new String[] {

			"_id",
			"_sync_id",
			CalendarContract2.SyncColumns.SYNC_ID,
			"sync_events",
			CalendarContract2.SyncColumns.COLOR,
			"name",
			CalendarContract2.SyncColumns.DIRTY,
			"cal_sync2",
			"cal_sync10",
			"ownerAccount"
	};

	/**
	 * A list of event columns to query when reading events.
	 */
	private final static String[] eventSyncColumns = new String[] {

			CalendarContract2.EventColumns.EVENT_SYNC_ID,
			"_id",
			"_sync_id",
			CalendarContract2.CalendarColumns.SYNC_ID,
			"calendar_id",
			"deleted",
			CalendarContract2.SyncColumns.DIRTY,
			"sync_data2"
	};

	/**
	 * The columns to query for attendees.
	 */
	private final static String[] attendeeColumns = new String[] {

			"attendeeEmail",
			"_id",
			"attendeeRelationship",
			"attendeeStatus",
			"attendeeType",
			"event_id",
			"attendeeName"
	};

	/**
	 * The columns to query for reminders.
	 */
	private final static String[] reminderColumns = new String[] {

			"_id",
			"event_id",
			"minutes",
			"method"
	};

	private final ContentResolver resolver;

	/**
	 * Every calendar read and write goes through this URI. It carries the account name and type
	 * and marks the caller as a sync adapter.
	 */
	private final Uri calendarsUri;

	/**
	 * Built from CalendarColumns.CONTENT_URI with the same three query parameters. All event
	 * queries except the unranged one in reconcileCalendar use it.
	 */
	private final Uri eventsUri;

	private final Uri remindersUri;

	private final String accountName;

	private final String accountType;

	private final Uri attendeesUri;

	/**
	 * The time range of events to reconcile. If it's missing, all events are reconciled.
	 */
	private Time startTime;

	/**
	 * reconcileCalendar uses the instances range only when both startTime and endTime are
	 * non-null.
	 */
	private Time endTime;

	/**
	 * Passed into each EventBatchBuilder when it is created. It stays 0 until setLastSync is
	 * called, and builders made earlier keep the old value.
	 */
	private long lastSync;

	/**
	 * Holds the OR of every batch apply result since the last resetChanged. A flush with no effect
	 * therefore still returns true after an earlier effective one.
	 */
	private boolean changed = false;

	/**
	 * The batch that receives new operations. The calendar setters add to it directly, so only
	 * event builders, which use currentBatch, cause a rollover.
	 */
	private BatchOperations batch;

	/**
	 * A cached list of pending batches.
	 */
	private Set<BatchOperations> pendingBatches = new LinkedHashSet<BatchOperations>();

	/**
	 * The sync-ids of events which are deleted or dirty locally, loaded on first use.
	 */
	private Set<String> deletedSyncIds = null;

	/**
	 * Whether the mutators column is present in the events table, as determined by {@link #hasMutatorsColumn()}.
	 */
	private final boolean hasMutators;

	private final Context context;


	/**
	 * Runs a provider query at construction, because hasMutatorsColumn is called here. The result
	 * is fixed for the life of the object. All four URIs get the same account and sync-adapter
	 * parameters.
	 */
	public CalendarManager(Context context, String accountName, String accountType)
	{
		this.context = context;
		this.accountName = accountName;
		this.accountType = accountType;

		resolver = context.getContentResolver();
		calendarsUri = CalendarContract2.CalendarsTable.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		eventsUri = CalendarContract2.CalendarColumns.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		remindersUri = CalendarContract2.RemindersTable.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		attendeesUri = CalendarContract2.AttendeesTable.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();

		// Every batch created here or in currentBatch targets the "com.android.calendar"
		// authority.
		batch = new BatchOperations(resolver, "com.android.calendar");

		hasMutators = hasMutatorsColumn();
	}


	/**
	 * Get the current batch to which all new batch operations must be assigned to.
	 * 
	 * @return the current {@link BatchOperations} instance.
	 */
	private BatchOperations currentBatch()
	{
		// The rollover happens only once the batch holds more than 100 operations. At 101
		// operations the next call parks it and returns a fresh one. The LinkedHashSet keeps
		// parked batches in creation order for flushBatches.
		if (batch.size() > 100)
		{
			pendingBatches.add(batch);
			batch = new BatchOperations(resolver, "com.android.calendar");
		}
		return batch;
	}


	/**
	 * Passing null for either bound makes reconcileCalendar scan the whole calendar.
	 */
	public void setTimeRange(Time start, Time end)
	{
		startTime = start;
		endTime = end;
	}


	/**
	 * The update targets calendarsUri with the calendar id appended. Like the other setters, it
	 * takes effect only at flushBatches.
	 */
	public void setCalendarColor(long calendarId, int color)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue(CalendarContract2.SyncColumns.COLOR, color);
		batch.add(operation.build());
	}


	/**
	 * Writes the same value to "name" and to DISPLAY_NAME.
	 */
	public void setCalendarName(long calendarId, String name)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue("name", name);
		operation.withValue(CalendarContract2.CalendarsTable.DISPLAY_NAME, name);
		batch.add(operation.build());
	}


	/**
	 * Serializes with CodecRegistry.DEFAULT into cal_sync10. A null store writes null to the
	 * column, and a serializer failure surfaces as IOException before anything is queued.
	 */
	public void setCalendarSyncData(long calendarId, SyncKeyValueStore syncData) throws IOException
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue("cal_sync10", (syncData == null ? null : syncData.serialize(CodecRegistry.DEFAULT, true)));
		batch.add(operation.build());
	}


	/**
	 * Writes the flag as 1 or 0 to both "sync_events" and SYNC_EVENTS.
	 */
	public void setSyncEvents(long calendarId, boolean syncEvents)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue("sync_events", syncEvents ? 1 : 0);
		operation.withValue(CalendarContract2.SyncColumns.SYNC_EVENTS, syncEvents ? 1 : 0);
		batch.add(operation.build());
	}


	public void setCalendarSyncUrl(long calendarId, String url, boolean isAllowed)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		// The url goes into the SYNC_ID column.
		operation.withValue(CalendarContract2.SyncColumns.SYNC_ID, url);
		batch.add(operation.build());
	}


	@Override
	public EventBatchBuilder getEventBatch(long eventId)
	{
		// The builder receives currentBatch(), so its operations join the batches applied by
		// flushBatches.
		return new EventBatchBuilder(accountName, accountType, eventId, lastSync, currentBatch());
	}


	@Override
	public AlarmOperations loadEvent(long eventId, BatchOperations alarmBatch)
	{
		// The returned operations write into the caller's alarmBatch, not into the manager's
		// batches.
		return new AlarmOperations(accountName, accountType, eventId, alarmBatch);
	}


	@Override
	public EventBatchBuilder getEventBatchBySyncId(String eventSyncId)
	{
		return new EventBatchBuilder(accountName, accountType, eventSyncId, lastSync, currentBatch());
	}


	/**
	 * Picks the 34-column projection when the mutators probe succeeded. Every matching row goes to
	 * onCursorReset. It returns false only when the query yields no cursor, and true even for zero
	 * rows. The cursor is closed even if the listener throws.
	 */
	@Override
	public boolean fillEvent(long eventId, CursorListener listener)
	{
		Cursor eventQuery = resolver.query(eventsUri, hasMutators ? eventColumnsWithMutators : eventColumns, "_id=?", new String[] { Long.toString(eventId) }, null);

		if (eventQuery == null)
		{
			return false;
		}
		try
		{
			while (eventQuery.moveToNext())
			{
				listener.onCursorReset(eventQuery);
			}
		}
		finally
		{
			eventQuery.close();
		}

		return true;
	}


	/**
	 * Reads the attendee rows of the event and passes each to the initializer. A null cursor
	 * returns without a call.
	 */
	@Override
	public void readExtendedProperties(long eventId, CursorInitializer initializer)
	{
		Cursor attendees = resolver.query(attendeesUri, attendeeColumns, "event_id=?", new String[] { Long.toString(eventId) }, null);

		if (attendees == null)
		{
			return;
		}

		try
		{
			while (attendees.moveToNext())
			{
				initializer.initFromCursor(attendees);
			}
		}
		finally
		{
			attendees.close();
		}
	}


	@Override
	public void queryAttachments(long eventId, AttachmentCursorHandler attachmentCursorCallback)
	{
		// Built on each call with the same account and sync-adapter parameters as the other URIs.
		Uri attachmentsUri = CalendarContract2.AttachmentsTable.CONTENT_URI.buildUpon()
			.appendQueryParameter("account_name", accountName)
			.appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		// The id is a long concatenated into the selection, so no selection arguments are needed.
		String selection = "event_id=" + eventId;
		// A null projection returns every attachment column.
		Cursor attachments = resolver.query(attachmentsUri, null, selection, null, null);
		if (attachments == null)
		{
			return;
		}
		try
		{
			while (attachments.moveToNext())
			{
				attachmentCursorCallback.handleCursor(attachments);
			}
		}
		finally
		{
			attachments.close();
		}
	}


	/**
	 * Same flow as fillEvent, but keyed by EVENT_SYNC_ID. Each row sharing that value is reported.
	 */
	@Override
	public boolean fillBySyncId(String syncId, CursorListener listener)
	{
		Cursor eventQuery = resolver.query(eventsUri, hasMutators ? eventColumnsWithMutators : eventColumns, CalendarContract2.EventColumns.EVENT_SYNC_ID + "=?", new String[] {
			syncId
		}, null);

		if (eventQuery == null)
		{
			return false;
		}
		try
		{
			while (eventQuery.moveToNext())
			{
				listener.onCursorReset(eventQuery);
			}
		}
		finally
		{
			eventQuery.close();
		}

		return true;
	}


	@Override
	public AttendeeOperations getEventEntity(long event_id, BatchOperations attendeeBatch)
	{
		// The returned operations write into the caller's attendeeBatch.
		return new AttendeeOperations(accountName, accountType, event_id, attendeeBatch);
	}


	/**
	 * Reads the reminder rows (id, event id, minutes, method) of the event and passes each one to
	 * cursorReader.
	 */
	@Override
	public void readEventData(long eventId, CursorReader cursorReader)
	{
		Cursor extendedData = resolver
			.query(remindersUri, reminderColumns, "event_id=?", new String[] { Long.toString(eventId) }, null);

		if (extendedData == null)
		{
			return;
		}

		try
		{
			while (extendedData.moveToNext())
			{
				cursorReader.readCursor(extendedData);
			}
		}
		finally
		{
			extendedData.close();
		}
	}


	/**
	 * On the first call it loads the EVENT_SYNC_ID of every row that is deleted or dirty and
	 * caches them. Later calls answer from that set without querying, and this class never
	 * refreshes it.
	 */
	@Override
	public boolean hasSyncId(String uid)
	{
		if (deletedSyncIds != null)
		{
			return deletedSyncIds.contains(uid);
		}

		// The set is assigned before the query, so a null cursor leaves it empty but non-null.
		// Every later call then returns false without a retry.
		deletedSyncIds = new HashSet<String>();
		Cursor deletedData = resolver.query(eventsUri, new String[] { CalendarContract2.EventColumns.EVENT_SYNC_ID }, "(deleted!=0 OR "
			+ CalendarContract2.SyncColumns.DIRTY + "!=0) and " + CalendarContract2.EventColumns.EVENT_SYNC_ID + " is not null", null, null);

		if (deletedData == null)
		{
			return false;
		}

		try
		{
			while (deletedData.moveToNext())
			{
				deletedSyncIds.add(deletedData.getString(0));
			}
		}
		finally
		{
			deletedData.close();
		}

		return deletedSyncIds.contains(uid);
	}


	/**
	 * Check whether the mutators column is present.
	 * 
	 */
	public boolean hasMutatorsColumn()
	{
		try
		{
			Cursor c = resolver.query(eventsUri, new String[] { "mutators" }, "_id=0", null, null);
			if (c == null)
			{
				return false;
			}
			try
			{
				/*
				 * Any exception while probing the column means it's missing.
				 */
				c.moveToFirst();
				Logger.debug("org.dmfs.calendar.CalendarManager", "mutators column seems to be PRESENT");
				return true;
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			Logger.debug("org.dmfs.calendar.CalendarManager", "mutators column seems to be MISSING");

			return false;
		}
	}


	/**
	 * Applies parked batches in creation order, then the current one. The non-short-circuit |=
	 * makes sure every batch is applied even after one returned true.
	 */
	public boolean flushBatches()
	{
		for (BatchOperations pendingBatch : pendingBatches)
		{
			changed |= pendingBatch.apply();
		}
		pendingBatches.clear();
		return changed |= batch.apply();
	}


	/**
	 * Set the access level of the given calendar.
	 * 
	 * @param calendarId
	 *            The id of the calendar.
	 * @param isAllowed
	 *            <code>true</code> to set access level 700, <code>false</code> to set access level 200.
	 */
	public void setCalendarAccessLevel(long calendarId, boolean isAllowed)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue(CalendarContract2.SyncColumns.ACCESS_LEVEL, (isAllowed ? 700 : 200));
		batch.add(operation.build());
	}


	/**
	 * Get a list of calendars which belong to the current account.
	 * 
	 * @return An array of the existing calendars, empty if the content provider can't be reached.
	 * @throws IOException
	 */
	public CalendarEntry[] getCalendars() throws IOException
	{
		Cursor calQuery = resolver.query(calendarsUri, calendarColumns, CalendarContract2.SyncColumns.ACCOUNT_NAME + "=? AND " + CalendarContract2.SyncColumns.ACCOUNT_TYPE + "=?", new String[] {
			accountName,
			accountType
		}, null);

		if (calQuery == null)
		{
			return new CalendarEntry[0];
		}

		try
		{
			// The array is sized from getCount, so each row fills exactly one slot.
			CalendarEntry[] calendars = new CalendarEntry[calQuery.getCount()];

			for (int i = 0; calQuery.moveToNext(); ++i)
			{
				// Columns 1 and 2 fill the entry's accountName and accountType fields. syncEvents
				// is true only for a stored value of exactly 1. The cal_sync10 blob is
				// deserialized with CodecRegistry.DEFAULT, and a failure there throws IOException
				// after the cursor is closed.
				calendars[i] = new CalendarEntry(calQuery.getLong(0), calQuery.getString(1), calQuery.getString(2), calQuery.getInt(3) == 1, calQuery.getInt(4), calQuery.getString(5), calQuery.getString(7), new SyncKeyValueStore().deserialize(CodecRegistry.DEFAULT, calQuery.getBlob(8)), calQuery.getString(9));
			}

			return calendars;
		}
		finally
		{
			calQuery.close();
		}
	}


	public boolean hasDirtyEvents(long calendarId)
	{
		// The sort order "calendar_id LIMIT 1" appends a LIMIT, so at most one dirty or deleted
		// row is returned. The count is therefore 0 or 1.
		Cursor dirtyCheck = resolver.query(eventsUri, new String[] { "calendar_id", CalendarContract2.SyncColumns.DIRTY,
			"deleted" }, "calendar_id=" + calendarId + " and (" + CalendarContract2.SyncColumns.DIRTY + "!=0 or "
			+ "deleted!=0 )", null, "calendar_id LIMIT 1");

		if (dirtyCheck == null)
		{
			// in case of an error return true, so the calendar isn't treated as unmodified
			return true;
		}

		try
		{
			return dirtyCheck.getCount() > 0;
		}
		finally
		{
			dirtyCheck.close();
		}
	}


	/**
	 * Matches the "_sync_id" column within the calendar. Every matching row is reported, and the
	 * id of the last row is returned. It returns null when nothing matches or there is no cursor.
	 */
	public Long findEventIdBySyncId(long calendarId, String eventSyncId, CursorListener listener)
	{
		Cursor eventQuery = resolver.query(eventsUri, eventSyncColumns, "_sync_id=? AND calendar_id=" + calendarId,
			new String[] { eventSyncId }, null);

		if (eventQuery == null)
		{
			return null;
		}
		Long event_id = null;
		try
		{
			while (eventQuery.moveToNext())
			{
				listener.addFromCursor(eventQuery);
				event_id = eventQuery.getLong(eventQuery.getColumnIndex("_id"));
			}
		}
		finally
		{
			eventQuery.close();
		}

		return event_id;
	}


	/**
	 * Reports a row when its id is not yet in existingIds and either its id is in missingIds or
	 * its _sync_id is in missingSyncIds. Reported ids go into existingIds, so one row is reported
	 * once. Example: missingSyncIds {a, b} and a row whose _sync_id is a leaves b unlocated. b is
	 * then looked up by EVENT_SYNC_ID through findEventIdByUid.
	 */
	public void reconcileEvents(long cal, Set<Long> existingIds, Set<String> existingSyncIds,
			Set<Long> missingIds, Set<String> missingSyncIds,
			CursorListener listener)
	{
		Cursor eventQuery = resolver.query(eventsUri, CalendarManager.eventSyncColumns, "calendar_id=" + cal, null, null);

		if (eventQuery == null)
		{
			return;
		}
		Set<String> locatedSyncIds = new HashSet<String>();
		try
		{
			int _id = eventQuery.getColumnIndex("_id");
			int uid = eventQuery.getColumnIndex("_sync_id");
			while (eventQuery.moveToNext())
			{
				Long event_id = eventQuery.getLong(_id);
				String event_uid = eventQuery.getString(uid);

				if (!existingIds.contains(event_id) && (missingIds.contains(event_id) || missingSyncIds.contains(event_uid)))
				{
					listener.addFromCursor(eventQuery);
					existingIds.add(event_id);
					if (!TextUtils.isEmpty(event_uid))
					{
						locatedSyncIds.add(event_uid);
					}
				}
			}
			// load the missing sync ids that weren't located above one by one
			Set<String> locatedInsteadOfExisting = new HashSet<String>(missingSyncIds);
			// The set now holds the sync ids that no _sync_id matched.
			locatedInsteadOfExisting.removeAll(locatedSyncIds);
			for (String uid_s : locatedInsteadOfExisting)
			{
				if (!TextUtils.isEmpty(uid_s))
				{
					Logger.warn("org.dmfs.calendar.CalendarManager", "loading exception for " + uid_s + " in calendar " + cal);
					// The outer cursor stays open while these single lookups run, because it is
					// closed only in the finally block.
					findEventIdByUid(cal, uid_s, listener);
				}
			}
		}
		finally
		{
			eventQuery.close();
		}
	}


	/**
	 * Reconcile the content of a calendar, limited to the time range if one is set.
	 * 
	 * @param calendarId
	 * @param listener
	 */
	public void reconcileCalendar(long calendarId, CursorListener listener)
	{
		HashSet<Long> existingIds = new HashSet<Long>(512);
		HashSet<String> existingSyncIds = new HashSet<String>(512);
		Set<Long> missingIds = new HashSet<Long>(512);
		Set<String> missingSyncIds = new HashSet<String>(512);
		Cursor eventCursor = null;

		int _id, _sync_id;
		// With a range, the instances table is queried. A recurring event can appear once per
		// instance, and the hash sets collapse those repeats into one id or sync id.
		if (startTime != null && endTime != null)
		{
			Uri.Builder uri = CalendarContract2.InstancesTable.CONTENT_URI.buildUpon();
			// toMillis(false) lets Time apply daylight saving when converting each bound. Both
			// bounds are appended to the path as ids.
			ContentUris.appendId(uri, startTime.toMillis(false));
			ContentUris.appendId(uri, endTime.toMillis(false));
			eventCursor = resolver.query(uri.build(), new String[] { "calendar_id", "event_id",
				CalendarContract2.EventColumns.EVENT_SYNC_ID }, "calendar_id=" + Long.toString(calendarId), null, null);
			if (eventCursor == null)
			{
				return;
			}
			_id = eventCursor.getColumnIndex("event_id");
			_sync_id = eventCursor.getColumnIndex(CalendarContract2.EventColumns.EVENT_SYNC_ID);
		}
		else
		{
			// Without a range, this query uses CalendarColumns.CONTENT_URI without the account or
			// sync-adapter parameters.
			Uri.Builder uri = CalendarContract2.CalendarColumns.CONTENT_URI.buildUpon();
			eventCursor = resolver.query(uri.build(), new String[] { "calendar_id", "_id",
				CalendarContract2.EventColumns.EVENT_SYNC_ID }, "calendar_id=" + Long.toString(calendarId), null, null);
			if (eventCursor == null)
			{
				return;
			}
			_id = eventCursor.getColumnIndex("_id");
			_sync_id = eventCursor.getColumnIndex(CalendarContract2.EventColumns.EVENT_SYNC_ID);
		}
		try
		{

			while (eventCursor.moveToNext())
			{
				String event_uid = eventCursor.getString(_sync_id);
				// Rows with no EVENT_SYNC_ID are tracked by row id, and all others by sync id.
				if (TextUtils.isEmpty(event_uid))
				{
					missingIds.add(eventCursor.getLong(_id));
				}
				else
				{
					missingSyncIds.add(event_uid);
				}
			}
		}
		finally
		{
			eventCursor.close();
		}
		//
		// Find deletions and add their ids to missingIds and missingSyncIds
		//
		collectDeletedEvents(calendarId, listener, missingIds, missingSyncIds);

		//
		// call the listener for matching events
		//
		reconcileEvents(calendarId, existingIds, existingSyncIds, missingIds, missingSyncIds, listener);

	}


	/**
	 * Load the event with the given sync id in the given calendar.
	 * 
	 * @return the id of the event or <code>null</code> if there is none.
	 */
	public Long findEventIdByUid(long cal, String uid, CursorListener listener)
	{
		Cursor eventQuery = resolver.query(eventsUri, eventSyncColumns, CalendarContract2.EventColumns.EVENT_SYNC_ID + "=? AND calendar_id=" + cal,
			new String[] { uid }, null);

		if (eventQuery == null)
		{
			return null;
		}

		try
		{
			while (eventQuery.moveToNext())
			{
				listener.addFromCursor(eventQuery);
				return eventQuery.getLong(eventQuery.getColumnIndex("_id"));
			}
		}
		finally
		{
			eventQuery.close();
		}

		return null;
	}


	/**
	 * Collect the deletions of this calendar and add everything to the given sets. The event ids into {@code existingIds} and the sync ids into
	 * {@code existingSyncIds}.
	 * 
	 * @param cal
	 * @param listener
	 * @param existingIds
	 * @param existingSyncIds
	 */
	public void collectDeletedEvents(long cal, CursorListener listener, Set<Long> existingIds, Set<String> existingSyncIds)
	{
		ArrayList<String> sel_args = new ArrayList<String>();
		ArrayList<String> selection = new ArrayList<String>();
		selection.add("calendar_id=?");
		sel_args.add(Long.toString(cal));
		selection.add("(deleted=1 or (_sync_id is null and "
			+ CalendarContract2.EventColumns.EVENT_SYNC_ID + " is null))");
		Cursor eventQuery = resolver.query(eventsUri, eventSyncColumns, TextUtils.join(" and ", selection), sel_args.toArray(new String[sel_args.size()]), null);

		if (eventQuery == null)
		{
			return;
		}
		try
		{
			int _id = eventQuery.getColumnIndex("_id");
			int _sync_id = eventQuery.getColumnIndex(CalendarContract2.EventColumns.EVENT_SYNC_ID);
			while (eventQuery.moveToNext())
			{
				String event_uid = eventQuery.getString(_sync_id);
				if (TextUtils.isEmpty(event_uid))
				{
					existingIds.add(eventQuery.getLong(_id));
				}
				else
				{
					existingSyncIds.add(event_uid);
				}
			}
		}
		finally
		{
			eventQuery.close();
		}
	}

	/**
	 * Same as insertCalendar with uploadEvents false.
	 */
	public void addCalendar(String name, String syncId, int color, boolean syncEvents)
	{
		insertCalendar(name, syncId, color, syncEvents, false);
	}

	/**
	 * Queues a calendar insert that takes effect at flushBatches. syncId must be non-null, because
	 * startsWith is called on it.
	 */
	public void insertCalendar(String name, String syncId, int color, boolean syncEvents, boolean uploadEvents)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(calendarsUri);
		operation.withValue(CalendarContract2.SyncColumns.ACCOUNT_TYPE, accountType);
		operation.withValue(CalendarContract2.SyncColumns.ACCOUNT_NAME, accountName);
		operation.withValue("ownerAccount", accountName);
		operation.withValue("sync_events", syncEvents ? 1 : 0);
		operation.withValue(CalendarContract2.SyncColumns.SYNC_EVENTS, syncEvents ? 1 : 0);
		// && binds tighter than ||, so the test is (fixed host prefix and suffix) || uploadEvents.
		// A match or uploadEvents gives 200. Any other URL with uploadEvents false gives 700.
		operation.withValue(
				CalendarContract2.SyncColumns.ACCESS_LEVEL, 
				syncId.startsWith("https://caldav.calendar.yahoo.com/") && syncId.endsWith("/US%20Holidays/") || uploadEvents
					? 200
					: 700);
		operation.withValue("_sync_id", syncId);
		operation.withValue("name", name);
		operation.withValue(CalendarContract2.CalendarsTable.DISPLAY_NAME, name);
		operation.withValue(CalendarContract2.SyncColumns.COLOR, color);
		batch.add(operation.build());
	}


	/**
	 * The next flushBatches then reports only its own batches.
	 */
	public void resetChanged()
	{
		changed = false;
	}


	/**
	 * Affects only event builders created after this call.
	 */
	public void setLastSync(long lastSync)
	{
		this.lastSync = lastSync;
	}


	/**
	 * Stores toString() of the capabilities in cal_sync2. getCalendars reads that column back, and
	 * CalendarEntry rebuilds the object from the string.
	 */
	public void setCalendarSyncInfo(long calendarId, AttachmentCapabilities availableProperties)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(calendarId)).build());
		operation.withValue("cal_sync2", availableProperties.toString());
		batch.add(operation.build());
	}


	/**
	 * A non-static inner class, so each entry holds a reference to its CalendarManager. All fields
	 * are final and set once in the constructor.
	 */
	public class CalendarEntry
	{
		public final long calendarId;

		public final String accountName;

		public final String accountType;

		public final boolean syncEvents;

		public final int color;

		public final String displayName;

		public final AttachmentCapabilities syncInfo;

		public final SyncKeyValueStore syncData;

		public final String ownerAccount;


		CalendarEntry(long calendarId, String accountName, String accountType, boolean syncEvents, int color, String displayName, String syncInfo, SyncKeyValueStore syncData, String ownerAccount)
		{
			this.calendarId = calendarId;
			this.accountName = accountName;
			this.accountType = accountType;
			this.syncEvents = syncEvents;
			this.color = color;
			this.displayName = displayName;
			// The stored string is parsed again here, so syncInfo is never null, even when the
			// column was null.
			this.syncInfo = new AttachmentCapabilities(syncInfo);
			this.syncData = syncData; 
			this.ownerAccount = ownerAccount;
		}
	}
}
