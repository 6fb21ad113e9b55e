/*
 * Queues ContentProviderOperations for a single raw contact into a shared BatchOperations. The
 * target row is resolved in one of three ways: a known raw contact id, a back reference to the
 * index of this editor's own insert in the batch, or a lookup by source id. Data inserts and
 * updates are produced as builders stored in named slots, so callers can keep filling one builder
 * and resubmit it. submit replaces the operation already built at that slot's index instead of
 * appending a duplicate. Every back reference is an index into this editor's batch, so all
 * operations for one new row must stay in that batch.
 */
package app.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

public class RawContactEditor
{
	private final BatchOperations batch;
	private final Account account;
	private final Uri dataUri;
	private final Uri rawContactsUri;
	private final long rawContactId;
	/**
	 * Index in batch of the insert that creates this row, or -1 while no insert has been queued.
	 */
	private int backRef = -1;
	/**
	 * Set only by the String constructor; when neither a row id nor a back reference is set,
	 * update uses it to find the row.
	 */
	private String sourceId = null;
	private final Map<String, BuilderSlot> slots = new HashMap<String, BuilderSlot>();


	protected RawContactEditor(Account account, BatchOperations batch)
	{
		this(account, -1, batch);
	}


	public RawContactEditor(Account account, String sourceId, BatchOperations batch)
	{
		this(account, -1, batch);
		this.sourceId = sourceId;
	}


	protected RawContactEditor(Account account, long rawContactId, BatchOperations batch)
	{
		this.batch = batch;
		this.account = account;
		this.rawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.rawContactId = rawContactId;
	}


	/**
	 * A builder handed out for a slot is built again on every submit. The first submit appends it
	 * and records its index, and later submits overwrite that index, so the batch holds one
	 * operation per slot. Builders not held in any slot are simply appended.
	 */
	public void submit(ContentProviderOperation.Builder b)
	{
		BuilderSlot slot = findSlot(b);
		if (slot != null)
		{
			if (slot.operationIndex == -1)
			{
				slot.operationIndex = batch.size();
				batch.add(slot.builder.build());
			}
			else
			{
				batch.set(slot.operationIndex, slot.builder.build());
			}
		}
		else
		{
			batch.add(b.build());
		}

	}


	/**
	 * Matches by object identity, not by equals, with a linear scan over all slots.
	 */
	private BuilderSlot findSlot(ContentProviderOperation.Builder b)
	{
		for (String key : this.slots.keySet())
		{
			if (this.slots.get(key).builder == b)
			{
				return this.slots.get(key);
			}
		}
		return null;
	}


	private final Uri buildDataUri(long itemId)
	{
		return Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type)
			.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(itemId)).build();
	}


	/**
	 * The first builder registered for a key wins; later calls with the same key are ignored.
	 */
	private void addSlot(String key, ContentProviderOperation.Builder generator)
	{
		if (!slots.containsKey(key))
		{
			BuilderSlot slot = new BuilderSlot();
			slot.builder = generator;
			slot.operationIndex = -1;
			slots.put(key, slot);
		}
	}


	/**
	 * Allowed only once, on an editor with no row id and no pending insert; otherwise it throws.
	 * The source id is stored as URL-safe Base64 without line wrapping. Aggregation is left at
	 * default for local contacts and suspended otherwise. The insert's batch index becomes
	 * backRef, so later data and delete operations take the new row's id from it.
	 */
	protected void insert(String sourceId, String sync1, String sync2, boolean local) throws IOException
	{
		if (rawContactId != -1 || backRef != -1)
			throw new IOException("reference already set");

		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(this.rawContactsUri).withYieldAllowed(true);
		b.withValue(RawContacts.ACCOUNT_TYPE, this.account.type);
		b.withValue(RawContacts.ACCOUNT_NAME, this.account.name);
		b.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		b.withValue(RawContacts.SYNC1, sync1);
		b.withValue(RawContacts.AGGREGATION_MODE, local ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED);
		if (!TextUtils.isEmpty(sync2))
		{
			b.withValue(RawContacts.SYNC2, sync2);
		}
		this.batch.add(b.build());
		this.backRef = this.batch.size() - 1;
		Logger.v("org.dmfs.contacts.ContactEditor", "create in db " + sourceId.substring(sourceId.lastIndexOf('/') + 1));
	}


	public void delete() throws IOException
	{
		ContentProviderOperation.Builder b;
		if (rawContactId != -1)
		{
			b = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, this.account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.account.type).appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.appendEncodedPath(String.valueOf(rawContactId)).build()).withYieldAllowed(true);
		}
		else if (backRef != -1)
		{
			b = ContentProviderOperation.newDelete(rawContactsUri).withYieldAllowed(true);
			b.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			// Replaces the placeholder "-1" in selection argument 0 with the id returned by the
			// insert at backRef.
			b.withSelectionBackReference(0, backRef);
		}
		else
		{
			// An editor that only knows a source id cannot delete and lands here.
			throw new IOException("No contact to update set!");
		}
		this.batch.add(b.build());
	}


	public void deleteData(long id)
	{
		ContentProviderOperation.Builder b;
		b = ContentProviderOperation.newDelete(buildDataUri(id));
		this.batch.add(b.build());
	}


	/**
	 * The new data row is attached either to the known raw contact id or, through backRef, to the
	 * id of the raw contact inserted earlier in the same batch. Without either it throws, so an
	 * editor created by source id alone cannot insert data.
	 */
	public ContentProviderOperation.Builder createDataInsert() throws IOException
	{
		ContentProviderOperation.Builder cpob;
		cpob = ContentProviderOperation.newInsert(this.dataUri);
		if (this.rawContactId != -1)
		{
			cpob.withValue(Data.RAW_CONTACT_ID, this.rawContactId);
		}
		else if (backRef != -1)
		{
			cpob.withValueBackReference(Data.RAW_CONTACT_ID, backRef);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		return cpob;
	}


	public ContentProviderOperation.Builder createDataUpdate(long dataId)
	{
		return ContentProviderOperation.newUpdate(buildDataUri(dataId));
	}


	/**
	 * An existing slot returns its builder whatever dataId is; otherwise a dataId other than -1
	 * gives an update of that data row and -1 gives a new insert, and the new builder is stored
	 * under the slot.
	 */
	public ContentProviderOperation.Builder dataBuilder(long dataId, String slot) throws IOException
	{
		if (this.slots.containsKey(slot))
		{
			return this.slots.get(slot).builder;
		}
		else if (dataId != -1)
		{
			ContentProviderOperation.Builder b = createDataUpdate(dataId);
			addSlot(slot, b);
			return b;
		}

		ContentProviderOperation.Builder b = createDataInsert();
		addSlot(slot, b);
		return b;
	}


	public ContentProviderOperation.Builder dataBuilderFor(String slot) throws IOException
	{
		if (this.slots.containsKey(slot))
		{
			return this.slots.get(slot).builder;
		}

		ContentProviderOperation.Builder b = createDataInsert();
		addSlot(slot, b);
		return b;
	}


	/**
	 * Picks the target in order: row id, then backRef, then the editor's stored source id.
	 * Non-empty sourceId, sync1 and sync2 arguments are written, DIRTY and DELETED are always
	 * reset to 0, and aggregation mode follows local exactly as in insert.
	 */
	public void update(String sourceId, String sync1, String sync2, boolean local) throws IOException
	{
		ContentProviderOperation.Builder b;
		if (rawContactId != -1)
		{
			b = ContentProviderOperation
				.newUpdate(
					RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
						.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(rawContactId)).build()).withYieldAllowed(true);

			String id = sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1);

			Logger.v("org.dmfs.contacts.ContactEditor", "update by id " + rawContactId + " " + id);
			// Records the index this update will take in the batch; once backRef is set, a later
			// insert on this editor throws.
			backRef = batch.size();
		}
		else if (backRef != -1)
		{
			b = ContentProviderOperation.newUpdate(this.rawContactsUri).withYieldAllowed(true);

			Logger.v("org.dmfs.contacts.ContactEditor", "update by backref");
			b.withSelection(RawContacts._ID + "=?", new String[] { "-1" });
			b.withSelectionBackReference(0, backRef);
		}
		else if (!TextUtils.isEmpty(this.sourceId))
		{
			b = ContentProviderOperation.newUpdate(this.rawContactsUri).withYieldAllowed(true);

			Logger.v("org.dmfs.contacts.ContactEditor", "update by source");
			// The field value is compared in the stored Base64 form. An update yields a row count,
			// not a row id, so it is not kept as a back reference.
			b.withSelection(RawContacts.SOURCE_ID + "=?", new String[] { Base64.encodeToString(this.sourceId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE) });
		}
		else
		{
			throw new IOException("No contact to update set!");
		}
		if (!TextUtils.isEmpty(sourceId))
		{
			b.withValue(RawContacts.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		if (!TextUtils.isEmpty(sync1))
		{
			b.withValue(RawContacts.SYNC1, sync1);
		}
		if (!TextUtils.isEmpty(sync2))
		{
			b.withValue(RawContacts.SYNC2, sync2);
		}
		b.withValue(RawContacts.DIRTY, 0);
		b.withValue(RawContacts.AGGREGATION_MODE, local ? RawContacts.AGGREGATION_MODE_DEFAULT : RawContacts.AGGREGATION_MODE_SUSPENDED);
		b.withValue(RawContacts.DELETED, 0);
		this.batch.add(b.build());
	}

	/**
	 * Pairs a slot's builder with the batch index of its last built operation, or -1 before the
	 * first submit.
	 */
	private class BuilderSlot
	{
		public ContentProviderOperation.Builder builder;
		public int operationIndex;
	}
}
