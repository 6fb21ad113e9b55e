/*
 * Turns one list's task rows from a ProviderTaskStore into sync entities and collects them in a
 * map keyed by sync id. The map is filled lazily on the first findMatching or getEntities call:
 * readAllInstances feeds each row back through readRow. addEntity wraps incoming ContainerItems
 * the same way, and commit lets every container write before one flush.
 */
package sync;

import android.database.Cursor;

import logging.Logger;
import sync.SyncContext;
import sync.SyncSource;
import model.sync.ContainerItem;
import model.SyncEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskEntitySource implements SyncSource, CursorRowHandler
{

    /**
     * Entries with no sync id are keyed by their toString value, so unsynced tasks don't all
     * collide on a null key.
     */
    private final Map<String, TaskContainer> entities = new HashMap<>();
    private boolean loaded = false;
    private final ProviderTaskStore provider;
    private long listId;


    public TaskEntitySource(ProviderTaskStore provider, long listId)
    {
        this.provider = provider;
        this.provider.setTimestamp(listId);
        this.listId = listId;
    }


    @Override
    public SyncEntity findMatching(SyncEntity sourceEntity) throws Exception
    {
        // Loading first means a lookup made before getEntities still sees the provider's rows.
        if (!loaded)
        {
            getEntities();
        }
        String sid = sourceEntity.getId();
        return entities.get(sid);
    }


    @Override
    public SyncEntity addEntity(SyncEntity source) throws Exception
    {
        if (source instanceof ContainerItem)
        {
            TaskContainer container = new TaskContainer(source, provider);
            String sid = container.getId();
            if (sid == null)
            {
                sid = container.toString();
            }
            entities.put(sid, container);
            return container;
        }

        // Only ContainerItem sources can become TaskContainers; anything else fails the sync step.
        throw new Exception("Incompatible Source Entity");
    }


    @Override
    public void onEtagUpdated(String id, String etag)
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
    public boolean commit(SyncContext syncContext) throws IOException
    {
        boolean changed = false;
        for (TaskContainer container : entities.values())
        {
            // The non-short-circuit |= makes every container commit even after an earlier one
            // reported a change.
            changed |= container.commit(syncContext);
        }
        if (changed)
        {
            // Containers only queue batched writes, so this flush is what sends them; it is
            // skipped when nothing changed.
            provider.flush();
        }
        return changed;
    }


    @Override
    public void removeEntity(SyncEntity entity) throws Exception
    {
        // Only entities held by this source are marked; the actual delete waits for commit.
        if (entities.containsValue(entity))
        {
            Logger.info("org.dmfs.calendar.eventsSource", "removing " + entity.getId());
            ((TaskContainer) entity).markForRemoval();
        }
        else
        {
            Logger.info("org.dmfs.calendar.eventsSource", (entity != null ? "entity not found " + entity.getId() : "tried to remove null entity"));
        }
    }


    @Override
    public SyncEntity[] getEntities()
    {
        if (!loaded)
        {
            provider.readAllInstances(listId, this);
            loaded = true;
        }
        return entities.values().toArray(new SyncEntity[entities.size()]);
    }


    @Override
    public boolean supportsFlags(int mask)
    {
        // True only if every bit of mask is also in 0x43, e.g. 0x01 gives true and 0x04 gives
        // false.
        return (mask & 0x43) == mask;
    }


    @Override
    public void readRow(Cursor cursor)
    {
        TaskContainer container = new TaskContainer(cursor, provider);
        String sid = container.getId();
        if (sid == null)
        {
            sid = container.toString();
        }
        // A second row with the same sync id replaces the earlier container.
        entities.put(sid, container);
    }


    @Override
    public void addRow(Cursor cursor)
    {
        // not in use
    }


    @Override
    public void preload(List<SyncEntity> entities)
    {
        // updating a list is not implemented
    }

}
