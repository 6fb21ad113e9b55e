/*
 * Holds the dirty and deleted flags that subclass writeTo methods consume, and the sync state
 * reported by getState. The copying constructor checks isSupported and then calls the subclass
 * copyFrom while the superclass constructor is still running.
 */
package app.sync.vcard;

import exceptions.PropertyNotFoundException;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * VcardEntry base class
 * 
 *
 */
public abstract class SyncEntity implements model.SyncEntity
{
	/**
	 * This value stays for entries parsed from a vCard. The model.SyncEntity constructor replaces it.
	 */
	protected int syncState = 5;
	protected boolean dirty = false;
	protected boolean deleted = false;

	protected SyncEntity()
	{
	}

	protected SyncEntity(model.SyncEntity match) throws Exception
	{
		if (!this.isSupported(match))
		{
			throw new RuntimeException("incompatible syncClass");
		}
		// Entities built by copying get state 6 instead of the parsed default.
		syncState = 6;
		copyFrom(match);
	}

	protected abstract boolean isSupported(model.SyncEntity match);

	public abstract boolean writeTo(VCard vcard) throws VCardException, PropertyNotFoundException;

	@Override
	public boolean hasFlags(int flag)
	{
		// Only a flag of 0 returns true, because any set bit is cleared by the mask and fails the
		// comparison.
		return (flag & 0) == flag;
	}

	@Override
	public String getEtag()
	{
		return null;
	}

	@Override
	public boolean isReleasable()
	{
		return !dirty && !deleted;
	}

	@Override
	public int getState()
	{
		return syncState;
	}

	public void markDeleted()
	{
		deleted = true;
		// Setting dirty as well keeps the entity unreleasable until writeTo removes its
		// properties.
		dirty = true;
	}

	public void readLabel(TextEntity labelEntity)
	{
		// dummy
	}

	@Override
	public String getProperty(String param)
	{
		return null;
	}
}
