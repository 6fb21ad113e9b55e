/*
 * Holds a sync container and its child tasks, built either from a cursor row through a TaskStore
 * or from another SyncEntity. When built from a cursor, readRow derives the metadata and state,
 * and unless the state is 1 the store is asked at once to pass child rows back through addRow;
 * otherwise getEntities loads them on first use. copyFrom, removeEntity and markForRemoval mark
 * children deleted rather than dropping them. commit hands the sync context to every child and
 * returns true while removing or when any child commit returns true.
 */
package sync;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Logger;
import model.sync.ContainerItem;
import model.sync.StatusItem;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;

public class TaskContainer implements ContainerItem, CursorRowHandler, SyncSource {
	/**
	 * Filled by addRow (store callbacks) and addEntity; every element is cast to Task elsewhere in
	 * this class.
	 */
	private ArrayList<StatusItem> children = new ArrayList<StatusItem>();
	private String syncId;
	private String syncVersion;
	private int state;
	private TaskStore store;
	/**
	 * Stays -1 unless readRow ran, and loadChildren does nothing while it is -1, e.g. for
	 * containers built from a SyncEntity.
	 */
	private long rowId = -1;
	/**
	 * Set by markForRemoval and cleared by the next commit, which then takes the removal branch
	 * once.
	 */
	private boolean removing = false;
	private boolean childrenLoaded = false;
	private boolean fromOriginalInstance = false;

	public TaskContainer(Cursor listRow, TaskStore store) {
		this.store = store;
		readRow(listRow);
		// readRow yields 1 only for a row with a sync id that is not deleted, not dirty and not
		// reported by isInList; those containers defer child loading to getEntities.
		if (state != 1) {
			Logger.debug("org.dmfs.tasks.ListEntity", "loading task data for " + syncId);
			loadChildren();
		}

	}

	/**
	 * Load all tasks in this container from the store.
	 */
	private void loadChildren() {
		// childrenLoaded is set from processTaskLater for rows not taken from an original
		// instance, and after processTask for rows taken from one; processTask runs either way.
		if (!childrenLoaded && rowId != -1) {
			if (!fromOriginalInstance) {
				childrenLoaded = store.processTaskLater(rowId, this);
			}
			store.processTask(rowId, this);
			if (fromOriginalInstance) {
				childrenLoaded = true;
			}
		}
	}

	/**
	 * rowId stays -1 here, so the children come only from the entity passed to copyFrom.
	 */
	public TaskContainer(SyncEntity entity, TaskStore store) throws Exception {
		if (!isCompatible(entity)) {
			throw new IOException("incompatible syncClass");
		}
		this.state = 6;
		this.syncId = entity.getId();
		this.syncVersion = entity.getEtag();
		this.store = store;
		// copyFrom calls getEntities, which with rowId -1 loads nothing, so only the other
		// container's children are added.
		copyFrom(entity);
		Logger.debug("org.dmfs.tasks.ListEntity", "create task container " + syncId);
	}

	@Override
	public SyncEntity findMatching(SyncEntity other) throws Exception {
		// Scans the current list without triggering a load; returns the first match or null.
		for (SyncEntity e : children) {
			if (e.isSameEntity(other)) {
				return e;
			}
		}

		return null;
	}

	@Override
	public SyncEntity addEntity(SyncEntity other) throws Exception {
		// Entities that are not StatusItems are skipped with a null result; the others are wrapped
		// in a new Task bound to this store.
		if (other instanceof StatusItem) {
			Task e = new Task(other, store);
			children.add(e);
			return e;
		}
		return null;
	}

	@Override
	public boolean hasFlags(int flags) {
		// True only when flags has no bit but 0x2: 0x2 and 0 pass, 0x3 fails.
		return (flags & 0x2) == flags;
	}

	@Override
	public void onEtagUpdated(String id, String version) throws IOException {
		// With an unchanged version the id is left as is too, and children are not touched.
		if (!TextUtils.equals(this.syncVersion, version)) {
			this.syncVersion = version;
			this.syncId = id;
			for (StatusItem item : children) {
				((Task) item).onEtagUpdated(id, version);
			}
		}
	}

	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception {
		return isCompatible(other) && TextUtils.equals(this.getId(), other.getId());
	}

	/**
	 * Copy all relevant attributes from another task container. This marks all
	 * subtasks that are already present as deleted.
	 */
	@Override
	public void copyFrom(SyncEntity other) throws Exception {
		if (!(other instanceof ContainerItem)) {
			throw new IOException("incompatible syncclass");
		}
		ContainerItem c = (ContainerItem) other;
		// first delete all items
		for (SyncEntity e : getEntities()) {
			((Task) e).markDeleted();
		}

		// Old Task objects stay in the list marked deleted while the other container's children
		// are appended after them, so a following commit sees both.
		for (SyncEntity e : c.getChildren()) {
			addEntity(e);
		}

		this.syncId = c.getId();
		this.syncVersion = c.getEtag();
	}

	@Override
	public String getUrl() {
		return this.syncId;
	}

	@Override
	public String getEtag() {
		return this.syncVersion;
	}

	@Override
	public boolean isReleasable() {
		return false;
	}

	@Override
	public void setTag(String tag) {
		// ignore, not used here
	}

	@Override
	public boolean commit(SyncContext context) throws IOException {
		// The children's commit results are ignored here; the result is always true and the flag
		// is reset so later commits report real changes.
		if (removing) {
			for (StatusItem e : children) {
				((Task) e).commit(context);
			}
			removing = false;
			return true;
		} else {
			boolean modified = false;
			for (SyncEntity e : children) {
				// The non-short-circuit |= keeps committing every child after the first one that
				// reports a change.
				modified |= ((Task) e).commit(context);
			}
			return modified;
		}
	}

	@Override
	public void removeEntity(SyncEntity child) {
		// A child not held in this list is ignored.
		if (children.contains(child)) {
			((Task) child).markDeleted();
		}
	}

	@Override
	public int getState() {
		return this.state;
	}

	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception {
		// Needs state 1, a matching id and an equal etag; any other state counts as out of date.
		return this.state == 1 && isSameEntity(other)
			&& TextUtils.equals(syncVersion, ((StatusItem) other).getEtag());
	}

	@Override
	public String getId() {
		return syncId;
	}

	@Override
	public String getProperty(String uid) {
		return syncVersion;
	}

	@Override
	public SyncEntity[] getEntities() {
		// loadChildren checks childrenLoaded as well, so repeat calls after a load cost nothing.
		if (!this.childrenLoaded) {
			loadChildren();
		}
		// Returns an array copy, so callers changing it do not alter the list.
		return children.toArray(new Task[children.size()]);
	}

	@Override
	public boolean supportsFlags(int mask) {
		// Only bits 1 and 8 are allowed: mask 9 or 8 passes, mask 2 fails.
		return (mask & 9) == mask;
	}

	@Override
	public Set<SyncEntity> getChildren() {
		HashSet<SyncEntity> set = new HashSet<SyncEntity>();
		set.addAll(children);
		return set;
	}

	@Override
	public void preload(List<SyncEntity> childSet) {
	}

	/**
	 * Read the metadata of this container from the current row of the cursor.
	 */
	@Override
	public void readRow(Cursor cursor) {
		// Each column is looked up by name, so the cursor must provide _id, _sync_id,
		// sync_version, _deleted, _dirty, original_instance_sync_id and list_id.
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));
		boolean deleted = cursor.getInt(cursor.getColumnIndex("_deleted")) != 0;
		boolean dirty = (cursor.getInt(cursor.getColumnIndex("_dirty")) != 0) && !deleted;
		// Rows without their own sync id fall back to the original instance's id;
		// fromOriginalInstance is true only when that fallback gives a non-empty id.
		if (TextUtils.isEmpty(syncId)) {
			syncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));
			fromOriginalInstance = !TextUtils.isEmpty(syncId);
		}

		// Traced in order: deleted gives 4; else an empty id gives 2; else dirty or
		// isInList(list_id, rowId) gives 3; else 1. isInList is only queried for rows that reach
		// that last test.
		state = deleted ? 4 : TextUtils.isEmpty(syncId) ? 2 : dirty
			|| store.isInList(cursor.getLong(cursor.getColumnIndex("list_id")), rowId) ? 3
			: 1;

		Logger.debug("org.dmfs.tasks.ListEntity", "load task meta: " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + state);
	}

	/**
	 * Mark this container and all its subtasks as removed.
	 */
	public void markForRemoval() {
		removing = true;
		// getEntities loads the children first if needed, so tasks not yet read are marked deleted
		// too.
		for (SyncEntity e : getEntities()) {
			((Task) e).markDeleted();
		}
		Logger.debug("org.dmfs.tasks.ListEntity", "removing task " + syncId);
	}

	/**
	 * Adds a task read from the current row of the cursor to this container.
	 */
	@Override
	public void addRow(Cursor cursor) {
		// Called once per child row the store passes in; each row becomes a new Task appended to
		// the list.
		Task replace = new Task(cursor, store);
		children.add(replace);
	}

	protected boolean isCompatible(SyncEntity other) {
		return other instanceof ContainerItem;
	}

}
