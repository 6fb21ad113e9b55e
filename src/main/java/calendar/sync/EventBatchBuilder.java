package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;
import android.util.Base64;

import app.contacts.BatchOperations;
import provider.CalendarContract2;
import provider.CalendarContract2.CalendarColumns;
import provider.CalendarContract2.EventColumns;
import provider.CalendarContract2.SyncColumns;
import logging.Logger;

import java.io.IOException;

/**
 * Collects the content provider operations that write one event and its extended properties into a
 * shared batch. The event is addressed by its row id, then by the batch index of an earlier
 * operation on it, then by its encoded sync id, in that order.
 */
public class EventBatchBuilder
{
	/**
	 * The id of the event this instance was created for or <code>-1</code>.
	 */
	private final long eventId;
	/**
	 * The URI of the Events table.
	 */
	private final Uri eventsUri;
	/**
	 * The URI of the extended properties table.
	 */
	private final Uri extendedPropertiesUri;
	/**
	 * The account name.
	 */
	private final String accountName;
	/**
	 * The account type.
	 */
	private final String accountType;
	/**
	 * The builder of the current operation.
	 */
	private Builder currentOperation;
	/**
	 * The list of ContentProviderOperation to apply.
	 */
	protected final BatchOperations batch;
	/**
	 * The sync id this instance was created for.
	 */
	private String sourceSyncId = null;

	/**
	 * Index in batch of the applied insert of this event (or of its update by row id), or -1 while
	 * none has been applied. Later operations use it as a back reference while the event row id is
	 * still unknown.
	 */
	private int operationIndex = -1;

	/**
	 * Whether currentOperation is an event insert that applyOperation has not added yet.
	 */
	private boolean insertPending = false;

	private final long calendarId;


	/**
	 * Creates a new instance for the event with the given id.
	 *
	 * @param accountName
	 *            The account name.
	 * @param accountType
	 *            The account type.
	 * @param eventId
	 *            The event we want to update or <code>-1</code>.
	 * @param calendarId
	 *            The id of the calendar of the event.
	 * @param batch
	 *            The list of {@link ContentProviderOperation}s we add our operations to.
	 */
	protected EventBatchBuilder(String accountName, String accountType, long eventId, long calendarId, BatchOperations batch)
	{
		super();
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		// Sync adapter URIs must carry the account name and type. CALLER_IS_SYNCADAPTER lets the
		// provider accept writes to sync columns such as _sync_id.
		this.eventsUri = CalendarContract.Events.CONTENT_URI.buildUpon() //
			.appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, accountName) //
			.appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, accountType) //					
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true") //
			.build();

		this.extendedPropertiesUri = ExtendedProperties.CONTENT_URI.buildUpon() //
			.appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, accountName) //
			.appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, accountType) //
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.calendarId = calendarId;
		this.eventId = eventId;

	}


	/**
	 * Creates a new instance for the event with the given sync id.
	 *
	 * @param accountName
	 *            The account name.
	 * @param accountType
	 *            The account type.
	 * @param sourceSyncId
	 *            The <code>_sync_id</code> of the VEVENT,
	 * @param calendarId
	 *            The id of the calendar of the event.
	 * @param batch
	 *            The list of {@link ContentProviderOperation}s we add our operations to.
	 */
	public EventBatchBuilder(String accountName, String accountType, String sourceSyncId, long calendarId, BatchOperations batch)
	{
		// No row id is known here, so updateEvent falls back to selecting the row by this sync id.
		this(accountName, accountType, -1, calendarId, batch);
		this.sourceSyncId = sourceSyncId;
	}


	/**
	 * Build a Uri of a extended property.
	 *
	 * @param id
	 *            The id of the property.
	 * @return The Uri.
	 */
	private Uri extendedPropertyUri(long id)
	{
		return ContentUris.withAppendedId(extendedPropertiesUri, id);
	}


	/**
	 * The builders returned by insertEvent and updateEvent are not added by themselves; this adds
	 * the pending one and, for an insert, records its position so later extended properties can
	 * back-reference the event.
	 */
	public void applyOperation()
	{
		batch.add(currentOperation.build());
		if (insertPending)
		{
			operationIndex = batch.size() - 1;
			insertPending = false;
		}
	}


	public Builder insertEvent(String sourceSyncId, String vCalendar, boolean useUid) throws IOException
	{
		// An event can be inserted only once per instance, and never when a row id was given.
		if (eventId != -1 || operationIndex != -1)
		{
			throw new IOException("reference already set");
		}
		this.currentOperation = ContentProviderOperation.newInsert(eventsUri).withYieldAllowed(true);
		// When CalendarContract2.IMPLICIT_ACCOUNT is false, the account columns are set on the row
		// explicitly.
		if (!CalendarContract2.IMPLICIT_ACCOUNT)
		{
			currentOperation.withValue(SyncColumns.ACCOUNT_TYPE, accountType);
			currentOperation.withValue(SyncColumns.ACCOUNT_NAME, accountName);
		}
		if (sourceSyncId != null)
		{
			// The id is stored as URL-safe Base64 without line breaks, e.g. "abc" becomes "YWJj".
			// EventsSource.findMatch encodes the same way, so both must change together.
			currentOperation.withValue(useUid ? EventColumns.UID : "_sync_id", Base64.encodeToString(sourceSyncId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		currentOperation.withValue(CalendarColumns.VCALENDAR_DATA, vCalendar);
		currentOperation.withValue(Events.CALENDAR_ID, calendarId);
		// Rows written here are stored as not dirty.
		currentOperation.withValue(SyncColumns.DIRTY, 0);
		insertPending = true;
		return currentOperation;
	}


	public long insertExtendedProperty(String name, String value)
	{
		// This operation bypasses applyOperation, so operationIndex keeps pointing at the event
		// operation for further properties.
		Builder currentOperation = ContentProviderOperation.newInsert(extendedPropertiesUri);
		if (eventId != -1)
		{
			currentOperation.withValue(ExtendedProperties.EVENT_ID, eventId);
		}
		else if (operationIndex != -1) // if this is a new event:
		{
			// Resolves to the row id returned by the event insert at operationIndex.
			currentOperation.withValueBackReference(ExtendedProperties.EVENT_ID, operationIndex); // using backreference
		}
		currentOperation.withValue(ExtendedProperties.NAME, name);
		currentOperation.withValue(ExtendedProperties.VALUE, value);
		batch.add(currentOperation.build());
		return -1;
	}


	public Builder deleteEvent() throws IOException
	{
		Logger.log("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);
		currentOperation = ContentProviderOperation.newDelete(eventsUri).withYieldAllowed(true);
		if (eventId != -1)
		{
			currentOperation.withSelection(BaseColumns._ID + "=?", new String[] { String.valueOf(eventId) });
		}
		else if (operationIndex != -1)
		{
			/*
			 * The event is inserted by an earlier operation of the same batch, so its id is not known yet. Select the row by a back reference to
			 * that operation.
			 */
			currentOperation.withSelection(BaseColumns._ID + "=?", new String[] { "-1" });
			// The "-1" argument is only a placeholder; when the batch is applied, selection
			// argument 0 is replaced by the id produced by the operation at operationIndex.
			currentOperation.withSelectionBackReference(0, operationIndex);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}
		return currentOperation;
	}

	/**
	 * @return the operationIndex
	 */
	public int getOperationIndex()
	{
		return operationIndex;
	}


	/**
	 * Deletes an extended property.
	 *
	 * @param id
	 *            The id of the property.
	 */
	public void deleteExtendedProperty(long id)
	{
		Builder currentOperation = ContentProviderOperation.newDelete(extendedPropertyUri(id));
		batch.add(currentOperation.build());
	}


	public Builder updateEvent(String sourceSyncId, String vEvent, boolean useUid) throws IOException
	{
		if (eventId != -1)
		{
			Logger.log("org.dmfs.calendar.EventEditor", "update by id " + eventId + " " + sourceSyncId);
			currentOperation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(eventsUri, eventId)).withYieldAllowed(true);
			// This is the index the update gets once applyOperation adds it.
			operationIndex = batch.size();
		}
		else if (operationIndex != -1)
		{
			/*
			 * The event is inserted by an earlier operation of the same batch, so its id is not known yet. Select the row by a back reference to
			 * that operation.
			 */
			currentOperation = ContentProviderOperation.newUpdate(eventsUri).withYieldAllowed(true);
			currentOperation.withSelection(BaseColumns._ID + "=?", new String[] { "-1" });
			currentOperation.withSelectionBackReference(0, operationIndex);
		}
		else if (!TextUtils.isEmpty(this.sourceSyncId))
		{
			currentOperation = ContentProviderOperation.newUpdate(eventsUri).withYieldAllowed(true);
			Logger.log("org.dmfs.calendar.EventEditor", "update by source");
			currentOperation.withSelection(useUid ? EventColumns.UID + "=?" : "_sync_id=?", new String[] { Base64.encodeToString(this.sourceSyncId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) });
		}
		else
		{
			throw new IOException("No event to update set!");
		}

		// The sync id and vCalendar columns are only overwritten when non-empty; DIRTY is always
		// reset to 0.
		if (!TextUtils.isEmpty(sourceSyncId))
		{
			currentOperation.withValue(useUid ? EventColumns.UID : "_sync_id", Base64.encodeToString(sourceSyncId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		if (!TextUtils.isEmpty(vEvent))
		{
			currentOperation.withValue(CalendarColumns.VCALENDAR_DATA, vEvent);
		}
		currentOperation.withValue(SyncColumns.DIRTY, 0);
		return currentOperation;
	}


	/**
	 * Update extended property value.
	 *
	 * @param id The id of the property.
	 * @param name The name of the property.
	 * @param value The value of the property.
	 */
	public void updateExtendedProperty(long id, String name, String value)
	{
		Builder currentOperation = ContentProviderOperation.newUpdate(extendedPropertyUri(id));
		currentOperation.withValue(ExtendedProperties.NAME, name);
		currentOperation.withValue(ExtendedProperties.VALUE, value);
		batch.add(currentOperation.build());
	}


}
