package app.contacts.entity;

import java.io.IOException;

import app.contacts.RawContactEditor;
import sync.SyncContext;
import model.SyncEntity;

/**
 * Base type for contact entries.
 */
public abstract class ContactEntry implements SyncEntity
{

	/**
	 * The row id of this entry or -1 if the entry is new and hasn't been created yet.
	 */
	protected long rowId = -1;

	/**
	 * The sync status of this entry.
	 */
	protected int syncStatus = 5;

	/**
	 * If this is true the entry must be updated.
	 */
	protected boolean dirty = false;

	/**
	 * If this is true the entry must be deleted.
	 */
	protected boolean deleted = false;


	protected ContactEntry()
	{

	}


	/**
	 * Copies another entity into a new entry; rowId -1 makes queueOperation insert a row instead
	 * of updating one. Throws IOException when isSameType rejects the other entity.
	 */
	protected ContactEntry(SyncEntity other) throws Exception
	{
		if (isSameType(other))
		{
			syncStatus = 6;
			rowId = -1;
			// copyFrom runs before the subclass's field initializers, so fields it sets must not
			// have initializers or they would be overwritten.
			copyFrom(other);
		}
		else
		{
			throw new IOException("incompatible syncClass");
		}
	}


	@Override
	public boolean hasFlags(int flags)
	{
		// True only for flags 0: hasFlags(0) is true, hasFlags(1) is false.
		return (flags & 0) == flags;
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}


	@Override
	public int getState()
	{
		return syncStatus;
	}


	@Override
	public String getProperty(String name)
	{
		return null;
	}


	/**
	 * Queues the operations that apply the changes of this entry.
	 * 
	 * @param rawContact
	 *            The raw contact to add the operations to.
	 * @param syncContext
	 *            The current sync context.
	 * @return <code>true</code> if an operation has been queued.
	 * @throws IOException
	 */
	public abstract boolean queueOperation(RawContactEditor rawContact, SyncContext syncContext) throws IOException;


	protected abstract boolean isSameType(SyncEntity other);


	/**
	 * @return <code>true</code> if there are unsynchronized changes.
	 */
	public boolean isDirty()
	{
		return dirty;
	}


	/**
	 * Mark this entry as deleted, don't actually delete it until the changes have been synchronized.
	 */
	public void markDeleted()
	{
		// Setting dirty too makes queueOperation pick up the deletion.
		deleted = true;
		dirty = true;
	}
}
