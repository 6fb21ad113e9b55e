/*
 * Represents one calendar event row as a sync container whose children are EventEntity values,
 * built either from a provider cursor through addFromCursor or from a remote container entity
 * through copyFrom. addFromCursor decodes the row's Base64 sync id into the source URL and derives
 * the numeric state from the deleted and dirty flags. Rows whose state is not 1 fetch their event
 * data through the store at construction; others do so when getEntities first runs. Operations
 * such as remove, setTag, onEtagUpdated and commit pass on to every child, each cast to
 * EventEntity.
 */
package calendar.sync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.SyncEntity;
import logging.Logger;
import model.sync.ContainerItem;
import model.sync.ValueItem;
import provider.CalendarContract2;
import sync.SyncContext;
import sync.SyncSource;

public class CalendarEntity implements ContainerItem, CursorListener, SyncSource
{
	private CalendarStore store;
	private ArrayList<ValueItem> children = new ArrayList<ValueItem>();
	private long rowId = -1;
	private String source;
	private String syncId;
	private int state;
	/**
	 * Set by remove and cleared again by the next commit.
	 */
	private boolean removing = false;

	/**
	 * Holds whatever store.fillEvent returned, so getEntities keeps retrying the load until it
	 * reports success.
	 */
	private boolean loaded = false;

	/**
	 * Read from the sync_data2 column only on SDK 14 and later; serves as a fallback uid for
	 * children without a summary.
	 */
	private String syncData;


	public CalendarEntity(Cursor cursor, CalendarStore store) {
		this.store = store;

		addFromCursor(cursor);

		if (state != 1)
		{
			// load the source event if necessary
			Logger.info("org.dmfs.calendar.CalendarEntity", "loading event data for " + source);
			loadSource();
		}
	}


	public CalendarEntity(SyncEntity entity, CalendarStore store) throws Exception
	{
		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		// Entities created from a remote item start in state 6 and take their source and etag from
		// it before their children are copied.
		this.state = 6;

		this.source = entity.getId();
		this.syncId = entity.getEtag();
		this.store = store;

		copyFrom(entity);
	}


	private void loadSource()
	{
		// Entities built from a remote item keep rowId at -1, so they never query the store here.
		if (!loaded && rowId != -1)
		{
			loaded = store.fillEvent(rowId, this);

			if (!TextUtils.isEmpty(source))
			{
				// The source is re-encoded the way addFromCursor decodes it, URL-safe Base64
				// without line wrapping, to look up rows by sync id.
				store.fillBySyncId(Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), this);
			}
		}
	}


	@Override
	public SyncEntity findMatching(SyncEntity entity) throws Exception
	{
		// Linear scan returning the first child that isSameEntity accepts, or null when none does.
		for (SyncEntity child : children)
		{
			if (child.isSameEntity(entity))
			{
				return child;
			}
		}
		return null;
	}


	@Override
	public SyncEntity addEntity(SyncEntity child) throws Exception
	{
		// Only ValueItem children are wrapped into a new EventEntity bound to this store; anything
		// else is ignored and null returned.
		if (child instanceof ValueItem)
		{
			EventEntity eventEntity = new EventEntity(child, store);
			children.add(eventEntity);
			return eventEntity;
		}
		return null;
	}


	@Override
	public boolean hasFlags(int mask)
	{
		// True only when mask is 0 or exactly 2; for example mask 3 gives 3 & 2 = 2, which differs
		// from 3, so false.
		return (mask & 2) == mask;
	}


	@Override
	public void onEtagUpdated(String path, String syncId) throws IOException
	{
		// Only a changed etag updates source and children, so repeated notifications with the same
		// etag do nothing.
		if (!TextUtils.equals(this.syncId, syncId))
		{
			this.syncId = syncId;
			this.source = path;
			for (ValueItem child : children)
			{
				((EventEntity) child).onEtagUpdated(path, syncId);
			}
		}
	}


	@Override
	public boolean isSameEntity(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && TextUtils.equals(getId(), entity.getId());
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		if (!(entity instanceof ContainerItem))
			throw new IOException("incompatible syncclass");

		ContainerItem other = (ContainerItem) entity;

		// Existing children are marked deleted but stay in the list next to the newly added
		// copies.
		for (SyncEntity child : getEntities())
		{
			((EventEntity) child).markDeleted();
		}

		for (SyncEntity child : other.getChildren())
		{
			addEntity(child);
		}

		source = other.getId();
		syncId = other.getEtag();
	}


	@Override
	public String getUrl()
	{
		return source;
	}


	@Override
	public String getEtag()
	{
		return syncId;
	}


	public void remove()
	{
		removing = true;
		for (SyncEntity child : getEntities())
		{
			((EventEntity) child).markDeleted();
		}
		Logger.info("org.dmfs.calendar.CalendarEntity", "removing event " + source);
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}


	@Override
	public void setTag(String tag)
	{
		for (ValueItem child : children)
		{
			((EventEntity) child).setUid(tag);
		}
	}


	@Override
	public boolean commit(SyncContext context) throws Exception
	{
		// While removing, every child is committed and a change is reported whatever the children
		// return.
		if (removing)
		{
			for (ValueItem child : children)
			{
				((EventEntity) child).commit(context);
			}
			removing = false;
			return true;
		}
		else
		{
			boolean changed = false;

			for (ValueItem child : children)
			{
				// The |= operator still runs every child's commit after one has already reported a
				// change.
				changed |= ((EventEntity) child).commit(context);
			}
			return changed;
		}
	}


	@Override
	public void removeEntity(SyncEntity child)
	{
		// Children not in the list are ignored; known ones are marked deleted rather than dropped
		// from the list.
		if (children.contains(child))
		{
			((EventEntity) child).markDeleted();
		}
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean isUpToDate(SyncEntity child) throws Exception
	{
		return state == 1 && isSameEntity(child) && TextUtils.equals(syncId, ((ValueItem) child).getEtag());
	}


	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof ContainerItem;
	}


	@Override
	public void onCursorReset(Cursor cursor)
	{
		EventEntity entity = new EventEntity(cursor, store);
		// A child without a summary takes the calendar's sync_data2 value as its uid when one was
		// read.
		if (TextUtils.isEmpty(entity.getSummary()) && !TextUtils.isEmpty(syncData))
		{
			entity.setUid(syncData);
		}
		entity.isActive();
		children.add(entity);
	}


	@Override
	public void preload(List<SyncEntity> list)
	{
	}


	@Override
	public void addFromCursor(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		String rawSource = cursor.getString(cursor.getColumnIndex("_sync_id"));
		boolean usingExceptionSource = false;
		// An empty _sync_id falls back to the original sync id column; the flag set then keeps a
		// deleted row out of state 4.
		if (TextUtils.isEmpty(rawSource))
		{
			// use source from exception if no source was found
			rawSource = cursor.getString(cursor.getColumnIndex(CalendarContract2.EventColumns.ORIGINAL_SYNC_ID));

			if (!TextUtils.isEmpty(rawSource))
			{
				Logger.info("org.dmfs.calendar.CalendarEntity", "loading source from exception");
				usingExceptionSource = true;
			}
		}
		boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		// A deleted row never counts as dirty.
		boolean dirty = cursor.getInt(cursor.getColumnIndex(CalendarContract2.SyncColumns.DIRTY)) != 0 && !deleted;
		if (!TextUtils.isEmpty(rawSource))
		{
			try
			{
				String src = new String(Base64.decode(rawSource, Base64.URL_SAFE | Base64.NO_WRAP));
				// A decoded value not starting with http, like undecodable Base64 below, leaves
				// source null, which leads to state 2 unless the row is deleted.
				if (!src.startsWith("http"))
				{
					// this does not seem to be a valid source URI
					Logger.warn("org.dmfs.calendar.CalendarEntity",
						"illegal source '" + src + "' in calendar " + cursor.getLong(cursor.getColumnIndex("calendar_id")) + " - assuming new event");
					src = null;
				}

				source = src;
			}
			catch (Exception e)
			{
				// invalid base64 content
				Logger.warn("org.dmfs.calendar.CalendarEntity",
					"illegal base-64 '" + rawSource + "' in calendar " + cursor.getLong(cursor.getColumnIndex("calendar_id")) + " - assuming new event");
				source = null;
			}
		}

		syncId = cursor.getString(cursor.getColumnIndex(CalendarContract2.CalendarColumns.EVENT_SYNC_ID));

		if (deleted && !usingExceptionSource)
		{
			state = 4;
		}
		else
		{
			if (TextUtils.isEmpty(source))
			{
				state = 2;
			}
			else
			{
				// A non-empty source gives state 3 when the row is dirty or the store reports its
				// raw sync id, and state 1 otherwise.
				if (dirty || store.hasSyncId(rawSource))
				{
					state = 3;
				}
				else
				{
					state = 1;
				}
			}
		}
		if (Build.VERSION.SDK_INT >= 14)
		{
			this.syncData = cursor.getString(cursor.getColumnIndex("sync_data2"));
		}
	}


	@Override
	public String getId()
	{
		return source;
	}


	@Override
	public String getProperty(String uid)
	{
		// Returns the sync id whatever uid is asked for.
		return syncId;
	}


	@Override
	public SyncEntity[] getEntities()
	{
		if (!loaded)
		{
			loadSource();
		}
		return children.toArray(new EventEntity[children.size()]);
	}


	@Override
	public boolean supportsFlags(int mask)
	{
		// Accepts any combination of bits 1 and 8: masks 1, 8 and 9 pass, while 2 gives 2 & 9 = 0
		// and fails.
		return (mask & 9) == mask;
	}


	@Override
	public Set<SyncEntity> getChildren()
	{
		// A new set on every call, so callers can change it without touching the children list;
		// equal children collapse into one entry.
		return new HashSet<SyncEntity>(children);
	}
}
