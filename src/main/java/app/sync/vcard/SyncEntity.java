package app.sync.vcard;

import nd.PropertyNotFoundException;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * VcardEntry base class
 * 
 *
 */
public abstract class SyncEntity implements Syncable
{
	/**
	 * This value stays for entries parsed from a vCard. The Syncable constructor replaces it.
	 */
	protected int syncState = 5;
	protected boolean dirty = false;
	protected boolean deleted = false;

	protected SyncEntity()
	{
	}

	protected SyncEntity(Syncable match) throws Exception
	{
		// This runs before subclass field initializers. isSupported must not read subclass fields.
		// Any field copyFrom assigns must have no initializer, or the copied value is reset after
		// this constructor returns.
		if (!this.isSupported(match))
		{
			throw new RuntimeException("incompatible syncClass");
		}
		syncState = 6;
		copyFrom(match);
	}

	protected abstract boolean isSupported(Syncable match);

	public abstract boolean writeTo(VCard vcard) throws VCardException, PropertyNotFoundException;

	@Override
	public boolean isFlagSet(int flag)
	{
		// True only for flag 0. Every nonzero flag gives false.
		return (flag & 0) == flag;
	}

	@Override
	public String getSubType()
	{
		return null;
	}

	@Override
	public boolean isUnchanged()
	{
		return !dirty && !deleted;
	}

	@Override
	public int getSyncState()
	{
		return syncState;
	}

	/**
	 * Both flags are set so that isUnchanged turns false and writeTo takes its deleted branch.
	 */
	public void markDeleted()
	{
		deleted = true;
		dirty = true;
	}

	public void readLabel(TextEntity labelEntity)
	{
		// dummy
	}

	@Override
	public String getParameter(String param)
	{
		return null;
	}
}
