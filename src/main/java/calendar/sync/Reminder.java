/*
 * Represents a reminder as a sync entity: an id plus a minute count, with the minutes exposed as
 * the NumberItem version. Two reminders are the same entity when their ids are equal, and they are
 * up to date when their minutes also agree. Copying from another NumberItem marks the reminder
 * dirty, which makes it non-releasable. state is 5 by default and 6 for copies.
 */
package calendar.sync;

import model.SyncEntity;
import model.sync.NumberItem;

/**
 * Class to manage reminders.
 */
public class Reminder implements NumberItem
{
	public int minutes;
	public String syncId;
	int state = 5;
	/**
	 * Set only by copyFrom; nothing in this class clears it.
	 */
	public boolean dirty = false;


	public Reminder(String alarmId, int minutes)
	{
		this.syncId = alarmId;
		this.minutes = minutes;
	}


	public Reminder(SyncEntity otherEntity) throws Exception
	{
		copyFrom(otherEntity);
		state = 6;
	}


	@Override
	public boolean hasFlags(int mask)
	{
		return false;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		// syncId must be non-null here, or equals throws a NullPointerException.
		return isCompatible(other) //
			&& syncId.equals(other.getId());
	}


	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		// Incompatible entities are ignored, so the copy constructor then leaves a null syncId, 0
		// minutes and dirty false.
		if (isCompatible(other))
		{
			this.minutes = ((NumberItem) other).getVersion();
			this.syncId = other.getId();
			dirty = true;
		}
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public boolean isReleasable()
	{
		return !dirty;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		return isSameEntity(other) && minutes == ((NumberItem) other).getVersion();
	}


	@Override
	public String getId()
	{
		return syncId;
	}


	@Override
	public String getProperty(String syncTargetId)
	{
		return null;
	}


	/**
	 * Tells if the given entity is of compatible type.
	 *
	 * @param otherEntity
	 *            The entity to compare.
	 * @return <code>true</code> if the given item is of type {@link NumberItem}, <code>false</code> otherwise.
	 */
	public boolean isCompatible(SyncEntity otherEntity)
	{
		return otherEntity instanceof NumberItem;
	}


	@Override
	public int getVersion()
	{
		return minutes;
	}

}
