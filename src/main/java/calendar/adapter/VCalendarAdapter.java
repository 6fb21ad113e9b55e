package calendar.adapter;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import caldav.sync.CalDavSyncAdapter;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.mimedir.icalendar.VTodo;

import app.dav2.CalDavClient;
import calendar.sync.CalendarResourceHolder;
import logging.Logger;
import core.CalendarComponent;
import core.CalendarFactory;
import model.sync.ContainerItem;
import model.sync.StatusItem;
import model.sync.ValueItem;
import sync.CalendarSyncException;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;
import time.compat.AssetLoader;

/**
 * Adapts between an VCalendar and a {@link SyncEntity}
 */
public class VCalendarAdapter implements ContainerItem, SyncSource
{
    /**
     * Runs once when the class is first loaded, before any adapter is built.
     */
    static
    {
        VCalendar.register();
    }

    /**
     * The list of component adapters in this {@link VCalendarAdapter}.
     */
    private ArrayList<ComponentAdapter> entries = new ArrayList<>();

    /**
     * The component whose isActive() returned false. It is null when no such component was seen;
     * when several qualify, the last one wins.
     */
    private ComponentAdapter primaryEntry;

    /**
     * The state of this {@link VCalendarAdapter}. This is 5 by default, 6 when created from another syncclass, or the state as it was passed to the
     * constructor.
     */
    private int state = 5;

    /**
     * The {@link ContainerItem} from the remote syncclass backing this {@link VCalendarAdapter}, or <code>null</code> when there is none.
     */
    private ContainerItem parent = null;

    /**
     * The {@link VCalendar} represented by this {@link VCalendarAdapter}.
     */
    private VCalendar calendar = null;

    /**
     * The URL under which the remote calendar of this {@link VCalendarAdapter} can be found.
     */
    private String href = null;

    /**
     * The ETAG of the remote event of this {@link VCalendarAdapter}.
     */
    private String etag = null;

    /**
     * The store of this calendar
     */
    private final CalDavClient store;

    /**
     * A flag to indicate if this {@link VCalendarAdapter} is to be removed.
     */
    private boolean deleted = false;

    /**
     * A flag to indicate if this {@link VCalendarAdapter} has been edited since it was loaded.
     */
    private boolean dirty = false;

    /**
     * The UID shared by every component in this calendar. It stays "" until load() copies it from
     * a component or the first upload generates one. Components added before then get "" and are
     * overwritten at commit.
     */
    private String uid = "";

    /**
     * Create a new {@link VCalendarAdapter} with some {@link ComponentAdapter}s.
     * 
     * @param core
     *            A {@link SyncEntity} from some other syncclass.
     * @param store
     *            The {@link CalDavClient} to use.
     * @throws Exception
     */
    public VCalendarAdapter(SyncEntity core, CalDavClient store) throws Exception
    {
        if (!this.isCompatible(core))
        {
            throw new IOException("incompatible syncClass");
        }

        href = ((ContainerItem) core).getId();

        this.store = store;

        // The calendar field is still null here, so a fresh VCALENDAR is always created and the
        // new adapter starts dirty.
        if (calendar == null)
        {
            calendar = (VCalendar) CalendarFactory.create("VCALENDAR", 29);
            dirty = true;
        }
        // State 6 keeps load() from downloading over the locally built calendar and keeps
        // isReleasable() false.
        state = 6;
        copyFrom(core);
    }

    /**
     * Create a new {@link VCalendarAdapter} from a VCalendar in a store.
     * 
     * @param store
     *            The {@link CalDavClient} the VCalendar comes from.
     * @param href
     *            The relative URL of the VCalendar (like the item id).
     * @param etag
     *            The ETAG of the VCalendar or <code>null</code> if it is unknown.
     * @param state
     *            The state of the item, as defined in {@link ContainerItem}.
     */
    public VCalendarAdapter(CalDavClient store, String href, String etag, int state)
    {
        this.href = href;
        this.etag = etag;
        this.store = store;
        this.state = state;
    }

    /**
     * Looks for an entry that matches a given {@link SyncEntity}.
     * 
     * @param entity
     *            The {@link SyncEntity} to look for.
     * @return The matching entry or <code>null</code> if there's none.
     * @throws Exception
     */
    @Override
    public SyncEntity findMatching(SyncEntity entity) throws Exception
    {
        for (SyncEntity e : entries)
        {
            if (e.isSameEntity(entity))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Add a new child {@link SyncEntity} to this {@link VCalendarAdapter}.
     * 
     * @param core
     *            The {@link SyncEntity} from some other syncclass.
     * @throws Exception
     */
    @Override
    public SyncEntity addEntity(SyncEntity core) throws Exception
    {
        // ValueItem children become VEVENTs and StatusItem children become VTODOs. Any other type
        // is rejected before anything is added.
        ComponentAdapter strategy;
        if (core instanceof ValueItem)
        {
            strategy = new VEventAdapter(core, calendar);
        }
        else if (core instanceof StatusItem)
        {
            strategy = new VTodoAdapter(core, calendar);
        }
        else
        {
            throw new InvalidClassException("unexpected class");
        }

        entries.add(strategy);

        // An inactive component becomes the primary entry, replacing any earlier one.
        if (!strategy.isActive())
        {
            primaryEntry = strategy;
        }
        strategy.setUid(uid);
        dirty = true;

        return strategy;
    }

    @Override
    public boolean hasFlags(int flags)
    {
        // Only bit 0 may be set: 0 and 1 pass, 3 fails.
        return (flags & 1) == flags;
    }

    @Override
    public void onEtagUpdated(String href, String etag)
    {
    }

    /**
     * If this {@link VCalendarAdapter} is configured with the given {@link SyncEntity}, i.e. it has the same href.
     * 
     * @param core
     *            The {@link SyncEntity} to test.
     * @return <code>true</code> if the {@link SyncEntity} is compatible and has the same href, <code>false</code> otherwise
     * @throws Exception
     */
    @Override
    public boolean isSameEntity(SyncEntity core) throws Exception
    {
        return isCompatible(core) && TextUtils.equals(href, core.getId());
    }

    @Override
    public void copyFrom(SyncEntity entity) throws Exception
    {
        if (!(entity instanceof ContainerItem))
        {
            throw new IOException("incompatible syncclass");
        }

        // mark existing entities
        for (SyncEntity e : getEntities())
        {
            removeEntity(e);
        }

        ContainerItem container = (ContainerItem) entity;

        // Existing entries are marked first, then every child of the container is added as a new
        // component.
        for (SyncEntity e : container.getChildren())
        {
            this.addEntity(e);
        }
        // set the item
        parent = (ContainerItem) entity;
        dirty = true;

    }

    /**
     * Gets the URL of this {@link VCalendarAdapter}.
     * 
     * @return The URL of the remote resource or <code>null</code>.
     */
    @Override
    public String getUrl()
    {
        return href;
    }

    /**
     * Gets the ETAG of this {@link VCalendarAdapter}.
     * 
     * @return The ETAG or <code>null</code>.
     */
    @Override
    public String getEtag()
    {
        return etag;
    }

    /**
     * @return Whether this adapter and all its entries are unchanged and can be released.
     */
    @Override
    public boolean isReleasable()
    {
        // Releasable only if it is not deleted, not dirty, not created locally (state 6) and every
        // entry is releasable. Dropping the parsed calendar lets a later load() download it again.
        boolean b = !deleted && !dirty && (state != 6);
        for (SyncEntity e : entries)
        {
            b &= e.isReleasable();
        }
        if (b)
        {
            // free memory
            calendar = null;
        }
        return b;
    }

    @Override
    public void setTag(String tag)
    {
    }

    @Override
    public boolean commit(SyncContext context) throws Exception
    {
        // State 4 means the resource is already gone, so there is nothing left to write.
        if (state == 4)
        {
            return false;
        }

        // Deletion takes precedence over any pending edits. State 4 then turns later commits into
        // no-ops.
        if (deleted)
        {
            Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "removing VCalendar " + href);
            // delete the remote resource
            store.deleteResource(href);
            deleted = false;
            dirty = false;
            state = 4;
            return true;
        }

        // commit changes of our entities now
        HashMap<String, CalendarComponent> timezones = new HashMap<>();
        for (ComponentAdapter v : entries)
        {
            // Each distinct non-empty tzid is loaded at most once. A tzid with no definition is
            // never put in the map, so it is looked up and warned about again for each entry that
            // uses it. UTC names are exempt from the warning.
            String tzid = v.getTimeZoneId();
            CalendarComponent definition;
            if (!TextUtils.isEmpty(tzid) && !timezones.containsKey(tzid) && (definition = AssetLoader.loadAsset(tzid)) != null)
            {
                timezones.put(tzid, definition);
            }
            else if (tzid != null && !timezones.containsKey(tzid) && !"Etc/UTC".equalsIgnoreCase(tzid) && !"UTC".equals(tzid))
            {
                Logger.warn("org.dmfs.icalendaradapter.VCalendarAdapter", "could not find definition for time zone: " + tzid + " in " + href);
            }
            // Any entry that reports a change forces the whole calendar to be rewritten.
            // finishCommit runs for every entry either way.
            dirty |= v.commit(context);
            v.finishCommit();
        }

        if (dirty)
        {
            Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "commiting VCalendar " + href);
            // if the event has changed
            // 1. remove all timezones
            if (calendar.getComponents(VTimezone.class) != null)
            {
                // The time zone components are rebuilt from those the entries actually use.
                for (CalendarComponent timezone : calendar.getComponents(VTimezone.class))
                {
                    calendar.removeComponent(timezone);
                }
            }
            // 2. re-add all timezones used by the events
            for (CalendarComponent timezone : timezones.values())
            {
                calendar.addComponent(timezone);
            }
            // 3. store

            // doesn't know the actual href
            if (TextUtils.isEmpty(href))
            {
                // At most five upload attempts are made. Network and SSL errors are rethrown
                // unchanged on the fifth failure; any other error is wrapped in an IOException.
                int ttl = 5;
                boolean retry = false;
                do
                {
                    // Each attempt uses a fresh UID of the form "<random uuid>.<millis>", applied
                    // to every entry. The file name is that UID plus ".ics".
                    uid = UUID.randomUUID().toString() + '.' + System.currentTimeMillis();
                    for (ComponentAdapter v : entries)
                    {
                        v.setUid(uid);
                    }
                    href = store.cleanUrl(uid + ".ics");
                    Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "uploading event " + href);
                    try
                    {
                        CalDavClient.UploadResult res = store.createEvent((CalendarResourceHolder) context, href, calendar);
                        // The location returned by the server replaces the generated href. The
                        // loop ends only after this assignment, when retry becomes true.
                        this.href = res.location;
                        this.etag = res.etag;
                        retry = true;
                    }
                    catch (ConnectTimeoutException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (UnknownHostException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (SocketException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (SSLProtocolException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (SSLException e)
                    {
                        ttl--;
                        if (ttl <= 0)
                        {
                            throw e;
                        }
                    }
                    catch (Exception e)
                    {
                        ttl--;
                        Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "error uploading new icalendar file, remaining tries: " + ttl);
                        e.printStackTrace();
                        if (ttl <= 0)
                        {
                            throw (IOException) new IOException("could not upload event").initCause(e);
                        }
                    }
                }
                while (!retry);

                // Once uploaded, the adapter is marked state 1 and its parent is told the new UID
                // and etag.
                this.state = 1;
                Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "ETAG: " + this.etag);

                // notify the parent
                if (this.parent != null)
                {
                    if (this.parent instanceof ContainerItem)
                    {
                        this.parent.setTag(uid);
                    }
                    ((SyncSource) this.parent).onEtagUpdated(getId(), this.etag);
                }
            }
            // update the existing file
            else
            {
                // assure consistent UIDs
                for (ComponentAdapter v : entries)
                {
                    // Every component is given the same UID before the file is rewritten.
                    v.setUid(uid);
                }
                Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "updating " + href);

                // The update is sent with the previous etag, and the etag that comes back replaces
                // it.
                etag = store.updateEvent((CalendarResourceHolder) context, href, this.etag, calendar);
                state = 1;

                if (this.parent != null)
                {
                    ((SyncSource) this.parent).onEtagUpdated(getId(), this.etag);
                }
            }
        }

        // Reports whether anything was written and clears the flag for the next cycle.
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }

    @Override
    public void removeEntity(SyncEntity core)
    {
        // Components are not taken out of the list. They are flagged instead, and the calendar is
        // marked dirty so the next commit rewrites it.
        if (entries.contains(core))
        {
            if (core instanceof VEventAdapter)
            {
                ((VEventAdapter) core).markDeleted();
                dirty = true;
            }
            if (core instanceof VTodoAdapter)
            {
                ((VTodoAdapter) core).markDeleted();
                dirty = true;
            }
        }
    }

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public boolean isUpToDate(SyncEntity item) throws Exception
    {
        // Up to date only if the item is in state 1, has the same href and carries an identical
        // etag. Two null etags count as equal.
        return (item.getState() == 1) && this.isSameEntity(item) && TextUtils.equals(etag, ((ContainerItem) item).getEtag());
    }

    @Override
    public String getId()
    {
        return href;
    }

    /**
     * Does nothing because no properties are set.
     */
    @Override
    public String getProperty(String key)
    {
        return null;
    }

    @Override
    public SyncEntity[] getEntities() throws Exception
    {
        // Loads lazily. load() does nothing while a calendar is held, so an empty calendar does
        // not cause repeated downloads.
        if (entries.size() == 0)
        {
            load();
        }
        return entries.toArray(new SyncEntity[entries.size()]);
    }

    @Override
    public boolean supportsFlags(int flags)
    {
        // Only bits 0 and 2 may be set: 5 passes, 3 fails.
        return (flags & 5) == flags;
    }

    @Override
    public Set<SyncEntity> getChildren() throws Exception
    {
        if (entries.size() == 0)
        {
            try
            {
                load();
            }
            catch (Exception e)
            {
                // When broken events are not reported, a failed load is swallowed and whatever
                // entries were built are returned, possibly none.
                if (CalDavSyncAdapter.reportBrokenEvents)
                {
                    throw e;
                }
                else
                {
                    e.printStackTrace();
                }
            }
        }
        // A copy is returned, so callers cannot change the entry list through it.
        return new HashSet<SyncEntity>(entries);
    }

    protected boolean isCompatible(SyncEntity entity)
    {
        return entity instanceof ContainerItem;
    }

    @Override
    public void preload(List<SyncEntity> items)
    {
    }

    public void load() throws Exception
    {
        // A download happens only when no calendar is held, the adapter was not created locally
        // and an href is known.
        if (calendar == null && state != 6 && !TextUtils.isEmpty(href))
        {
            calendar = store.downloadCalendar(href);
            if (calendar == null)
            {
                Logger.error("org.dmfs.icalendaradapter.VCalendarAdapter", "no calendar data returned for " + href);
                throw new CalendarSyncException("no calendar data returned for " + href);
            }

            // When no etag was supplied, it is taken from the downloaded calendar.
            if (TextUtils.isEmpty(etag))
            {
                etag = calendar.getUid();
            }

            try
            {
                // now process
                Set<CalendarComponent> events = calendar.getComponents(VEvent.class);
                // VEVENTs take precedence. VTODOs are read only when the calendar holds no VEVENT.
                if (events != null && events.size() > 0)
                {
                    // add VEVENTs to the list
                    for (CalendarComponent e : events)
                    {
                        VEventAdapter v = new VEventAdapter(calendar, (VEvent) e, href, etag, state);
                        if (!v.isActive())
                        {
                            primaryEntry = v;
                            // copy the UID
                            uid = v.uid;
                        }
                        ;
                        entries.add(v);
                    }
                }
                else
                {
                    events = calendar.getComponents(VTodo.class);
                    if (events != null && events.size() > 0)
                    {
                        // add VTODOs to the list
                        for (CalendarComponent e : events)
                        {
                            VTodoAdapter v = new VTodoAdapter(calendar, (VTodo) e, href, etag, state);
                            if (!v.isActive())
                            {
                                primaryEntry = v;
                                // copy the UID
                                uid = v.uid;
                            }
                            ;
                            entries.add(v);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new Exception("Could not process calendar data in " + href, e);
            }

            // Without a primary component, the UID is taken from the first entry.
            if (primaryEntry == null && entries.size() > 0)
            {
                // get the uid from the first event
                uid = entries.get(0).uid;
                Logger.info("org.dmfs.icalendaradapter.VCalendarAdapter", "getting uid from first exception");
            }

            if (primaryEntry != null)
            {
                // correct recurrence exceptions with wrong DTSTARTs
                for (ComponentAdapter v : entries)
                {
                    // Recurrence ids are corrected only on active entries, and only when the
                    // primary's flag allows it. These entries are cast to VEventAdapter.
                    if (v.isActive() && v instanceof VEventAdapter)
                    {
                        if(primaryEntry.primary)
                            ((VEventAdapter) v).fixRecurrenceId();
                    }
                }
            }
        }
    }

    public void markRemoved()
    {
        // Also sets dirty, so the next commit deletes the remote resource.
        deleted = true;
        dirty = true;
    }
}
