/*
 * Store contract used by TaskContainer: processTask and processTaskLater receive a row id with a
 * CursorRowHandler, and isInList takes list and task ids.
 */
package sync;

public interface TaskStore {
	public boolean processTask(long rowId, CursorRowHandler rowHandler);

	public boolean processTaskLater(long rowId, CursorRowHandler rowHandler);

	public boolean isInList(long listId, long taskId);

	public boolean hasPendingChanges();

	public TaskEditor findBySyncId(String syncId);

	public TaskEditor findById(long rowId);

	public boolean hasPinnedColumn();
}
