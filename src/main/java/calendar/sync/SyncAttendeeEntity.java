/*
 * Holds one calendar attendee as a sync entity, loaded from an attendee cursor row (state 5) or
 * copied from another NamedItem (state 6, marked dirty). Matching uses an id built from the email,
 * and isUpToDate then compares name, type and status. markRemoved or a copy records a pending
 * change, and writeChanges turns it into delete and insert operations queued through an
 * AttendeeOperations, then clears the flag.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import caldav.sync.CalDavSyncAdapter;
import logging.Logger;
import model.sync.NamedItem;
import model.SyncEntity;

import java.io.IOException;

/**
 * An implementation of {@link NamedItem} and {@link SyncEntity}
 */
public class SyncAttendeeEntity implements NamedItem
{
	private String name;
	private String email;
	private Integer type = null;
	private Integer status = null;
	private Integer relationship = null;
	/**
	 * Row _id from the cursor; -1 means no stored row, so writeChanges inserts without deleting
	 * first.
	 */
	private long id = -1;

	protected boolean removed = false;
	protected boolean dirty = false;
	protected int state;


	public SyncAttendeeEntity(Cursor cursor)
	{
		readFields(cursor);
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + id + "  " + name + "   " + email + "   " + type + "  " + status + "  "
				+ relationship);
		state = 5;
	}


	/**
	 * Creates a copy of another {@link SyncEntity}.
	 * 
	 * @param entity
	 *            The {@link SyncEntity} to copy
	 */
	public SyncAttendeeEntity(SyncEntity entity)
	{
		copyFrom(entity);
		// Set after copyFrom returns, so it applies even when the source was not a NamedItem and
		// nothing was copied.
		state = 6;
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee copied: " + id + "  " + name + "   " + email + "   " + type + "  " + status + "  "
				+ relationship);
	}


	/**
	 * Masking with 0 always gives 0, so only a flag of 0 reports true; for example, 0x2 & 0 is 0,
	 * not 0x2.
	 */
	@Override
	public boolean hasFlags(int flag)
	{
		// return true if this flag is set, no flags are currently supported
		return (flag & 0) == flag;
	}


	@Override
	public Integer getLimit()
	{
		return type;
	}


	@Override
	public Integer getIndex()
	{
		return status;
	}


	@Override
	public Integer getOffset()
	{
		return relationship;
	}


	@Override
	public String getLabel()
	{
		return email;
	}


	@Override
	public String getName()
	{
		return name;
	}


	/**
	 * We use the email as id
	 */
	@Override
	public String getId()
	{
		// Attendees with equal emails count as the same entity in isSameEntity, whatever their
		// name or type.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}


	/**
	 * This always returns null. Use {@link NamedItem} interface methods instead.
	 */
	@Override
	public String getProperty(String mimetype)
	{
		// we do not have a value
		return null;
	}


	/**
	 * Returns null, cause we do not have any extra information.
	 */
	@Override
	public String getEtag()
	{
		// we do not have any extra information
		return null;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isSameEntity(SyncEntity candidate) throws Exception
	{
		return isAttendeeEntity(candidate) && getId().equals(candidate.getId());
	}


	@Override
	public boolean isUpToDate(SyncEntity candidate) throws Exception
	{
		// ask isSameEntity first, then test value
		if (isSameEntity(candidate))
		{
			NamedItem cand = (NamedItem) candidate;
			// A null type matches only a null limit, so type null against limit 1 is not up to
			// date; relationship is not compared.
			return TextUtils.equals(cand.getName(), name) && (type != null && type.equals(cand.getLimit()) || type == null && cand.getLimit() == null)
					&& (status != null && status.equals(cand.getIndex()) || status == null && cand.getIndex() == null);
		}
		return false;
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		// A candidate that is not a NamedItem leaves every field untouched and dirty false.
		if (isAttendeeEntity(other))
		{
			NamedItem item = (NamedItem) other;
			this.name = item.getName();
			this.email = item.getLabel();
			this.type = item.getLimit();
			this.status = item.getIndex();
			this.relationship = item.getOffset();
			dirty = true;
		}
	}


	protected boolean isAttendeeEntity(SyncEntity candidate)
	{
		return candidate instanceof NamedItem;
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}


	protected void readFields(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("attendeeName"));
		email = cursor.getString(cursor.getColumnIndex("attendeeEmail"));
		// Nullable integer columns stay null when the cell is NULL instead of being read with
		// getInt.
		if (!cursor.isNull(cursor.getColumnIndex("attendeeType")))
		{
			type = cursor.getInt(cursor.getColumnIndex("attendeeType"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeStatus")))
		{
			status = cursor.getInt(cursor.getColumnIndex("attendeeStatus"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeRelationship")))
		{
			relationship = cursor.getInt(cursor.getColumnIndex("attendeeRelationship"));
		}
	}


	public boolean isPendingRemoval()
	{
		return removed || state == 4;
	}


	public void markRemoved()
	{
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
		removed = true;
	}


	public boolean writeChanges(AttendeeOperations op) throws IOException
	{
		// With attendee sync off, pending removed or dirty flags are kept and nothing is queued.
		if (!CalDavSyncAdapter.syncAttendees)
		{
			return false;
		}

		// Removal wins over an update: a removed and dirty attendee is only deleted, and dirty
		// stays set.
		if (removed)
		{
			// If id is -1, deleteAttendee falls back to the op's last applied result index and
			// throws IOException when there is none.
			op.setAttendeeId(id);
			op.deleteAttendee();
			op.applyBatch();
			Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
			removed = false;
			return true;
		}
		else if (dirty)
		{
			// do we have already an existing attendee?
			if (id != -1)
			{
				// yes, so remove it first!
				op.setAttendeeId(id);
				op.deleteAttendee();
				op.applyBatch();
			}

			// A delete above resets the op's attendee id to -1, which newInsert requires; without
			// it, newInsert throws "reference already set".
			ContentProviderOperation.Builder builder = op.newInsert();
			builder.withValue("attendeeEmail", email);
			builder.withValue("attendeeName", name);
			builder.withValue("attendeeRelationship", relationship);
			builder.withValue("attendeeStatus", status);
			builder.withValue("attendeeType", type);
			// applyBatch builds the builder, so every value must be set before this call to be
			// part of the insert.
			op.applyBatch();
			Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee committed");
			dirty = false;
			return true;
		}
		return false;
	}
}
