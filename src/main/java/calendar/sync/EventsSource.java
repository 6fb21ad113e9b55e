/*
 * Keeps the sync-side view of events as a map from entity id to CalendarEntity, filled lazily: the
 * first getEntities or findMatching call runs CalendarManager.reconcileCalendar, which feeds rows
 * back through addFromCursor. For a map miss, findMatching asks the store by encoded sync id and
 * then by UID, relying on those lookups to add rows the same way. commit commits every entity and
 * flushes the store's batches only if one reported a change.
 */
package calendar.sync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;
import model.sync.ContainerItem;

public class EventsSource implements SyncSource, CursorListener
{
	/**
	 * All items we are dealing with
	 */
	private final Map<String, CalendarEntity> entities = new HashMap<String, CalendarEntity>();
	private final CalendarManager store;

	private long eventId;
	private Time startTime;
	private Time endTime;

	private boolean loaded = false;


	public EventsSource(CalendarManager store, long eventId, Time startTime, Time endTime)
	{
		this.store = store;
		store.setLastSync(eventId);
		store.setTimeRange(startTime, endTime);
		this.eventId = eventId;
		this.startTime = startTime;
		this.endTime = endTime;
	}


	@Override
	public SyncEntity findMatching(SyncEntity item) throws Exception
	{
		if (!loaded)
		{
			getEntities();
		}
		String source = item.getId();
		SyncEntity result = entities.get(source);
		// A miss reaches the store lookups only for ContainerItem input when startTime or endTime
		// is set; otherwise the possibly null map result is returned.
		if (result != null || //
			!(item instanceof ContainerItem) ||
			(startTime == null && endTime == null))
		{
			return result;
		}
		// Both lookups receive the id Base64-encoded, URL-safe and without wraps, the same form
		// EventBatchBuilder writes into _sync_id or UID.
		String syncId = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		// A non-null answer alone is not enough; the row must also have been added through
		// addFromCursor under this id, so the map is checked again.
		if (store.findEventIdBySyncId(eventId, syncId, this) != null)
		{
			result = entities.get(source);
			if (result != null)
			{
				return result;
			}
		}
		if (store.findEventIdByUid(eventId, syncId, this) != null)
		{
			result = entities.get(source);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}


	@Override
	public SyncEntity addEntity(SyncEntity item) throws Exception
	{
		if (item instanceof ContainerItem)
		{
			CalendarEntity result = new CalendarEntity(item, store);
			String source = result.getId();
			if (source == null)
			{
				// Entities without an id are keyed by toString, so they are still held and
				// committed.
				source = result.toString();
			}

			entities.put(source, result);
			return result;
		}
		throw new Exception("Incompatible Source Entity");
	}


	@Override
	public boolean supportsFlags(int mask)
	{
		// Accepts a mask only if it has no bits outside 0x43: 0x41 passes, while 0x44 fails
		// because 0x44 & 0x43 is 0x40.
		return (mask & 0x43) == mask;
	}


	@Override
	public void onEtagUpdated(String id, String sourceUrl)
	{
	}


	@Override
	public String getUrl()
	{
		return "org.dmfs.calendar.eventsSource";
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public boolean commit(SyncContext context) throws Exception
	{
		boolean result = false;
		for (CalendarEntity i : entities.values())
		{
			// Uses |= rather than || so every entity's commit still runs after one returns true.
			result |= i.commit(context);
		}
		if (result)
		{
			store.flushBatches();
		}
		return result;
	}


	@Override
	public void onCursorReset(Cursor cursor)
	{
		// NOP
	}


	@Override
	public void removeEntity(SyncEntity child)
	{
		if (entities.containsValue(child))
		{
			((CalendarEntity) child).remove();
		}
	}


	@Override
	public void preload(List<SyncEntity> list)
	{
		// NOP
	}


	@Override
	public SyncEntity[] getEntities()
	{
		if (!loaded)
		{
			// loaded is set after the call, so if reconcileCalendar throws, the next call tries
			// again.
			store.reconcileCalendar(eventId, this);
			loaded = true;
		}
		return entities.values().toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public void addFromCursor(Cursor cursor)
	{
		CalendarEntity newEntity = new CalendarEntity(cursor, store);
		String source = newEntity.getId();
		if (source == null)
		{
			source = newEntity.toString();
		}
		// A row whose id is already present replaces the earlier entity.
		entities.put(source, newEntity);
	}
}
