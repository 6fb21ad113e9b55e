package calendar.sync;

import model.sync.FlagItem;
import model.SyncEntity;

/**
 * An implementation of {@link FlagItem} and {@link SyncEntity}
 */
public class SyncFlagEntity implements FlagItem
{
	public String id;
	public boolean value;

	// the sync state of this entity
	int state = 5;

	// this flag indicates that the entity was copied into this one
	public boolean copied = false;


	/**
	 * Entities built from values keep state 5 and stay new until something is copied into them.
	 */
	public SyncFlagEntity(String id, boolean value)
	{
		this.id = id;
		this.value = value;
	}


	/**
	 * Creates a copy of another {@link SyncEntity}.
	 * 
	 * @param entity
	 *            the {@link SyncEntity} to copy
	 * @throws Exception
	 *             If any exception raises during copy.
	 */
	public SyncFlagEntity(SyncEntity entity) throws Exception
	{
		// A candidate that is not a FlagItem copies nothing: id stays null, value false, and isNew
		// true.
		copyFrom(entity);
		// Set after copyFrom, so copies report state 6 even when nothing was copied.
		state = 6;
	}


	@Override
	public boolean isEnabled()
	{
		return value;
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
		// the other one has to be a FlagItem, too
		return isFlagEntity(candidate) && id.equals(candidate.getId());
	}


	/**
	 * The cast is reached only after isSameEntity proved the candidate a FlagItem.
	 */
	@Override
	public boolean isUpToDate(SyncEntity candidate) throws Exception
	{
		// the other one has to be a SyncFlagEntity, too
		return isSameEntity(candidate) && (value == ((FlagItem) candidate).isEnabled());
	}


	/**
	 * Default implementation of {@link #copyFrom(SyncEntity)}. Simply calls {@link #isFlagEntity(SyncEntity)} and conditionally copies the
	 * data.
	 * 
	 * @param other
	 *            the {@link SyncEntity} to copy from
	 */
	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		// check if we are able to copy
		if (isFlagEntity(other))
		{
			value = ((FlagItem) other).isEnabled();
			id = other.getId();
			copied = true;
		}
	}


	/**
	 * Tests if another {@link SyncEntity} is an instance of this class and may therefore be copied into or from this {@link SyncEntity}
	 * 
	 * @param candidate
	 *            the {@link SyncEntity} we are interested in
	 * @return <code>true</code> if this {@link SyncEntity} is an instance of {@link FlagItem} , <code>false</code> otherwise.
	 */
	public boolean isFlagEntity(SyncEntity candidate)
	{
		return candidate instanceof FlagItem;
	}

}
