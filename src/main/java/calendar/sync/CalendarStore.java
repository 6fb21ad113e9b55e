package calendar.sync;

import app.contacts.BatchOperations;

/**
 * Data access for calendar sync entities. Lookups hand their results to callbacks instead of
 * returning cursors.
 */
public interface CalendarStore
{
	/**
	 * Lookup an event, then call {@code cursorListener} with the event that matches the given id.
	 *
	 * @param eventId
	 *            The ID of the event to read.
	 * @param cursorListener The listener that will get the cursors result.
	 */
	boolean fillEvent(long eventId, CursorListener cursorListener);


	/**
	 * Lookup an event, then call {@code cursorListener} with the event that matches the given <code>_sync_id</code>.
	 *
	 * @param sourceSyncId
	 *            The <code>_sync_id</code> of the event to read as a String.
	 * @param cursorListener
	 *            The listener that will get the cursors result.
	 */
	boolean fillBySyncId(String sourceSyncId, CursorListener cursorListener);


	/**
	 * Read the extended properties of an event and call {@code cursorInitializer} with the result.
	 *
	 * @param eventId
	 *            The ID of the event to read.
	 * @param cursorInitializer
	 *            The {@link CursorInitializer} that will get the cursor result.
	 */
	void readExtendedProperties(long eventId, CursorInitializer cursorInitializer);


	/**
	 * Query the database for an event with the given {@code sourceSyncId}.
	 *
	 * @param sourceSyncId
	 *            The the expected as String value of the <code>_sync_id</code> column.
	 * @return <code>true</code> If such a row could be found, <code>false</code> otherwise.
	 */
	boolean hasSyncId(String sourceSyncId);

	/**
	 * Create a new or get an existing {@link EventBatchBuilder}.
	 *
	 * @param eventId The id of the event, {@code -1} for a new event.
	 * @return The EventBatchBuilder.
	 */
	EventBatchBuilder getEventBatch(long eventId);

	/**
	 * Create a new or get an existing {@link EventBatchBuilder}.
	 *
	 * @param sourceSyncId The sync id of the event.
	 * @return The EventBatchBuilder.
	 */
	EventBatchBuilder getEventBatchBySyncId(String sourceSyncId);

	AttendeeOperations getEventEntity(long eventId, BatchOperations batch);

	/**
	 * The result is delivered through reader.readCursor.
	 */
	void readEventData(long eventId, CursorReader reader);

	AlarmOperations loadEvent(long eventId, BatchOperations batch);

	/**
	 * The result is delivered through cursorHandler.handleCursor.
	 */
	void queryAttachments(long eventId, AttachmentCursorHandler cursorHandler);
}
