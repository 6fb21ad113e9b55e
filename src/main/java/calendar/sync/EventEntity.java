/*
 * Maps one calendar event between an Android calendar provider row and a list of typed child sync
 * entities, in both directions. Loading from a cursor goes through addFromCursor: it decodes the
 * source, picks a state code, and has onCursorReset turn columns into text, time, flag and integer
 * children. The store then feeds alarm, attendee, attachment and extended-property rows back
 * through readCursor, initFromCursor and handleCursor. Loading from a remote entity goes through
 * copyFrom and addEntity instead. commit folds the children back into column values, applies an
 * insert, update or delete, and then lets alarm, attendee and extended-property children write
 * their own operations into the same batch.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import caldav.sync.CalDavSyncAdapter;
import provider.CalendarContract2;
import duration.DurationCalculator;
import logging.Logger;
import model.sync.FlagItem;
import model.sync.MethodEntry;
import model.sync.NamedItem;
import model.sync.NumberItem;
import model.sync.TextItem;
import model.sync.TimeItem;
import model.sync.TimeListItem;
import model.sync.ValueItem;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;
import time.compat.LongRangeTime;
import time.compat.TimeZoneRegistry;

/**
 * Implements several cursor callback interfaces so the store can push alarm, attendee and
 * extended-property rows straight into this event's children list while the event is being read.
 */
public class EventEntity implements ValueItem, SyncSource, CursorListener, CursorReader, CursorInitializer, AttachmentCursorHandler
{
    /**
     * Holds every property of the event as a child entity. commit looks values up by id string
     * while scanning this list in order, so if two children share an id, the later one supplies
     * the column value.
     */
    private final ArrayList<SyncEntity> children = new ArrayList<SyncEntity>();

    /**
     * Store used for every read and for building operation batches. Both constructors assign it
     * before any cursor or child is processed, because addFromCursor queries it for child rows.
     */
    private CalendarStore entityProvider;

    /**
     * The event id. -1 if this is a new event.
     */
    private long eventId = -1;

    /**
     * The sync id of this event.
     */
    private String syncId;

    /**
     * The type of this event.
     */
    private int syncType;

    /**
     * <code>true</code> if this event has uncommitted changes.
     */
    private boolean dirty = false;

    /**
     * <code>true</code> is the event has been deleted.
     */
    private boolean deleted = false;

    /**
     * The source value of this event or <code>null</code> if unknown.
     */
    private String source;

    /**
     * <code>true</code> if reminders have been loaded from the database.
     */
    private boolean hasReminder = false;

    /**
     * Accumulated with |= in initFromCursor, so once any attendee label differs from the organizer
     * it stays true for the life of this object.
     */
    private boolean attendeesChanged = false;

    /**
     * Organizer column captured inside onCursorReset. initFromCursor compares attendee labels
     * against it, which only works because addFromCursor calls onCursorReset before asking the
     * store for attendee rows.
     */
    private String organizer = null;

    /**
     * Becomes true when an attachment or extended-property child is added. commit then fills
     * customAppPackage and customAppUri; when it is false, commit writes null to both columns.
     */
    private boolean hasExtendedProperties = false;

    /**
     * Set when onCursorReset rewrote an event status of 0 to 1. onEtagUpdated then writes status 1
     * together with the new etag, so the rewrite reaches the provider even without a full commit.
     */
    private boolean statusFixed = false;

    /**
     * Value of the sync_data2 column, read in onCursorReset or taken from the remote summary in
     * copyFrom. It is written back only when non-null, so a null uid leaves the stored column
     * unchanged on update.
     */
    private String uid;

    /**
     * The event status as given by the calendar.
     */
    private int eventStatus;

    /**
     * Recurring events: The source of the original event of this exception.
     */
    private String originalEventId;

    /**
     * Recurring events: The recurrence id of this instance of a recurring event.
     */
    private Time recurrenceId = null;

    /**
     * Recurring events: The exception dates (EXDATE) of the event.
     */
    private List<Time> exceptionDates;

    /**
     * Loads an existing provider row; the store is assigned first because addFromCursor calls it
     * to read child rows.
     */
    public EventEntity(Cursor cursor, CalendarStore entityProvider)
    {
        this.entityProvider = entityProvider;
        addFromCursor(cursor);
    }


    /**
     * Builds a not-yet-stored event from a remote entity. eventId stays -1, so the next commit
     * takes the insert path. copyFrom marks the event dirty so that commit does not return early.
     */
    public EventEntity(SyncEntity source, CalendarStore entityProvider) throws Exception
    {
        // we're only compatible with sync entities implementing ValueItem
        if (!isCompatible(source))
        {
            throw new IOException("incompatible syncClass");
        }

        this.syncType = 6;
        this.source = source.getId();
        this.syncId = source.getEtag();
        this.entityProvider = entityProvider;
        copyFrom(source);
    }


    /**
     * Used by onCursorReset to wrap raw values directly; addEntity instead wraps children that
     * come from a remote entity.
     */
    public void addTimeValue(String id, Time time)
    {
        children.add(new SyncTimeEntity(id, time));
    }


    public void addTimeListValue(String id, List<Time> time)
    {
        children.add(new SyncTimeListEntity(id, time));
    }


    /**
     * Linear search using isSameEntity. It returns the first matching child, so an earlier
     * duplicate hides later ones, and it returns null when nothing matches.
     */
    @Override
    public SyncEntity findMatching(SyncEntity child) throws Exception
    {
        for (SyncEntity attendee : children)
        {
            if (attendee.isSameEntity(child))
            {
                return attendee;
            }
        }
        return null;
    }


    /**
     * Every entity accepted by the constructor, copyFrom and isSameEntity must implement
     * ValueItem.
     */
    protected boolean isCompatible(SyncEntity syncEntity)
    {
        return syncEntity instanceof ValueItem;
    }


    /**
     * Only sets a flag. The provider row is deleted by the next commit, which checks this flag
     * before doing anything else.
     */
    public void markDeleted()
    {
        this.deleted = true;
        Logger.info("org.dmfs.calendar.Event", "removing event " + getId());
    }


    public void setUid(String uid)
    {
        this.uid = uid;
    }


    /**
     * Wraps a remote child in the local class of the first interface it matches, in the order
     * written here. A child that is both a MethodEntry and a NamedItem, for example, becomes an
     * alarm. Unmatched types are not added and the method returns null.
     */
    @Override
    public SyncEntity addEntity(SyncEntity child) throws Exception
    {
        if (child instanceof MethodEntry)
        {
            SyncAlarmEntity alarm = new SyncAlarmEntity(child);
            children.add(alarm);
            return alarm;
        }

        if (child instanceof NamedItem)
        {
            SyncAttendeeEntity attendee = new SyncAttendeeEntity(child);
            children.add(attendee);
            return attendee;
        }

        if (child instanceof FlagItem)
        {
            SyncFlagEntity flag = new SyncFlagEntity(child);
            children.add(flag);
            return flag;
        }

        if (child instanceof TimeItem)
        {
            SyncTimeEntity time = new SyncTimeEntity(child);
            children.add(time);
            return time;
        }

        if (child instanceof TimeListItem)
        {
            SyncTimeListEntity timeList = new SyncTimeListEntity(child);
            children.add(timeList);
            return timeList;
        }

        if (child instanceof TextItem)
        {
            TextProperty text = new TextProperty(child);
            children.add(text);
            return text;
        }

        else if (child instanceof NumberItem)
        {
            Reminder number = new Reminder(child);
            children.add(number);
            return number;
        }
        else if (child instanceof ManagedAttachment)
        {
            ManagedAttachment attachment = new ManagedAttachment(child);
            children.add(attachment);
            // Attachments need the custom app package and URI that commit writes when
            // hasExtendedProperties is set.
            hasExtendedProperties = true;
            return attachment;
        }
        else if (child instanceof LinkedAttachment)
        {
            LinkedAttachment attachment = new LinkedAttachment(child);
            children.add(attachment);
            hasExtendedProperties = true;
            return attachment;
        }
        else if (child instanceof InlineAttachment)
        {
            InlineAttachment attachment = new InlineAttachment(child);
            children.add(attachment);
            hasExtendedProperties = true;
            return attachment;
        }

        return null;
    }


    /**
     * True only when capability has no bits outside 2. For example, 0 and 2 pass, while 3 fails
     * because 3 & 2 is 2, which is not 3.
     */
    @Override
    public boolean hasFlags(int capability)
    {
        return (capability & 2) == capability;
    }


    /**
     * Does nothing when syncKey equals the stored syncId. Otherwise it stores the new key and
     * source and, for a row already in the provider, applies an update carrying them right away.
     */
    @Override
    public void onEtagUpdated(String source, String syncKey) throws IOException
    {
        if (!TextUtils.equals(this.syncId, syncKey))
        {
            this.syncId = syncKey;
            this.source = source;
            // A new event with id -1 has no row yet; its values reach the provider through commit
            // instead.
            if (this.eventId != -1)
            {
                EventBatchBuilder batch = entityProvider.getEventBatch(eventId);
                ContentProviderOperation.Builder command = batch.updateEvent(this.source, this.syncId, isActive());
                // Re-sends the status rewritten during loading, because this update may be the
                // only write the row gets.
                if (statusFixed)
                {
                    command.withValue("eventStatus", 1);
                }
                if (this.uid != null)
                {
                    command.withValue("sync_data2", this.uid);
                }
                batch.applyOperation();
            }
        }
    }


    /**
     * Compares ids from getId, so an exception instance matches on originalEventId plus recurrence
     * millis. Two entities whose ids are both null compare equal under TextUtils.equals.
     */
    @Override
    public boolean isSameEntity(SyncEntity child) throws Exception
    {
        if (!isCompatible(child))
        {
            return false;
        }

        return TextUtils.equals(getId(), child.getId());
    }


    /**
     * Appends the remote children to the existing list without clearing it. For an active remote
     * entity, its description becomes originalEventId, which makes isActive true and turns this
     * event into an exception instance.
     */
    @Override
    public void copyFrom(SyncEntity source) throws Exception
    {
        if (!(source instanceof ValueItem))
        {
            throw new IOException("incompatible syncclass");
        }

        this.syncId = ((ValueItem) source).getEtag();
        this.source = ((ValueItem) source).getId();
        // Forces commit to write even when no child reports a change of its own.
        this.dirty = true;
        if (((ValueItem) source).isActive())
        {
            this.originalEventId = ((ValueItem) source).getDescription();
        }

        // The source must also implement SyncSource, or this cast throws ClassCastException.
        for (SyncEntity child : ((SyncSource) source).getEntities())
        {
            addEntity(child);
        }

        this.uid = ((ValueItem) source).getSummary();
    }


    /**
     * Same value as getId. For an exception, a source S with a recurrence id at 1000 ms gives
     * S@1000. recurrenceId must be set by then, or toMillis throws NullPointerException.
     */
    @Override
    public String getUrl()
    {
        if (isActive())
        {
            return originalEventId + "@" + recurrenceId.toMillis(false);
        }
        else
        {
            return source;
        }
    }


    @Override
    public String getEtag()
    {
        return syncId;
    }


    /**
     * Always false for this event type.
     */
    @Override
    public boolean isReleasable()
    {
        return false;
    }


    @Override
    public String getDescription()
    {
        return originalEventId;
    }


    /**
     * Returns true when it wrote to the provider and false when nothing was dirty. Deletion is
     * handled first. Otherwise every child is scanned to gather column values and change flags,
     * the event operation is built and applied, and then alarm, attendee and extended-property
     * children add their own operations to the same batch.
     */
    @Override
    public boolean commit(SyncContext syncContext) throws Exception
    {
        if (deleted)
        {
            // the event has been marked for removal
            EventBatchBuilder batch = entityProvider.getEventBatch(eventId);
            // delete this event
            batch.deleteEvent();
            // eventId returns to -1 after the delete, so a later commit would take the insert path
            // rather than address the removed row.
            batch.applyOperation();

            dirty = false;
            deleted = false;
            eventId = -1;
            return true;
        }

        // initial values
        Time start = null;
        // Defaults for columns that no child supplies. status starts at 1; the other values start
        // at 0 or null, which clears the matching column.
        int allDay = 0;
        Time end = null;
        String timeZone = null;
        int hasAlarm = 0;
        String duration = null;
        // recurrence rule of the event
        String rrule = null;

        // recurrence dates of the event
        String rdate = null;

        String title = null;
        String description = null;
        String location = null;
        String exdate = null;
        String exrule = null;
        String eventOrganizer = null;
        int privacy = 0;
        int transparency = 0;
        int status = 1;
        int origAllDay = 0;

        // Children are visited in list order. Each branch ORs its change flag into dirty. Text,
        // time, flag and integer branches also clear their own flags here, while alarm flags are
        // only read.
        for (SyncEntity child : children)
        {
            if (child instanceof SyncAlarmEntity)
            {
                SyncAlarmEntity alarm = (SyncAlarmEntity) child;
                boolean alarmRemoved = alarm.removed;
                // An alarm sets hasAlarm unless it is removed or its method is 4. A removed alarm
                // still makes the event dirty.
                if (!alarmRemoved && alarm.getMethod() != 4)
                {
                    hasAlarm = 1;
                }
                dirty |= alarm.dirty || alarmRemoved;
            }
            else if (child instanceof TextProperty)
            {
                TextProperty entity = (TextProperty) child;
                dirty |= entity.dirty;
                entity.dirty = false;

                if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(entity.syncId))
                {
                    description = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(entity.syncId))
                {
                    title = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(entity.syncId))
                {
                    location = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(entity.syncId))
                {
                    exrule = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(entity.syncId))
                {
                    duration = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(entity.syncId))
                {
                    timeZone = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(entity.syncId))
                {
                    rrule = entity.value;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(entity.syncId))
                {
                    eventOrganizer = entity.value;
                }
            }
            else if (child instanceof SyncTimeListEntity)
            {
                SyncTimeListEntity entity = (SyncTimeListEntity) child;
                dirty |= entity.copied;
                entity.copied = false;

                if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(entity.id))
                {
                    try
                    {
                        // A null or empty list leaves exdate null, which clears the exdate column
                        // when the update is applied.
                        if (entity.times != null && entity.times.size() > 0)
                        {
                            // Dates are serialized in UTC. A formatting failure is rethrown with
                            // the source added, so the whole commit stops before anything is
                            // applied.
                            exdate = DateTimeListEntity.formatList(entity.times, "UTC");
                        }
                    }
                    catch (Exception e)
                    {
                        throw new Exception("could not serialize date-times in " + source, e);
                    }
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(entity.id))
                {
                    try
                    {
                        if (entity.times != null && entity.times.size() > 0)
                        {
                            rdate = DateTimeListEntity.formatList(entity.times, "UTC");
                        }
                    }
                    catch (Exception e)
                    {
                        throw new Exception("could not serialize date-times in " + source, e);
                    }
                }
            }
            else if (child instanceof SyncTimeEntity)
            {
                SyncTimeEntity entity = (SyncTimeEntity) child;
                dirty |= entity.copied;
                entity.copied = false;

                if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(entity.id))
                {
                    start = entity.time;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(entity.id))
                {
                    end = entity.time;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(entity.id))
                {
                    // Stored in the field rather than a local because getId, getUrl and the custom
                    // URI built below all read recurrenceId.
                    recurrenceId = entity.time;
                }
            }
            else if (child instanceof SyncFlagEntity)
            {
                SyncFlagEntity entity = (SyncFlagEntity) child;
                dirty |= entity.copied;
                entity.copied = false;

                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(entity.id))
                {
                    allDay = entity.value ? 1 : 0;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(entity.id))
                {
                    origAllDay = entity.value ? 1 : 0;
                }
            }
            else if (child instanceof Reminder)
            {
                Reminder entity = (Reminder) child;
                dirty |= entity.dirty;
                entity.dirty = false;

                // Integer-valued children reuse the Reminder type and carry their value in its
                // minutes field.
                if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(entity.syncId))
                {
                    privacy = entity.minutes;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(entity.syncId))
                {
                    status = entity.minutes;
                }
                else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(entity.syncId))
                {
                    transparency = entity.minutes;
                }
            }
        }

        // Nothing was flagged by copyFrom or by any child, so no provider operation is built.
        if (!dirty)
        {
            return false;
        }

        else if (!deleted)
        {
            EventBatchBuilder batch;
            ContentProviderOperation.Builder command;

            // Existing rows get an update addressed by eventId. New rows are inserted through a
            // batch looked up by source. For exceptions, originalEventId is passed as the source
            // value with the active flag true.
            if (eventId != -1)
            {
                batch = entityProvider.getEventBatch(eventId);
                command = batch.updateEvent(isActive() ? originalEventId : source, syncId, isActive());
            }
            else
            {
                batch = entityProvider.getEventBatchBySyncId(source);
                command = batch.insertEvent(isActive() ? originalEventId : source, syncId, isActive());
            }

            // Checked after the operation builder exists but before applyOperation, so a missing
            // start throws without anything being written.
            if (start == null)
            {
                Logger.debug("org.dmfs.calendar.Event", "no (valid) start value in " + source);
                throw new IOException("no (valid) start value in " + source);
            }

            command.withValue("dtstart", start.toMillis(false));

            // Non-recurring events store dtend. Events with an rrule or rdate store a duration
            // instead.
            if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate))
            {
                // no recurrence rule, use DTEND if possible
                if (end == null)
                {
                    // no DTEND either, use DURATION or a default of one day (allDay events) or one second (timed events).
                    if (TextUtils.isEmpty(duration))
                    {
                        // For example, an all-day event with neither an end nor a duration ends
                        // one day after its start, and a timed one ends one second after.
                        duration = allDay != 0 ? "P1D" : "PT1S";
                    }

                    DurationCalculator durationCalc = new DurationCalculator();
                    try
                    {
                        durationCalc.parse(duration);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                        // fall back to the default duration if the given one cannot be parsed
                        durationCalc = new DurationCalculator();
                        // An unparsable duration falls back to the same default, so end is always
                        // computed from start.
                        durationCalc.parse(allDay != 0 ? "P1D" : "PT1S");
                    }
                    // The computed end is start millis plus the duration, held as a UTC time.
                    end = new LongRangeTime("UTC");
                    end.set(durationCalc.addTo(start.toMillis(false)));
                }

                command.withValue("dtend", end.toMillis(false));
            }
            else
            {
                // recurring event: store a duration instead of DTEND

                if (duration == null && end != null)
                {

                    DurationCalculator durationCalc = new DurationCalculator();
                    // Derives the duration from end minus start. For an all-day event, a result of
                    // 1 week and 2 days is normalized just below to 9 days.
                    durationCalc.setFromMillis(end.toMillis(false) - start.toMillis(false));

                    // normalize weeks to days
                    if (durationCalc.weeks != 0 && allDay != 0)
                    {
                        durationCalc.days += durationCalc.weeks * 7;
                        durationCalc.weeks = 0;
                    }

                    // for all-day events take only days into account
                    if (allDay != 0 && (durationCalc.hours != 0 || durationCalc.minutes != 0 || durationCalc.seconds != 0))
                    {
                        // For all-day events, a span of 2 days 13 hours becomes 3 days and 2 days
                        // 5 hours becomes 2 days. A span of 0 days 5 hours becomes 1 day because
                        // days is 0.
                        if (durationCalc.hours >= 12 || durationCalc.days == 0)
                        {
                            // round up to the next day
                            durationCalc.days += 1;
                        }
                        durationCalc.hours=0;
                        durationCalc.minutes=0;
                        durationCalc.seconds=0;
                    }

                    // An all-day span of zero or less, such as an end before the start, becomes
                    // P1D. Timed events keep durationCalc.toString(), and a result containing a
                    // minus sign is replaced by the check below.
                    if (durationCalc.getTotalSeconds() <= 0 && allDay != 0)
                    {
                        // use one day for non-positive all-day durations
                        duration = "P1D";
                    }
                    else
                    {
                        duration = durationCalc.toString();
                    }
                    Logger.info("org.dmfs.calendar.Event", "created duration " + duration);
                }
                else if (allDay != 0 && !TextUtils.isEmpty(duration))
                {
                    // normalize the duration of all-day events to whole days
                    try
                    {
                        // get the total seconds
                        DurationCalculator durationCalc = new DurationCalculator();
                        durationCalc.parse(duration);
                        // Parsing and then re-splitting from total seconds spreads the value over
                        // days and hours. For example, PT36H becomes 1 day 12 hours, which the
                        // next step rounds up to 2 days.
                        durationCalc.setFromMillis(durationCalc.getTotalSeconds() * 1000L);

                        // round up to the next day if necessary
                        if (durationCalc.hours >= 12)
                        {
                            durationCalc.days += 1;
                        }

                        durationCalc.hours=0;
                        durationCalc.minutes=0;
                        durationCalc.seconds=0;

                        // normalize sign and weeks to days
                        durationCalc.sign = 1;
                        // The sign has just been forced to 1, so a negative duration keeps its
                        // magnitude in whole days rather than being replaced.
                        if (durationCalc.weeks > 0)
                        {
                            durationCalc.days += durationCalc.weeks * 7;
                            durationCalc.weeks=0;
                        }

                        // Zero days is written explicitly as P0D.
                        duration = durationCalc.days == 0 ? "P0D" : durationCalc.toString();
                    }
                    catch (ParseException e)
                    {
                        // An unparsable duration on an all-day recurring event becomes one day.
                        duration = "P1D";
                    }
                    Logger.info("org.dmfs.calendar.Event", "normalized duration " + duration);
                }

                // Catches an empty result and any duration whose text contains a minus sign, and
                // replaces it with the default for the event type.
                if (TextUtils.isEmpty(duration) || duration.contains("-"))
                {
                    // fall back to a default duration
                    duration = allDay != 0 ? "P1D" : "PT1S";
                }

                command.withValue("duration", duration);
            }

            command.withValue("title", title);
            command.withValue("description", description);
            command.withValue("rrule", rrule);
            command.withValue("rdate", rdate);
            command.withValue("allDay", allDay);
            Logger.info("org.dmfs.calendar.Event", "committing tz " + timeZone);
            command.withValue("eventTimezone", timeZone);
            command.withValue("eventLocation", location);
            // These two columns use the CalendarContract2 constants; the other columns are named
            // by literal strings.
            command.withValue(CalendarContract2.Events.ACCESS_LEVEL, privacy);
            command.withValue(CalendarContract2.Events.TRANSPARENCY, transparency);
            command.withValue("eventStatus", status);

            // The URI takes one of three forms. Existing rows are addressed by eventId. New
            // exceptions use originalEventId@recurrence millis. Other new events use the source,
            // because a new row has no id yet.
            if (hasExtendedProperties)
            {
                command.withValue("customAppPackage", CalDavSyncAdapter.packageName);
                StringBuilder uri = new StringBuilder();
                if (eventId != -1)
                {
                    uri.append("org.dmfs.caldav.eventdetails.id:");
                    uri.append(eventId);
                }
                else if (isActive())
                {
                    uri.append("org.dmfs.caldav.eventdetails.exceptionsource:");
                    uri.append(originalEventId);
                    uri.append("@");
                    uri.append(recurrenceId.toMillis(false));
                }
                else
                {
                    uri.append("org.dmfs.caldav.eventdetails.source:");
                    uri.append(source);
                }
                command.withValue("customAppUri", uri.toString());
            }
            else
            {
                command.withValue("customAppPackage", null);
                command.withValue("customAppUri", null);
            }

            // When uid is null this column is left out of the operation entirely rather than
            // written as null.
            if (this.uid != null)
            {
                command.withValue("sync_data2", this.uid);
            }

            // hasAttendeeData is set if any attendee is not pending removal
            boolean hasAttendees = false;
            // Stops at the first attendee that is not pending removal. If there are no attendees,
            // or every attendee is pending removal, the flag stays false.
            for (SyncEntity child : children)
            {
                if (child instanceof SyncAttendeeEntity)
                {
                    hasAttendees = ((SyncAttendeeEntity) child).isPendingRemoval() == false;
                    if (hasAttendees)
                    {
                        // we have at least one attendee
                        break;
                    }
                }
            }
            command.withValue("hasAttendeeData", hasAttendees);

            // When there is no organizer, or attendee sync is off, the sync context's resource
            // name becomes the organizer and hasAttendeeData is overwritten with 1. syncContext
            // must then be a CalendarResourceHolder, or the cast throws ClassCastException.
            if (!TextUtils.isEmpty(eventOrganizer) && CalDavSyncAdapter.syncAttendees)
            {
                Logger.info("org.dmfs.calendar.Event", "storing organizer " + eventOrganizer);
                command.withValue("organizer", eventOrganizer);
            }
            else
            {
                // set the resource name as organizer
                CalendarResourceHolder resourceHolder = (CalendarResourceHolder) syncContext;
                Logger.info("org.dmfs.calendar.Event", "storing organizer " + resourceHolder.getResourceName());
                command.withValue("organizer", resourceHolder.getResourceName());
                command.withValue("hasAttendeeData", 1);
            }

            command.withValue("exdate", exdate);
            command.withValue("exrule", exrule);
            command.withValue("hasAlarm", hasAlarm);
            // Only exceptions carry the original instance time and original all-day columns.
            if (isActive())
            {
                command.withValue("originalInstanceTime", recurrenceId.toMillis(false));
                command.withValue("originalAllDay", origAllDay);
            }

            // apply the event operation before the child operations, which reference it
            batch.applyOperation();

            // now commit everything else
            for (SyncEntity child : children)
            {
                // For a new event, child operations get setReferenceId with the event operation's
                // index, so they can refer to the row id the insert produces when the batch runs.
                if (child instanceof SyncAlarmEntity)
                {
                    AlarmOperations alarms;
                    if (eventId != -1)
                    {
                        // update alarms of an existing event
                        alarms = entityProvider.loadEvent(eventId, batch.batch);
                    }
                    else
                    {
                        // create alarms for a new event
                        alarms = entityProvider.loadEvent(-1, batch.batch);
                        alarms.setReferenceId(batch.getOperationIndex());
                    }

                    ((SyncAlarmEntity) child).writeChanges(alarms);
                }
                else if (child instanceof SyncAttendeeEntity)
                {
                    AttendeeOperations attendees;

                    if (eventId != -1)
                    {
                        attendees = entityProvider.getEventEntity(eventId, batch.batch);
                    }
                    else
                    {
                        attendees = entityProvider.getEventEntity(-1, batch.batch);
                        attendees.setReferenceId(batch.getOperationIndex());
                    }
                    ((SyncAttendeeEntity) child).writeChanges(attendees);
                }
                else if (child instanceof ExtendedProperty)
                {
                    ((ExtendedProperty) child).syncToBatch(batch);
                }
            }

            // Cleared only after every child has written its operations; an exception thrown above
            // leaves dirty set.
            dirty = false;
            return true;
        }
        else
        {
            // the event has been deleted
            EventBatchBuilder batch = entityProvider.getEventBatch(eventId);
            // delete this event
            batch.deleteEvent();
            batch.applyOperation();

            dirty = false;
            deleted = false;
            return true;
        }
    }


    /**
     * An event counts as an exception instance exactly when originalEventId is non-empty. This
     * switches getId, getUrl, commit and the custom URI to the original@recurrence form.
     */
    @Override
    public boolean isActive()
    {
        return !TextUtils.isEmpty(originalEventId);
    }


    /**
     * Alarms, attendees and extended properties already in the list are only flagged, so commit
     * can write their removal. Any other child is removed from the list directly, which does
     * nothing if it is absent.
     */
    @Override
    public void removeEntity(SyncEntity child)
    {
        if (children.contains(child) && child instanceof SyncAlarmEntity)
        {
            ((SyncAlarmEntity) child).markRemoved();
        }
        else if (children.contains(child) && child instanceof SyncAttendeeEntity)
        {
            ((SyncAttendeeEntity) child).markRemoved();
        }
        else if (children.contains(child) && child instanceof ExtendedProperty)
        {
            ((ExtendedProperty)child).markForRemoval();
        }
        else
        {
            children.remove(child);
        }
    }

    /**
     * Returns the state code set by addFromCursor or the remote constructor.
     */
    @Override
    public int getState()
    {
        return syncType;
    }


    /**
     * Only state 1 can be up to date, and the entity must also match by id and carry the same
     * etag. The ValueItem cast runs only after isSameEntity has checked compatibility, because &&
     * short-circuits.
     */
    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception
    {
        return this.syncType == 1 && isSameEntity(entity) && TextUtils.equals(this.syncId, ((ValueItem) entity).getEtag());
    }


    @Override
    public String getId()
    {
        if (isActive())
        {
            return originalEventId + "@" + recurrenceId.toMillis(false);
        }
        else
        {
            return source;
        }
    }


    @Override
    public String getSummary()
    {
        return uid;
    }


    /**
     * Returns syncId for every key.
     */
    @Override
    public String getProperty(String key)
    {
        return syncId;
    }


    /**
     * Returns a fresh array, so callers can iterate it while children are added or removed.
     */
    @Override
    public SyncEntity[] getEntities()
    {
        return children.toArray(new SyncEntity[0]);
    }


    /**
     * True only for capability values whose bits lie within 5. For example, 0, 1, 4 and 5 pass,
     * while 2 and 3 fail.
     */
    @Override
    public boolean supportsFlags(int capability)
    {
        if ((capability & 0x5) == capability)
        {
            return true;
        }
        return false;
    }


    /**
     * Handles one extended-property row. A row that fromCursor rejects with null is logged at
     * verbose level. A row that makes it throw IllegalArgumentException is logged and skipped, so
     * one bad row does not stop the rest of the load.
     */
    @Override
    public void handleCursor(Cursor cursor)
    {
        try
        {
            ExtendedProperty extendedProperty = ExtendedProperty.fromCursor(cursor);
            if (extendedProperty != null)
            {
                this.children.add(extendedProperty);
                hasExtendedProperties = true;
            }
            else
            {
                Logger.verbose("org.dmfs.calendar.Event", "not an extended attribute " + cursor.getString(cursor.getColumnIndex("name")));
            }

        }
        catch (IllegalArgumentException e)
        {
            // log the illegal extended property and go on
            Logger.error("org.dmfs.calendar.Event", "illegal extended attribute", e);
        }
    }

    /**
     * Does nothing; children arrive through the cursor callbacks instead.
     */
    @Override
    public void preload(List<SyncEntity> children)
    {
    }

    /**
     * Turns the event row's columns into children under the same id strings that commit reads.
     * start and end are added first and adjusted in place later, once allDay and the time zone are
     * known; the children hold the same Time objects, so those changes apply to them too. The
     * recurrence id depends on originalEventId, which addFromCursor sets before calling this.
     */
    @Override
    public void onCursorReset(Cursor cursor)
    {
        // The stored zone name is converted through TimeZoneRegistry.toOlsonId before use, and
        // that converted value is what start and end switch to below.
        String timeZone = TimeZoneRegistry.toOlsonId(cursor.getString(cursor.getColumnIndex("eventTimezone")));
        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timeZone);

        Time start = new LongRangeTime("UTC");
        // A missing or non-numeric dtstart throws NumberFormatException out of this method, unlike
        // dtend below.
        start.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));
        this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);

        Time end;
        try
        {
            // A null or non-numeric dtend adds no END child and leaves end null. commit then
            // computes an end from the duration.
            end = new LongRangeTime("UTC");
            end.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtend"))));
            this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", end);
        }
        catch (NumberFormatException e)
        {
            // no valid end time
            end = null;
        }

        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", cursor.getString(cursor.getColumnIndex("duration")));
        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));
        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));
        // The same value is also kept in the organizer field, which initFromCursor compares
        // attendee labels against.
        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer = cursor.getString(cursor.getColumnIndex("organizer")));

        // build RDATE
        List<Time> rdate = DateTimeListEntity.parseList(cursor.getString(cursor.getColumnIndex("rdate")), "UTC");
        this.addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdate);

        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));
        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("eventLocation")));

        // build EXDATE
        this.addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exceptionDates = DateTimeListEntity.parseList(cursor.getString(cursor.getColumnIndex("exdate")), "UTC"));

        this.addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", cursor.getString(cursor.getColumnIndex("exrule")));
        this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", cursor.getInt(cursor.getColumnIndex(CalendarContract2.Events.ACCESS_LEVEL)));
        this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", cursor.getInt(cursor.getColumnIndex(CalendarContract2.Events.TRANSPARENCY)));

        // sync_data2 is read directly into uid rather than added as a child.
        uid = cursor.getString(cursor.getColumnIndex("sync_data2"));
        Logger.info("org.dmfs.calendar.Event", "loaded UID  " + uid);

        // A null status column adds no STATUS child, so commit writes its default of 1.
        if (!cursor.isNull(cursor.getColumnIndex("eventStatus")))
        {
            eventStatus = cursor.getInt(cursor.getColumnIndex("eventStatus"));

            // Rewritten only for state 2 events with status 0, and only when the adapter setting
            // is enabled.
            if (syncType == 2 && (eventStatus == 0) && CalDavSyncAdapter.fixEventState)
            {
                // replace the status 0 of new local events with 1 if enabled
                statusFixed = true;
                eventStatus = 1;
            }

            this.addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", eventStatus);
        }

        boolean isAllDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
        this.addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", cursor.getInt(cursor.getColumnIndex("allDay")) != 0);

        // Marking start and end as all-day changes the children already added, because they share
        // these Time objects.
        if (isAllDay)
        {
            start.allDay = true;
            if (end != null)
            {
                end.allDay = true;
            }

            // Only exception and recurrence dates at exactly 00:00:00 UTC become all-day values.
            // For example, 00:00 UTC becomes a date, while 00:30 UTC stays a date-time.
            for (Time exdate : exceptionDates)
            {
                if (exdate.hour == 0 && exdate.minute == 0 && exdate.second == 0 && "UTC".equals(exdate.timezone) && !exdate.allDay)
                {
                    // turn into all-day value, if all-day
                    exdate.allDay = true;
                }
            }
            for (Time rdateValue : rdate)
            {
                // ensure rdate for all day events
                if (rdateValue.hour == 0 && rdateValue.minute == 0 && rdateValue.second == 0 && "UTC".equals(rdateValue.timezone) && !rdateValue.allDay)
                {
                    // turn into all-day value, if all-day
                    rdateValue.allDay = true;
                }
            }
        }

        // Timed events with a zone have start and end switched to that zone. This keeps the
        // instant and changes only the wall-clock fields.
        if (timeZone != null && !isAllDay)
        {
            start.switchTimezone(timeZone);
            if (end != null)
            {
                end.switchTimezone(timeZone);
            }
        }

        // recurrence ID
        try
        {
            int originalInstanceTimeCol = cursor.getColumnIndex("originalInstanceTime");
            // Only exception instances with a non-null originalInstanceTime get a recurrence id;
            // other combinations fall through to the logging branches below.
            if (!cursor.isNull(originalInstanceTimeCol) && originalEventId != null && originalEventId.length() > 0)
            {
                recurrenceId = new LongRangeTime("UTC");
                recurrenceId.set(Long.parseLong(cursor.getString(originalInstanceTimeCol)));
                int originalAllDayCol = cursor.getColumnIndex("originalAllDay");
                // && binds tighter than ||. The recurrence id is therefore treated as all-day
                // either when the event is all-day and originalAllDay is empty, or whenever
                // originalAllDay is non-zero.
                if (isAllDay && TextUtils.isEmpty(cursor.getString(originalAllDayCol)) || cursor.getInt(originalAllDayCol) != 0)
                {
                    // move the original instance time to the start of its day, rounding up after noon
                    if (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0)
                    {
                        // Moves to midnight UTC of the instance's date, rounding up after noon.
                        // For example, 13:00 on the 4th becomes the 5th, while 12:00 stays on the
                        // 4th. normalize carries an overflow such as day 32 into the next month.
                        int month = recurrenceId.month;
                        int day = recurrenceId.monthDay;
                        if (recurrenceId.hour > 12)
                        {
                            day += 1;
                        }
                        int year = recurrenceId.year;
                        recurrenceId.clear("UTC");
                        recurrenceId.set(day, month, year);
                        recurrenceId.normalize(false);
                    }
                    // this is an all-day event
                    recurrenceId.allDay = true;
                }
                Logger.info("org.dmfs.calendar.Event", "orig " + cursor.getString(originalAllDayCol) + " allday " + isAllDay + " origallday " + recurrenceId.allDay);
                this.addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);

                // Set true only when the column value is exactly 1.
                this.addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", cursor.getInt(cursor.getColumnIndex("originalAllDay")) == 1);
            }
            else if (originalEventId != null && originalEventId.length() > 0)
            {
                // exception without an original instance time, log the event data
                Logger.info("org.dmfs.calendar.Event", "Invalid event found: Exception without exception time.\nSee below for details:");
                // Dumps every column of the row so the broken exception can be inspected. No
                // recurrence id is set, so getId would fail for this event.
                Logger.info("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
                for (int i = 0; i < cursor.getColumnCount(); ++i)
                {
                    Logger.info("org.dmfs.calendar.Event", cursor.getColumnName(i) + " : " + cursor.getString(i));
                }
                Logger.info("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
            }
            else if (!cursor.isNull(originalInstanceTimeCol) && cursor.getLong(originalInstanceTimeCol) == 0)
            {
                // This branch is reached only for non-exception rows that still carry an instance
                // time of 0.
                Logger.warn("org.dmfs.calendar.Event", "originalInstanceTime with value 0 detected! Event is: '" + cursor.getString(cursor.getColumnIndex("title")) + "'");
            }

        }
        catch (NumberFormatException e)
        {
            // ignore invalid original instance times
        }
    }


    /**
     * Reads identity and state, then properties, then child rows. The order matters because
     * onCursorReset needs originalEventId and syncType, and the default-alarm check needs
     * hasReminder, which is filled while readEventData runs.
     */
    @Override
    public void addFromCursor(Cursor cursor)
    {
        eventId = cursor.getLong(cursor.getColumnIndex("_id"));

        String source = cursor.getString(cursor.getColumnIndex("_sync_id"));
        if (!TextUtils.isEmpty(source))
        {
            try
            {
                // _sync_id holds a URL-safe Base64 encoding of the source. A decoded value that
                // does not start with http, or input that cannot be decoded, is discarded, so the
                // event is then classified as having no source.
                this.source = new String(Base64.decode(source, Base64.URL_SAFE | Base64.NO_WRAP));
                if (!this.source.startsWith("http"))
                {
                    Logger.warn("org.dmfs.calendar.Event", "illegal source '" + this.source + "' in calendar: " + cursor.getLong(cursor.getColumnIndex("calendar_id"))
                            + " - assuming new event");
                    this.source = null;
                }
            }
            catch (Exception e)
            {
                Logger.warn("org.dmfs.calendar.Event", "illegal base-64 '" + source + "' in calendar: " + cursor.getLong(cursor.getColumnIndex("calendar_id"))
                        + " - assuming new event");
                this.source = null;
            }
        }

        // The etag comes from the column named by CalendarContract2.Calendars.SYNC_ID.
        this.syncId = cursor.getString(cursor.getColumnIndex(CalendarContract2.Calendars.SYNC_ID));

        boolean isDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

        boolean isDirty = cursor.getInt(cursor.getColumnIndex(CalendarContract2.SyncColumns.DIRTY)) != 0;
        // After this block, isDirty is true only for rows that are dirty and not deleted.
        if (isDirty && !isDeleted)
        {
            // deleted events are not treated as dirty
            isDirty = true;
        }
        else
        {
            isDirty = false;
        }

        String originalEventString = cursor.getString(cursor.getColumnIndex(CalendarContract2.Events.ORIGINAL_EVENT));
        if (!TextUtils.isEmpty(originalEventString))
        {
            try
            {
                // For an exception, both source and originalEventId become the decoded original
                // event, overriding _sync_id. A decoding failure here throws instead of being
                // logged.
                this.source = originalEventId = new String(Base64.decode(originalEventString, Base64.URL_SAFE | Base64.NO_WRAP));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + originalEventString + " Source " + this.source, e);
            }
        }

        // determine type;
        if (isDeleted)
        {
            // The first matching rule wins. Deleted rows get 4 even without a source; then an
            // empty source gives 2, dirty gives 3, and everything else gives 1. For example, a
            // dirty row with no source gets 2, not 3.
            syncType = 4;
        }
        else if (TextUtils.isEmpty(this.source))
        {
            syncType = 2;
        }
        else if (isDirty)
        {
            syncType = 3;
        }
        else
        {
            syncType = 1;
        }

        onCursorReset(cursor);

        // load children
        entityProvider.readEventData(eventId, this);

        // readCursor is what sets hasReminder. When no alarm row was read and the adapter setting
        // is on, one default alarm child is added.
        if (!hasReminder && CalDavSyncAdapter.addAppleDefaultAlarm)
        {
            children.add(new SyncAlarmEntity());
        }

        entityProvider.queryAttachments(eventId, this);

        // Extended properties are read only while attendee sync is enabled; attachments are
        // queried in every case.
        if (CalDavSyncAdapter.syncAttendees)
        {
            entityProvider.readExtendedProperties(eventId, this);
        }
    }


    /**
     * Adds one attendee row as a child and records whether its label differs, ignoring case, from
     * the loaded organizer.
     */
    @Override
    public void initFromCursor(Cursor cursor)
    {
        // create a new AttendeeEntity and read everything from the cursor
        SyncAttendeeEntity entity = new SyncAttendeeEntity(cursor);
        children.add(entity);
        attendeesChanged |= this.organizer != null && !this.organizer.equalsIgnoreCase(entity.getLabel());
    }


    /**
     * Adds one alarm row as a child and sets hasReminder, which suppresses the default alarm in
     * addFromCursor.
     */
    @Override
    public void readCursor(Cursor cursor)
    {
        // create a new SyncAlarmEntity and read everything from the cursor
        SyncAlarmEntity alarm = new SyncAlarmEntity(cursor);
        hasReminder = true;
        children.add(alarm);
    }


    /**
     * Wraps a boolean under the given id; commit reads it back only for the all-day and original
     * all-day ids.
     */
    public void addBoolValue(String id, boolean value)
    {
        children.add(new SyncFlagEntity(id, value));
    }


    /**
     * Plain integer values are stored as Reminder children, which commit reads back through their
     * minutes field.
     */
    public void addIntValue(String id, int value)
    {
        children.add(new Reminder(id, value));
    }


    /**
     * A null value is still added as a child, so commit writes null for that column unless a later
     * child overrides it.
     */
    public void addTextValue(String id, String value)
    {
        children.add(new TextProperty(id, value));
    }
}
