package model;

/**
 * An item taking part in a sync: a calendar resource, an event, a task, an alarm, an attendee, a contact or one of its rows.
 * <p>
 * The sync engine ({@link sync.SyncRunner}) matches the items of two {@link sync.SyncSource}s by {@link #isSameEntity(SyncEntity)}, copies the changed
 * side over the other one with {@link #copyFrom(SyncEntity)} and uses {@link #getState()} to tell what happened to an item since the last sync.
 * <p>
 * States: 1 unchanged (synced), 2 changed locally, 3 changed remotely, 4 removed, 5 added remotely, 6 created (not committed yet).
 */
public interface SyncEntity
{
	/**
	 * The key that identifies this item among its siblings (the href of a remote resource, the sync id of a local one, a key made of the values for
	 * children).
	 */
	String getId() throws Exception;


	/**
	 * The version of this item (an ETag), or {@code null}.
	 */
	String getEtag();


	/**
	 * A named extra value of this item, or {@code null}.
	 */
	String getProperty(String name);


	/**
	 * The sync state of this item.
	 */
	int getState();


	/**
	 * Whether this item can take the given flags (a bit mask of the sync mode).
	 */
	boolean hasFlags(int flags);


	/**
	 * Whether the given item stands for the same thing as this one.
	 */
	boolean isSameEntity(SyncEntity other) throws Exception;


	/**
	 * Whether the given item is the same as this one and has the same values.
	 */
	boolean isUpToDate(SyncEntity other) throws Exception;


	/**
	 * Take the values of the given item.
	 */
	void copyFrom(SyncEntity other) throws Exception;


	/**
	 * Frees what this item holds if it has nothing left to write. Returns whether it did.
	 */
	boolean isReleasable();
}
