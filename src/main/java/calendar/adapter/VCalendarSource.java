/*
 * Keeps a map from href to VCalendarAdapter and serves those adapters to the sync framework.
 * findMatching reuses or lazily creates adapters, addEntity wraps container items from another
 * source, and getEntities fills the map from the store's changed, added and removed URL lists with
 * states 3, 5 and 4. commit forwards to every adapter. removeEntity only marks an adapter, so the
 * remote delete happens at the next commit. preload batches the entity ids into one multiget call.
 */
package calendar.adapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.dav2.CalDavClient;
import logging.Logger;
import model.sync.ContainerItem;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;

public class VCalendarSource implements SyncSource
{
    /**
     * A {@link Map} of all VCALENDAR objects the source is aware of.
     */
    private Map<String, VCalendarAdapter> calendars = new HashMap<String, VCalendarAdapter>();

    private final CalDavClient store;

    public VCalendarSource(CalDavClient store)
    {
        this.store = store;
    }

    @Override
    public SyncEntity findMatching(SyncEntity core) throws Exception
    {
        String href = core.getId();

        SyncEntity result = calendars.get(href);
        if (result != null)
        {
            return result;
        }

        // create a new Adapter for this uri
        if (!TextUtils.isEmpty(href))
        {
            // A new adapter gets an empty etag and state 1 when the store is incremental,
            // otherwise 4. It is cached, so a second lookup with the same href returns this same
            // instance.
            VCalendarAdapter created = new VCalendarAdapter(store, href, "", store.isIncremental() ? 1 : 4);
            calendars.put(href, created);
            return created;
        }
        else
        {
            return null;
        }
    }

    @Override
    public SyncEntity addEntity(SyncEntity core) throws Exception
    {
        if (ContainerItem.class.isInstance(core))
        {
            VCalendarAdapter cal = new VCalendarAdapter(core, store);
            String href = cal.getId();
            // An adapter built from another source takes its href from core.getId(), which may be
            // null. In that case core.toString() serves as the key, so the adapter still takes
            // part in commit.
            calendars.put(href == null ? core.toString() : href, cal);
            return cal;
        }
        return null;
    }

    @Override
    public void onEtagUpdated(String href, String etag)
    {
    }

    @Override
    public String getUrl()
    {
        return "org.dmfs.vcalendaradapter.VCalendarSource";
    }

    @Override
    public String getEtag()
    {
        return null;
    }

    @Override
    public boolean commit(SyncContext context) throws Exception
    {
        boolean change = false;
        for (VCalendarAdapter cal : calendars.values())
        {
            // Uses |= rather than || so every adapter still commits after one has reported a
            // change.
            change |= cal.commit(context);
        }
        return change;
    }

    @Override
    public void removeEntity(SyncEntity core)
    {
        // The cast is unchecked, so core must be an adapter handed out by this source. The adapter
        // stays in the map so that the next commit can delete the remote resource.
        if (core != null)
        {
            ((VCalendarAdapter) core).markRemoved();
        }
    }

    @Override
    public SyncEntity[] getEntities() 
    {
        // load all changed events
        Iterator<String> changed = store.getChangedUrls();
        while (changed.hasNext())
        {
            String href = changed.next();
            calendars.put(href, new VCalendarAdapter(store, href, store.getEtag(href), 3));
        }
        Iterator<String> added = store.getAddedUrls();
        while (added.hasNext())
        {
            String href = added.next();
            calendars.put(href, new VCalendarAdapter(store, href, store.getEtag(href), 5));
        }
        // Each loop overwrites earlier entries, so an href listed as both changed and removed ends
        // up with state 4.
        Iterator<String> removed = store.getRemovedUrls();
        while (removed.hasNext())
        {
            String href = removed.next();
            calendars.put(href, new VCalendarAdapter(store, href, store.getEtag(href), 4));
        }
        return calendars.values().toArray(new SyncEntity[0]);
    }

    @Override
    public boolean supportsFlags(int mask)
    {
        if (store.isIncremental())
        {
            // A mask is supported only if all its bits lie inside the allowed set. For example,
            // with 0x12, a mask of 0x10 passes while 0x01 fails.
            return (mask & 0x12) == mask;
        }
        else if (store.needsFullSync())
        {
            return (mask & 0x21) == mask;
        }
        else
        {
            return (mask & 0x11) == mask;
        }
    }

    @Override
    public void preload(List<SyncEntity> entites) throws Exception
    {
        List<String> urls = new ArrayList<String>();
        for (SyncEntity entry : entites)
        {
            String url = entry.getId();
            // Empty ids are skipped, so multiget runs only when at least one entity has a URL.
            if (!TextUtils.isEmpty(url))
            {
                urls.add(url);
            }
        }
        Logger.info("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + urls.size() + " entities");
        if (urls.size() > 0)
        {
            store.multiget(urls);
        }
    }

}
