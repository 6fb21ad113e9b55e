package calendar.sync;

import android.text.format.Time;

import model.sync.TimeItem;
import model.SyncEntity;

/**
 * An implementation of {@link TimeItem} and {@link SyncEntity}
 */
public class SyncTimeEntity implements TimeItem
{
	public String id;
	public Time time;

	// the sync state of this entity
	int state = 5;

	// this flag indicates that the entity was copied into this one
	public boolean copied = false;


	/**
	 * Entities built from values keep state 5 and count as new until something is copied into
	 * them.
	 */
	public SyncTimeEntity(String id, Time time)
	{
		this.id = id;
		this.time = time;
	}


	/**
	 * Creates a copy of another {@link SyncEntity}.
	 *
	 * @param entity
	 *            the {@link SyncEntity} to copy
	 * @throws Exception
	 *             If any exception raises during copy.
	 */
	public SyncTimeEntity(SyncEntity entity) throws Exception
	{
		// If entity is not a TimeItem nothing is copied: id and time stay null and isNew stays
		// true.
		copyFrom(entity);
		// Set after copyFrom, so copies report state 6 even when nothing was copied.
		state = 6;
	}


	@Override
	public Time getTime()
	{
		return time;
	}


	@Override
	public boolean hasFlags(int flag)
	{
		return false;
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public boolean isReleasable()
	{
		return !copied;
	}


	/**
	 * Returns the state this entity was created in or has last been updated to.
	 */
	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public String getId()
	{
		return id;
	}


	@Override
	public String getProperty(String mimeType)
	{
		return null;
	}


	/**
	 * Requires id to be non-null; a candidate with a null id compares as different.
	 */
	@Override
	public boolean isSameEntity(SyncEntity candidate) throws Exception
	{
		// the other one has to be a TimeItem, too
		return isTimeEntity(candidate) && id.equals(candidate.getId());
	}


	/**
	 * Both times null counts as equal and exactly one null as different. The casts are reached
	 * only after isSameEntity proved the candidate a TimeItem.
	 */
	@Override
	public boolean isUpToDate(SyncEntity candidate) throws Exception
	{
		// the other one has to be a SyncTimeEntity, too
		if (isSameEntity(candidate))
		{
			// time
			if (time != null || ((TimeItem) candidate).getTime() != null)
			{
				// at least one of the entries has a time set
				if (time == null || !time.equals(((TimeItem) candidate).getTime()))
				{
					// one time is null, or the entries are not equal
					return false;
				}
			}
			// all tested values were equal
			return true;
		}
		return false;
	}


	/**
	 * Default implementation of {@link #copyFrom(SyncEntity)}. Simply calls {@link #isTimeEntity(SyncEntity)} and conditionally copies
	 * the data.
	 *
	 * @param other
	 *            the {@link SyncEntity} to copy from
	 */
	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		// check if we are able to copy
		if (isTimeEntity(other))
		{
			time = ((TimeItem) other).getTime();
			id = other.getId();
			copied = true;
		}
	}


	/**
	 * Tests if another {@link SyncEntity} is an instance of this class and may therefore be copied into or from this {@link SyncEntity}
	 *
	 * @param candidate
	 *            the {@link SyncEntity} we are interested in
	 * @return <code>true</code> if this {@link SyncEntity} is an instance of {@link TimeItem} , <code>false</code> otherwise.
	 */
	public boolean isTimeEntity(SyncEntity candidate)
	{
		return candidate instanceof TimeItem;
	}

}
