/*
 * Builds one content provider operation at a time against one calendar's instances URI, tagged
 * with the account and caller_is_syncadapter, and queues it into a shared BatchOperations. An
 * editor finds its row by local id, by a back reference to an earlier operation in the batch, or
 * by source sync id, in that order. insert, update and delete return a builder the caller may
 * extend, and apply must follow to queue it; apply records the index so a later delete or update
 * on the same editor can target the row through a back reference.
 */
package sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import app.contacts.BatchOperations;

import logging.Logger;

import contract.uris.InstancesUriBuilder;

public class TaskEditor {

	private final Uri uri;
	protected final BatchOperations batch;
	private final String accountName;
	private final String accountType;
	private final long taskId;
	private final long listId;
	/**
	 * Batch index of this editor's operation, -1 until one is applied; it lets a later operation
	 * find a row inserted earlier in the same batch.
	 */
	private int backReference = -1;
	private Builder pendingOperation;
	private String sourceId = null;

	/**
	 * id -1 means the row has no known local id.
	 */
	protected TaskEditor(String calendarId, String accountName, String accountType, long id, long listId, BatchOperations batch)
	{
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		uri = InstancesUriBuilder.getContentUri(calendarId).buildUpon().appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		this.listId = listId;
		taskId = id;
	}

	/**
	 * For rows known only by sync id; taskId is -1, so update selects by sourceId.
	 */
	public TaskEditor(String calendarId, String accountName, String accountType, String syncId, long listId, BatchOperations batch) {
		this(calendarId, accountName, accountType, -1, listId, batch);
		sourceId = syncId;
	}

	/**
	 * Must follow insert, update or delete; the new operation is the last in the batch, so its
	 * index is size minus one.
	 */
	public void apply() {
		batch.add(pendingOperation.build());
		backReference = batch.size()-1;
	}

	public Builder insert(String synId, String syncVersion, boolean active) throws IOException {
		// Only one insert per editor, and none for a row that already has an id.
		if (taskId != -1 || backReference != -1) {
			throw new IOException("reference already set");
		}
		pendingOperation = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

		if (synId != null)
		{
			pendingOperation.withValue(active ? "original_instance_sync_id" : "_sync_id", synId);
		}
		pendingOperation.withValue("sync_version", syncVersion);
		pendingOperation.withValue("list_id", listId);
		// Synced data is stored as not dirty.
		pendingOperation.withValue("_dirty", 0);
		return pendingOperation;
	}

	public Builder delete() throws IOException {
		Logger.log("org.dmfs.tasks.TaskEditor", "removing event from db " + taskId);
		pendingOperation = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		// withSelectionBackReference(0, i) replaces the first selection argument "-1" with the
		// result of operation i when the batch runs, such as the id of a row inserted earlier in
		// the same batch.
		if (taskId != -1) {
			pendingOperation.withSelection("_id=?", new String[] {
				String.valueOf(taskId)
			});
		}
		else if (backReference != -1) {
			pendingOperation.withSelection("_id=?", new String[] { "-1" });
			pendingOperation.withSelectionBackReference(0, backReference);
		}
		else {
			throw new IOException("No contact to update set!");
		}
		return pendingOperation;
	}

	public Builder update(String syncId, String syncVersion, boolean active) throws IOException {
		if (taskId != -1) {
			Logger.log("org.dmfs.tasks.TaskEditor", "update by id " + taskId + " " + syncId);
			pendingOperation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, taskId)).withYieldAllowed(true);
			// batch.size() before adding is the index apply will give this operation, as long as
			// nothing else is added in between.
			backReference = batch.size();
		}
		else if (backReference != -1) {
			pendingOperation = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
			pendingOperation.withSelection("_id=?", new String[] { "-1" });
			pendingOperation.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(sourceId)) {
			pendingOperation = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
			Logger.log("org.dmfs.tasks.TaskEditor", "update by source");
			// Matches on the stored sourceId.
			pendingOperation.withSelection((active ? "original_instance_sync_id" : "_sync_id") + "=?", new String[] { sourceId });
			backReference = batch.size();
		}
		else {
			throw new IOException("No event to update set!");
		}
		// An empty id or version leaves the stored value unchanged, while _dirty is always
		// cleared.
		if (!TextUtils.isEmpty(syncId)) {
			pendingOperation.withValue(active ? "original_instance_sync_id" : "_sync_id", syncId);
		}
		if (!TextUtils.isEmpty(syncVersion)) {
			pendingOperation.withValue("sync_version", syncVersion);
		}
		pendingOperation.withValue("_dirty", 0);
		return pendingOperation;
	}
}
