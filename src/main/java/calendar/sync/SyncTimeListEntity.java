package calendar.sync;

import android.text.format.Time;

import model.sync.TimeListItem;
import model.SyncEntity;

import java.util.List;

/**
 * An implementation of {@link TimeListItem} and {@link SyncEntity}
 */
public class SyncTimeListEntity implements TimeListItem
{
	public String id;
	public List<Time> times;

	// the sync state of this entity
	int state = 5;

	// this flag indicates that the entity was copied into this one
	public boolean copied = false;


	/**
	 * Entities built from values keep state 5 and count as new until something is copied into
	 * them.
	 */
	public SyncTimeListEntity(String id, List<Time> times)
	{
		this.id = id;
		this.times = times;
	}


	/**
	 * Creates a copy of another {@link SyncEntity}.
	 * 
	 * @param entity
	 *            the {@link SyncEntity} to copy
	 * @throws Exception
	 *             If any exception raises during copy.
	 */
	public SyncTimeListEntity(SyncEntity entity) throws Exception
	{
		// If entity is not a TimeListItem nothing is copied: id and times stay null and isNew
		// stays true.
		copyFrom(entity);
		// Set after copyFrom, so copies report state 6 even when nothing was copied.
		state = 6;
	}


	@Override
	public List<Time> getTimes()
	{
		return times;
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
		// the other one has to be a TimeListItem, too
		return isTimeListEntity(candidate) && id.equals(candidate.getId());
	}


	/**
	 * A null list on both sides counts as equal and one null as different. Otherwise List.equals
	 * compares the elements in order.
	 */
	@Override
	public boolean isUpToDate(SyncEntity candidate) throws Exception
	{
		// the other one has to be a SyncTimeListEntity, too
		if (isSameEntity(candidate))
		{
			// time
			if (times != null || ((TimeListItem) candidate).getTimes() != null)
			{
				// at least one of the entries has a time set
				if (times == null || !times.equals(((TimeListItem) candidate).getTimes()))
				{
					// one time list is null, or the entries are not equal
					return false;
				}
			}
			// all tested values were equal
			return true;
		}
		return false;
	}


	/**
	 * Default implementation of {@link #copyFrom(SyncEntity)}. Simply calls {@link #isTimeListEntity(SyncEntity)} and conditionally copies the
	 * data.
	 * 
	 * @param other
	 *            the {@link SyncEntity} to copy from
	 */
	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		// check if we are able to copy
		if (isTimeListEntity(other))
		{
			times = ((TimeListItem) other).getTimes();
			id = other.getId();
			copied = true;
		}
	}


	/**
	 * Tests if another {@link SyncEntity} is an instance of this class and may therefore be copied into or from this {@link SyncEntity}
	 * 
	 * @param candidate
	 *            the {@link SyncEntity} we are interested in
	 * @return <code>true</code> if this {@link SyncEntity} is an instance of {@link TimeListItem} , <code>false</code> otherwise.
	 */
	public boolean isTimeListEntity(SyncEntity candidate)
	{
		return candidate instanceof TimeListItem;
	}

}
