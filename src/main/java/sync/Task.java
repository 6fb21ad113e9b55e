/*
 * Holds one task as a list of typed child values and moves it between a local task row and a
 * remote sync entity. readRow takes a row, works out the sync state and calls addRow, which turns
 * each column into a text, time, time-list, flag or number value. A remote entity enters through
 * the second constructor and copyFrom, which wrap its child values via addEntity. commit folds the
 * list back into column values and queues an insert, update or delete through a TaskEditor from
 * the shared TaskStore. When recurring is true, the id is built from parentSyncId and
 * recurrenceId, so recurrenceId must be set before getId, getUrl or commit.
 */
package sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import calendar.sync.Reminder;
import calendar.sync.SyncFlagEntity;
import calendar.sync.SyncTimeEntity;
import calendar.sync.SyncTimeListEntity;
import calendar.sync.TextProperty;

import logging.Logger;

import sync.SyncContext;
import sync.SyncSource;

import model.sync.FlagItem;
import model.sync.NumberItem;
import model.sync.StatusItem;
import model.sync.TextItem;
import model.sync.TimeItem;
import model.sync.TimeListItem;

import model.SyncEntity;

import org.dmfs.mimedir.icalendar.DateTimeListEntity;

import time.compat.TimeZoneRegistry;

import duration.DurationCalculator;
import privacy.Privacy;

public class Task implements StatusItem, SyncSource, CursorRowHandler {

	/**
	 * Child values in insertion order; commit reads all of them, and when two share an id the
	 * later one overwrites the earlier in commit's locals.
	 */
	private final ArrayList<SyncEntity> entities = new ArrayList<SyncEntity>();
	/**
	 * -1 means the task has no local row yet; commit then inserts instead of updating, and
	 * onEtagUpdated writes nothing.
	 */
	private long rowId = -1;
	private String parentSyncId;
	private String syncId;
	private String syncVersion;

	private boolean dirty = false;
	private boolean deleted = false;
	private int syncState;

	/**
	 * Raw pinned column value read by addRow; commit writes back every bit of it except bit 0,
	 * which comes from the x-pinned flag value.
	 */
	private int flags = 0;

	private TaskStore store;
	private Time recurrenceId = null;
	/**
	 * When true, getId() and getUrl() need recurrenceId to be set.
	 */
	private boolean recurring = false;

	/**
	 * store must be assigned before readRow, because addRow asks it whether the pinned column
	 * exists.
	 */
	public Task(Cursor cursor, TaskStore store) {
		this.store = store;
		readRow(cursor);
		Logger.log("org.dmfs.tasks.Task", "load task data from cursor: " + syncId);
	}


	/**
	 * A task built here has no local row (rowId stays -1), so its first commit inserts; copyFrom
	 * sets dirty so that commit writes.
	 */
	public Task(SyncEntity entity, TaskStore store) throws Exception {
		if (!isSupportedEntity(entity)) {
			throw new IOException("incompatible syncClass");
		}
		syncState = 6;
		syncId = entity.getId();
		syncVersion = entity.getEtag();
		this.store = store;
		copyFrom(entity);
		Logger.log("org.dmfs.tasks.Task", "load taskdata from entity: " + syncId);
	}

	/**
	 * Only flags the task; the row is deleted on the next commit.
	 */
	public void markDeleted() {
		this.deleted = true;
		Logger.log("org.dmfs.tasks.Task", "removing event " + getId());
	}

	@Override
	public SyncEntity findMatching(SyncEntity by) throws Exception {
		for (SyncEntity entity : entities) {
			if (entity.isSameEntity(by)) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public void readRow(Cursor cursor) {

		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));
		boolean deleted = cursor.getInt(cursor.getColumnIndex("_deleted")) != 0;
		boolean dirty = cursor.getInt(cursor.getColumnIndex("_dirty")) != 0 && !deleted;
		parentSyncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));
		// An exception instance takes its parent's sync id, so from here syncId and parentSyncId
		// are equal for such rows.
		if (!TextUtils.isEmpty(parentSyncId)) {
			syncId = parentSyncId;
		}
		// A row counts as an exception instance if it names its parent either by sync id or by
		// local id (original_instance_id not null).
		recurring = !TextUtils.isEmpty(parentSyncId) || !cursor.isNull(cursor.getColumnIndex("original_instance_id"));

		// 4: deleted, 2: no sync id yet, 3: dirty, 1: unchanged
		if (deleted) {
			// The order sets priority: a deleted row is state 4 even with an empty sync id, and a
			// dirty row without a sync id is state 2, not 3.
			syncState = 4;
		}
		else if (TextUtils.isEmpty(syncId)) {
			syncState = 2;
		}
		else if (dirty) {
			syncState = 3;
		}
		else {
			syncState = 1;
		}

		// addRow reads recurrenceId only when isActive is true, so recurring must be set above
		// before this call.
		addRow(cursor);
		Logger.log("org.dmfs.tasks.Task", "load task " + rowId + ": " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + syncState);
	}


	@Override
	public SyncEntity addEntity(SyncEntity entity) throws Exception {
		SyncEntity result;
		if (entity instanceof FlagItem) {
			result = new SyncFlagEntity(entity);
		}
		else if (entity instanceof TimeItem) {
			result = new SyncTimeEntity(entity);
		}
		else if (entity instanceof TimeListItem) {
			result = new SyncTimeListEntity(entity);
		}
		else if (entity instanceof TextItem) {
			result = new TextProperty(entity);
		}
		else if (entity instanceof NumberItem) {
			result = new Reminder(entity);
		}
		else {
			return null;
		}
		entities.add(result);
		return result;
	}

	@Override
	public boolean hasFlags(int flags) {
		return (flags & 2) == flags;
	}

	@Override
	public void onEtagUpdated(String syncId, String syncVersion) throws IOException {
		if (!TextUtils.equals(this.syncVersion, syncVersion)) {
			this.syncVersion = syncVersion;
			this.syncId = syncId;
			if (rowId != -1) {
				TaskEditor operation = store.findById(rowId);
				operation.update(this.syncId, this.syncVersion, isActive());
				operation.apply();
			}
		}
	}

	@Override
	public boolean isSameEntity(SyncEntity by) throws Exception {
		// Compares sync ids only. For an exception instance this is the composite id from
		// getId().
		return isSupportedEntity(by) && TextUtils.equals(getId(), by.getId());
	}

	@Override
	public void copyFrom(SyncEntity entity) throws Exception {
		if (!(entity instanceof StatusItem)) {
			throw new IOException("incompatible syncclass");
		}
		StatusItem source = (StatusItem) entity;
		syncVersion = source.getEtag();
		syncId = source.getId();
		// Copied data always counts as changed, so the next commit writes it instead of returning
		// false.
		dirty = true;
		recurring = source.isActive();
		// The parent sync id is taken from the source's detail only for an exception instance;
		// otherwise the previous parentSyncId stays.
		if (source.isActive()) {
			this.parentSyncId = source.getDetail();
		}
		SyncEntity[] sourceEntities = ((SyncSource) entity).getEntities();
		// Values are appended, not replaced, so copying into a task that already holds values
		// keeps both and commit uses the later ones.
		for (SyncEntity e : sourceEntities) {
			addEntity(e);
		}
	}

	@Override
	public String getUrl() {
		if (isActive()) {
			return parentSyncId + "@" + recurrenceId.toMillis(false);
		}
		return syncId;
	}

	@Override
	public String getEtag() {
		return syncVersion;
	}

	@Override
	public boolean isReleasable() {
		return false;
	}

	@Override
	public String getDetail() {
		return this.parentSyncId;
	}

	@Override
	public boolean commit(SyncContext context) throws IOException {
		Logger.log("org.dmfs.tasks.Task", "committing " + syncId);
		// A deleted task skips the value gathering, and rowId is reset so later calls treat the
		// task as rowless.
		if (deleted) {
			TaskEditor operation = store.findById(rowId);
			operation.delete();
			operation.apply();
			dirty = false;
			deleted = false;
			rowId = -1;
		}
		else {
			// Defaults for values that are absent: the nulls clear their columns, and priority,
			// status and allDay write 0.
			Time dtStart = null;
			String duration = null;
			Time due = null;
			Time completedTime = null;
			Time createdTime = null;
			Time lastModifiedTime = null;
			String title = null;
			String description = null;
			String exdate = null;
			String rdate = null;
			String rrule = null;
			String location = null;
			Integer privacy = Privacy.Levels.DEFAULT;
			int priority = 0;
			Integer percent = null;
			int status = 0;
			int flags = 0;
			String timezone = null;
			int allDay = 0;
			String organizer = null;

			// Each value's own dirty or copied mark is cleared as it is folded in, and any mark
			// that was set makes the whole task dirty.
			for (SyncEntity entity : entities) {
				if (entity instanceof TextProperty) {
					TextProperty value = (TextProperty) entity;
					dirty |= value.dirty;
					value.dirty = false;
					if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(value.syncId)) {
						description = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(value.syncId)) {
						title = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(value.syncId)) {
						location = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(value.syncId)) {
						duration = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(value.syncId)) {
						timezone = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(value.syncId)) {
						rrule = value.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(value.syncId)) {
						organizer = value.value;
					}
				}
				else if (entity instanceof SyncTimeListEntity) {
					SyncTimeListEntity value = (SyncTimeListEntity) entity;
					dirty |= value.copied;
					value.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(value.id)) {
						exdate = DateTimeListEntity.formatList(value.times, "UTC");
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(value.id)) {
						rdate = DateTimeListEntity.formatList(value.times, "UTC");
					}
				}
				else if (entity instanceof SyncTimeEntity) {
					SyncTimeEntity value = (SyncTimeEntity) entity;
					dirty |= value.copied;
					value.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(value.id)) {
						dtStart = value.time;
						// allDay is OR-ed, so it ends up 1 if either start or due is all-day.
						allDay |= dtStart.allDay ? 1 : 0;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(value.id)) {
						due = value.time;
						allDay |= due.allDay ? 1 : 0;
					}
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(value.id)) {
						createdTime = value.time;
					}
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(value.id)) {
						completedTime = value.time;
					}
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(value.id)) {
						lastModifiedTime = value.time;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(value.id)) {
						recurrenceId = value.time;
					}
				}
				else if (entity instanceof SyncFlagEntity) {
					SyncFlagEntity value = (SyncFlagEntity) entity;
					dirty |= value.copied;
					value.copied = false;
					if ("x-pinned".equals(value.id)) {
						// Local flags holds only the pinned bit; the field flags keeps the other
						// stored bits.
						flags = value.value ? 1 : 0;
					}
				}
				else if (entity instanceof Reminder) {
					Reminder value = (Reminder) entity;
					dirty |= value.dirty;
					value.dirty = false;
					if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(value.syncId)) {
						privacy = value.minutes;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(value.syncId)) {
						status = value.minutes;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(value.syncId)) {
						priority = value.minutes;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(value.syncId)) {
						percent = value.minutes;
					}
				}
			}

			if (deleted) {
				TaskEditor operation = store.findById(rowId);
				operation.delete();
				operation.apply();
				dirty = false;
				deleted = false;
			}
			else if (dirty) {
				ContentProviderOperation.Builder operation;
				TaskEditor editor;
				// A task with a row is updated by row id; otherwise an editor is fetched by sync
				// id and used to insert.
				if (rowId != -1) {
					editor = store.findById(rowId);
					// For an exception instance the parent sync id goes into
					// original_instance_sync_id instead of _sync_id, chosen in TaskEditor by the
					// active flag.
					operation = editor.update(isActive() ? parentSyncId : syncId, syncVersion, isActive());
				}
				else {
					editor = store.findBySyncId(syncId);
					operation = editor.insert(isActive() ? parentSyncId : syncId, syncVersion, isActive());
				}


				operation.withValue("dtstart", dtStart == null ? null : dtStart.toMillis(false));
				// Due is written only when there is no duration; with a duration this operation
				// leaves the due column unset.
				if (duration == null)
					operation.withValue("due", due == null ? null : due.toMillis(false));
				if (duration != null)
				{
					// The duration text is parsed and stored in the form calculator.toString()
					// gives; if parsing fails the duration column is left unset and the rest still
					// commits.
					DurationCalculator calculator = new DurationCalculator();
					try {
						// keeps the ParseException catch below legal for the compiler
						if (false) {
							throw (ParseException) null;
						}
						calculator.parse(duration);
						operation.withValue("duration", calculator.toString());
						Logger.log("org.dmfs.tasks.Task", "writing duration "+calculator.toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				operation.withValue("created", createdTime == null ? null : createdTime.toMillis(false));
				operation.withValue("completed", completedTime == null ? null : completedTime.toMillis(false));
				operation.withValue("last_modified", lastModifiedTime == null ? null : lastModifiedTime.toMillis(false));
				operation.withValue("title", title);
				operation.withValue("description", description);
				operation.withValue("rrule", rrule);
				operation.withValue("rdate", rdate);
				operation.withValue("is_allday", allDay);
				Logger.log("org.dmfs.tasks.Task", "committing tz "+timezone);
				operation.withValue("tz", timezone);
				operation.withValue("location", location);
				operation.withValue("class", privacy);
				operation.withValue("priority", priority);
				operation.withValue("percent_complete", percent);

				operation.withValue("status", status);
				// Written only when the store reports the column; with stored flags 6 and pinned
				// true the value is 6 & ~1 | 1 = 7.
				if (store.hasPinnedColumn()) {
					// keep the other pinned bits, replace bit 0
					operation.withValue("pinned", this.flags & ~1 | flags);
				}
				Logger.log("org.dmfs.tasks.Task", "storing organizer " + organizer);
				operation.withValue("organizer", organizer);
				operation.withValue("exdate", exdate);
				// Exception instances also store their original start time, so recurrenceId must
				// be set for them by this point.
				if (isActive()) {
					operation.withValue("original_instance_time", recurrenceId.toMillis(false));
					operation.withValue("original_instance_allday", 0);
				}
				// Queues the operation and records its batch index, so a later update or delete on
				// this editor can refer back to it.
				editor.apply();
				dirty = false;
			}
			else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isActive() {
		return recurring;
	}

	@Override
	public void removeEntity(SyncEntity entity) {
		// Removal relies on the value's equals, as contains and remove use it.
		if (entities.contains(entity)) {
			entities.remove(entity);
		}
	}

	@Override
	public int getState() {
		return syncState;
	}

	@Override
	public boolean isUpToDate(SyncEntity entity) throws Exception {
		return syncState == 1 && isSameEntity(entity) && TextUtils.equals(syncVersion, ((StatusItem) entity).getEtag());
	}

	@Override
	public String getId() {
		if (isActive()) {
			Logger.log("org.dmfs.tasks.Task", "Task Source " + parentSyncId + "@" + recurrenceId.toMillis(false) + "     " + parentSyncId + " " + recurrenceId.year + "-" + recurrenceId.month + "-" + recurrenceId.monthDay + " " + recurrenceId.hour + ":" + recurrenceId.minute + ":" + recurrenceId.second);
			return parentSyncId + "@" + recurrenceId.toMillis(false);
		}
		return syncId;
	}

	@Override
	public String getProperty(String id) {
		return syncVersion;
	}

	@Override
	public SyncEntity[] getEntities() {
		return entities.toArray(new SyncEntity[] { });
	}

	@Override
	public boolean supportsFlags(int flags) {
		return (flags & 5) == flags;
	}

	/**
	 * Decides which entities the constructor, isSameEntity and isUpToDate accept.
	 */
	protected boolean isSupportedEntity(SyncEntity entity) {
		return entity instanceof StatusItem;
	}

	@Override
	public void preload(List<SyncEntity> by) {

	}

	/**
	 * Appended directly without addEntity's wrapping, so repeated ids are kept and commit uses the
	 * last.
	 */
	public void addIntValue(String id, int value)
	{
		entities.add(new Reminder(id, value));
	}

	public void addTextValue(String id, String value)
	{
		entities.add(new TextProperty(id, value));
	}

	@Override
	public void addRow(Cursor cursor)
	{
		// The tz column is mapped to an Olson id; the result is stored as a text value and also
		// used below to shift start and due.
		String timeZone = TimeZoneRegistry.toOlsonId(cursor.getString(cursor.getColumnIndex("tz")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timeZone);

		// Times are set from UTC millis here; the task's zone is applied once all columns are
		// read.
		Time dtStart = new Time("UTC");
		try
		{
			dtStart.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtStart);
		}
		catch (NumberFormatException e)
		{
			dtStart = null;
		}

		Time due = null;
		try
		{
			Time dueTime = new Time("UTC");
			dueTime.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("due"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", dueTime);
			due = dueTime;
		}
		catch (NumberFormatException e)
		{

		}

		try
		{
			Time completed = new Time("UTC");
			completed.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("completed"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
		}
		catch (NumberFormatException e)
		{

		}

		try
		{
			Time created = new Time("UTC");
			created.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("created"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", created);
		}
		catch (NumberFormatException e)
		{

		}

		try
		{
			Time last_modified = new Time("UTC");
			last_modified.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("last_modified"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", last_modified);
		}
		catch (NumberFormatException e)
		{

		}


		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", cursor.getString(cursor.getColumnIndex("duration")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", cursor.getString(cursor.getColumnIndex("organizer")));
		// Both time-list columns are parsed in UTC and always added, whatever the column holds.
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", DateTimeListEntity.parseList(cursor.getString(cursor.getColumnIndex("rdate")), "UTC"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("location")));
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", DateTimeListEntity.parseList(cursor.getString(cursor.getColumnIndex("exdate")), "UTC"));
		// Number columns are added only when not null, so commit falls back to its defaults for
		// missing ones: the privacy default, 0 for priority and status, null for percent.
		if (!cursor.isNull(cursor.getColumnIndex("class"))) {
			int idx = cursor.getColumnIndex("class");
			int value = cursor.getInt(idx);
			Logger.log("org.dmfs.tasks.Task", "loaded privacy from db: "+value);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", value);
		}
		if (!cursor.isNull(cursor.getColumnIndex("priority"))) {
			int idx = cursor.getColumnIndex("priority");
			int value = cursor.getInt(idx);
			Logger.log("org.dmfs.tasks.Task", "loaded prio from db: "+value);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", value);
		}

		if (!cursor.isNull(cursor.getColumnIndex("percent_complete"))) {
			int idx = cursor.getColumnIndex("percent_complete");
			int value = cursor.getInt(idx);
			Logger.log("org.dmfs.tasks.Task", "loaded pc from db: "+value);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", value);
		}

		if (!cursor.isNull(cursor.getColumnIndex("status"))) {
			int idx = cursor.getColumnIndex("status");
			int value = cursor.getInt(idx);
			Logger.log("org.dmfs.tasks.Task", "loaded status from db: "+value);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", value);
		}

		if (store.hasPinnedColumn()) {
			int idx = cursor.getColumnIndex("pinned");
			flags = cursor.getInt(idx);
			addBooleanValue("x-pinned", (flags & 1) != 0);
		}

		// All-day start and due keep their UTC fields; timed ones are switched into the task zone,
		// which keeps the instant and changes the field values.
		boolean allDay = cursor.getInt(cursor.getColumnIndex("is_allday")) != 0;
		if (allDay) {
			if (dtStart != null) {
				dtStart.allDay = true;
			}
			if (due != null) {
				due.allDay = true;
			}
		}
		else if (timeZone != null) {
			if (dtStart != null) {
				dtStart.switchTimezone(timeZone);
			}
			if (due != null) {
				due.switchTimezone(timeZone);
			}
		}

		// The recurrence id is read only for exception instances; a row that is not one but has
		// original_instance_time 0 is only logged.
		try {
			int idx = cursor.getColumnIndex("original_instance_time");
			if (!cursor.isNull(idx) && isActive()) {
				this.recurrenceId = new Time("UTC");
				this.recurrenceId.set(Long.parseLong(cursor.getString(idx)));
				idx = cursor.getColumnIndex("original_instance_allday");
				this.recurrenceId.allDay = cursor.getInt(idx) != 0;
				Logger.log("org.dmfs.tasks.Task", "orig "+cursor.getString(idx)+" allday "+allDay+" origallday "+this.recurrenceId.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
			}
			else if (!cursor.isNull(idx) && cursor.getLong(idx) == 0) {
				Logger.log("org.dmfs.tasks.Task", "originalInstanceTime with value 0 detected! Tasks is: '" + cursor.getString(cursor.getColumnIndex("title")) + "'");
			}
		}
		catch (NumberFormatException e) {

		}

	}

	public void addBooleanValue(String id, boolean value)
	{
		entities.add(new SyncFlagEntity(id, value));
	}

	public void addTimeValue(String id, Time time)
	{
		entities.add(new SyncTimeEntity(id, time));
	}

	public void addTimeListValue(String id, List<Time> values)
	{
		entities.add(new SyncTimeListEntity(id, values));
	}

}
