package calendar.sync;

import android.database.Cursor;

import caldav.sync.CalDavSyncAdapter;
import logging.Logger;
import model.sync.MethodEntry;
import model.SyncEntity;

import java.io.IOException;

/**
 * An implementation of {@link MethodEntry} and {@link SyncEntity}
 */
public class SyncAlarmEntity implements MethodEntry
{
	private long eventId = -1;
	private int method;
	private int minutes = 0;

	protected boolean removed = false;
	protected boolean dirty = false;
	protected int source;


	/**
	 * Method -1 keeps writeChanges from queueing any insert or delete until a real method is
	 * copied in.
	 */
	public SyncAlarmEntity()
	{
		// initialize method with an invalid value to prevent inserts/updates without initialized method
		method = -1;
		source = 2;
	}


	public SyncAlarmEntity(Cursor cursor)
	{
		// readFields must run first, because the source test uses the minutes it loads.
		readFields(cursor);
		// mark alarm with value of 0 for delete operation
		source = (this.minutes == 0 && CalDavSyncAdapter.removeZeroAlarms ? 4 : 5);
	}


	/**
	 * Creates a copy of another {@link SyncEntity}.
	 * 
	 * @param other
	 *            The {@link SyncEntity} to copy
	 */
	public SyncAlarmEntity(SyncEntity other)
	{
		copyFrom(other);
		source = 6;
	}


	/**
	 * flag & 0 is always 0, so this returns true only for flag 0.
	 */
	@Override
	public boolean hasFlags(int flag)
	{
		// return true if this flag is set, no flags are currently supported
		return (flag & 0) == flag;
	}


	@Override
	public int getMethod()
	{
		return method;
	}


	@Override
	public int getStatus()
	{
		return minutes;
	}


	/**
	 * We use the alarm timing as id
	 */
	@Override
	public String getId()
	{
		// Example: method 1 and 15 minutes give the prefix followed by "1x15". Alarms with equal
		// method and minutes share one id.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(minutes);
	}


	/**
	 * This always returns null. Use {@link MethodEntry} interface methods instead.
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
		return source;
	}

	@Override
	public boolean isSameEntity(SyncEntity candidate) throws Exception
	{
		return isAlarmEntity(candidate) && getId().equals(candidate.getId());
	}


	@Override
	public boolean isUpToDate(SyncEntity candidate) throws Exception
	{
		// ask isSameEntity first, then test value
		return isSameEntity(candidate) && (((MethodEntry) candidate).getMethod() == method);
	}


	/**
	 * Only a MethodEntry is copied and marks the entity dirty; anything else leaves it unchanged.
	 */
	@Override
	public void copyFrom(SyncEntity other)
	{
		if (isAlarmEntity(other))
		{
			MethodEntry otherE = (MethodEntry) other;
			this.method = otherE.getMethod();
			this.minutes = otherE.getStatus();
			dirty = true;
		}
	}


	protected boolean isAlarmEntity(SyncEntity candidate)
	{
		return candidate instanceof MethodEntry;
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}


	protected void readFields(Cursor cursor)
	{
		eventId = cursor.getLong(cursor.getColumnIndex("_id"));
		minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
		method = cursor.getInt(cursor.getColumnIndex("method"));
	}


	public void markRemoved()
	{
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "removing alarm");
		removed = true;
	}


	/**
	 * A removal takes precedence over pending changes. Returns true when a removal or change was
	 * handled, even if method -1 queued nothing; the flag is cleared either way.
	 */
	public boolean writeChanges(AlarmOperations op) throws IOException
	{
		if (removed)
		{
			if (method != -1)
			{
				// eventId holds the _id column read from the cursor and is used here as the alarm
				// row id.
				op.setAlarmId(eventId);
				op.deleteAlarm();
				op.applyBatch();
			}
			removed = false;
			return true;
		}
		else if (dirty)
		{
			// do we have already an existing alarm?
			if (eventId == -1)
			{
				// no, it's a new one
				if (method != -1)
				{
					op.insertAlarm(minutes, method);
					op.applyBatch();
				}
			}
			else
			{
				// yes
				if (method != -1) // do not delete alarms if local value is not set
				{
					// deleteAlarm resets the alarm id to -1, which insertAlarm requires. The alarm
					// is replaced by a delete followed by an insert, each its own batch entry.
					op.setAlarmId(eventId);
					op.deleteAlarm();
					op.applyBatch();
					op.insertAlarm(minutes, method);
					op.applyBatch();
				}
			}
			dirty = false;
			return true;
		}
		return false;
	}
}
