package calendar.sync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import engine.SyncContext;
import engine.SyncSource;
import entity.SyncEntity;
import model.sync.ContainerItem;

/**
 * Sync source over the events of one calendar, keyed by entity source. Stored events are loaded
 * once, on first access.
 */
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
	public SyncEntity findMatch(SyncEntity item) throws Exception
	{
		if (!loaded)
		{
			getChildren2();
		}
		String source = item.getSource();
		SyncEntity result = entities.get(source);
		// Database lookups by sync id and then by UID are tried only for ContainerItem entries,
		// and only when a start or end time is set.
		if (result != null || //
			!(item instanceof ContainerItem) ||
			(startTime == null && endTime == null))
		{
			return result;
		}
		String syncId = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		// The lookups report found rows through addFromCursor, so a hit appears in entities under
		// the same source.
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
	public SyncEntity addChild(SyncEntity item) throws Exception
	{
		if (item instanceof ContainerItem)
		{
			CalendarEntity result = new CalendarEntity(item, store);
			String source = result.getSource();
			if (source == null)
			{
				source = result.toString();
			}

			entities.put(source, result);
			return result;
		}
		throw new Exception("Incompatible Source Entity");
	}


	@Override
	public boolean matchesMaskNine(int mask)
	{
		// True only if mask has no bits outside 0x43, e.g. 0x41 passes and 0x44 does not.
		return (mask & 0x43) == mask;
	}


	@Override
	public void updateSource(String id, String sourceUrl)
	{
	}


	@Override
	public String getSourceUrl()
	{
		return "org.dmfs.calendar.eventsSource";
	}


	@Override
	public String getSyncId()
	{
		return null;
	}


	@Override
	public boolean applyChanges(SyncContext context) throws Exception
	{
		boolean result = true;
		for (CalendarEntity i : entities.values())
		{
			result |= i.applyChanges(context);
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
	public void resetChild(SyncEntity child)
	{
		// Only entities held by this source are removed; all of them are CalendarEntity, so the
		// cast holds.
		if (entities.containsValue(child))
		{
			((CalendarEntity) child).remove();
		}
	}


	@Override
	public void fillChildren(List<SyncEntity> list)
	{
		// NOP
	}


	@Override
	public SyncEntity[] getChildren2()
	{
		if (!loaded)
		{
			store.reconcileCalendar(eventId, this);
			loaded = true;
		}
		return entities.values().toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public void addFromCursor(Cursor cursor)
	{
		CalendarEntity newEntity = new CalendarEntity(cursor, store);
		String source = newEntity.getSource();
		if (source == null)
		{
			source = newEntity.toString();
		}
		// Falls back to toString() as the key when the entity has no source.
		entities.put(source, newEntity);
	}
}
