package calendar.adapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import caldav.sync.CalDavSyncAdapter;

import calendar.sync.Reminder;
import calendar.sync.SyncFlagEntity;
import calendar.sync.SyncTimeEntity;
import calendar.sync.SyncTimeListEntity;
import calendar.sync.TextProperty;

import core.CalendarFactory;
import property.CalendarProperty;

import sync.SyncContext;
import sync.SyncSource;

import errors.VCardException;

import model.SyncEntity;

import logging.Logger;

import privacy.Privacy;

import util.CertificateUtils;

import model.sync.FlagItem;
import model.sync.NumberItem;
import model.sync.StatusItem;
import model.sync.TextItem;
import model.sync.TimeItem;
import model.sync.TimeListItem;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;

/**
 * Implements StatusItem itself, so isSyncClass accepts another VTodoAdapter and two adapters can
 * be compared by id and etag.
 */
public class VTodoAdapter extends ComponentAdapter implements StatusItem{

    private static final String TAG = "org.dmfs.icalendaradapter.VTodoAdapter";

    /**
     * Starts at 5, and each constructor overwrites it. commit sets 6 after writing, and
     * finishCommit sets 1 when nothing is pending. parseEntities does nothing while it is 6, and
     * commit skips writing while it is 4.
     */
    private int status = 5;
    private VCalendar calendar = null;
    private VTodo todo = null;
    /**
     * Base of both getId and getUrl, returned by getDetail, and quoted in the strict-mode RRULE
     * error.
     */
    private String source = null;
    /**
     * Compared verbatim in isUpToDate. parseEntities replaces a null or empty value with the
     * calendar's UID.
     */
    private String etag = null;
    /**
     * Set only by markDeleted. While true, commit removes the component instead of writing it.
     */
    private boolean deleted = false;
    /**
     * Set by any local edit path (constructor, addEntity, copyFrom, removeEntity, markDeleted) and
     * also by dirty entity flags inside commit. commit clears it on return.
     */
    private boolean changed = false;
    /**
     * Filled from ORGANIZER during parsing, with any EMAIL parameter and mailto prefix applied,
     * and updated from an ORGANIZER text entity in commit.
     */
    public String organizer = null;
    /**
     * Holds the zone of the first DTSTART or DUE seen. If already non-null before parsing, no
     * TIMEZONE entity is added.
     */
    public String timezone;
    private Time recurrenceId = null;
    private boolean useUtc = false;
    /**
     * Set at the start of parsing, before any property is read. An exception thrown mid-parse
     * therefore leaves a partial entity list that is never re-parsed.
     */
    private boolean parsed = false;

    /**
     * Setting changed too makes isReleasable return false until commit has removed the component.
     */
    public void markDeleted(){
        deleted = true;
        changed = true;
    }

    /**
     * Linear scan that delegates equality to each stored entity's isSameEntity. The first match
     * wins, and the result is null for an empty list or no match.
     */
    @Override
    public SyncEntity findMatching(SyncEntity syncEntity) throws Exception {
        Iterator<SyncEntity> it = properties.iterator();
        while(it.hasNext()){
            SyncEntity entity = it.next();
            if(entity.isSameEntity(syncEntity)){
                return entity;
            }
        }
        return null;
    }

    /**
     * The instanceof order decides the wrapper when an item implements several interfaces:
     * FlagItem is checked before TimeItem, TextItem, TimeListItem and NumberItem. NumberItem
     * values become Reminder wrappers, whose syncId later selects PRIVACY, STATUS,
     * PERCENT_COMPLETE or PRIORITY in commit. Unsupported items return null and leave both the
     * list and changed untouched.
     */
    @Override
    public SyncEntity addEntity(SyncEntity syncEntity) throws Exception {
        SyncEntity newEntity = null;
        // check class and create appropriate property
        if(syncEntity instanceof FlagItem){
            newEntity = new SyncFlagEntity(syncEntity);
        }else if(syncEntity instanceof TimeItem){
            newEntity = new SyncTimeEntity(syncEntity);
        }else if(syncEntity instanceof TextItem){
            newEntity = new TextProperty(syncEntity);
        }else if(syncEntity instanceof TimeListItem){
            newEntity = new SyncTimeListEntity(syncEntity);
        }else if(syncEntity instanceof NumberItem){
            newEntity = new Reminder(syncEntity);
        }else{
            // invalid property
            // don't modify original
            return null;
        }

        // add new property
        properties.add(newEntity);
        changed = true;
        return newEntity;
    }

    @Override
    public boolean hasFlags(int i) {
        // True only when i has no bits besides bit 0. For example, 0 and 1 pass; 2 gives 0≠2 and 3
        // gives 1≠3, so both fail.
        return (i & 1) == i;
    }

    /**
     * Case-insensitive "mailto:" prefix whose remainder is captured in group 1. The pattern is not
     * anchored, so find() also strips a prefix found later in the text; "MAILTO:x" yields "x".
     */
    private static final Pattern MAILTO_PATTERN = Pattern
            .compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");
    /**
     * Matches a BYMONTHDAY value above 31, that is 32–39, 40–99 or three or more digits, and only
     * when preceded by a semicolon. For example, ";BYMONTHDAY=35" matches while ";BYMONTHDAY=31"
     * does not.
     */
    private static final Pattern BYMONTHDAY_PATTERN = Pattern
            .compile(";[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=3[2-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[4-9][0-9]|;[Bb][Yy][Mm][Oo][Nn][Tt][Hh][Dd][Aa][Yy]=[0-9]{3,}");
    /**
     * An "=" followed by ";" or by the end of the rule means a part with no value, as in
     * "FREQ=DAILY;COUNT=" or "BYDAY=;FREQ=WEEKLY".
     */
    private static final Pattern EMPTY_VALUE_PATTERN = Pattern.compile("=;|=$");
    /**
     * A COUNT made only of zeros, either followed by ";" or preceded by ";" at the end.
     * "FREQ=DAILY;COUNT=0" loses ";COUNT=0" and becomes "FREQ=DAILY"; "COUNT=00;FREQ=DAILY" loses
     * "COUNT=00;".
     */
    private static final Pattern ZERO_COUNT_PATTERN = Pattern.compile("[Cc][Oo][Uu][Nn][Tt]=0+;|;[Cc][Oo][Uu][Nn][Tt]=0+$");
    /**
     * Checks only the first letter after "FREQ=", against the initials of the frequency names, so
     * the rest of the value is not validated.
     */
    private static final Pattern FREQ_PATTERN = Pattern.compile("[Ff][Rr][Ee][Qq]=[SMHDWYsmhdwy]");

    public void parseEntities() throws AdapterException
    {
        if (todo == null || status == 6)
        {
            return;
        }

        if(!parsed)
        {
            // Falls back to the calendar UID, so isUpToDate still has a value to compare when no
            // etag was supplied.
            if (TextUtils.isEmpty(etag))
            {
                etag = calendar.getUid();
            }
            parsed = true;

            // An unrecognised CLASS text keeps the current value, which is either this default or
            // an earlier CLASS mapping.
            Integer privacyClass = Privacy.Levels.DEFAULT;

            Time start = null, due = null;
            String duration = null;
            List<Time> exdates = null, rdates = null;
            List<String> rrules = null;

            Time completed = null;
            int taskStatus = 0;
            boolean pinned = false;

            // Property names are compared case-insensitively and unknown names are ignored. Each
            // cast assumes the parser built the matching entity class for that name, and a
            // mismatch throws ClassCastException out of the parse.
            Iterator<CalendarProperty> properties = todo.getProperties().iterator();
            while(properties.hasNext())
            {
                CalendarProperty entity = properties.next();
                if("DTSTART".equalsIgnoreCase(entity.getName())){
                    start = ((DateTimeEntity)entity).getTime();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
                    // Only the first zone from DTSTART or DUE becomes the TIMEZONE entity, so
                    // property order in the source decides which one is used.
                    if (timezone == null)
                    {
                        timezone = start.timezone;
                        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
                    }
                }else if("DUE".equalsIgnoreCase(entity.getName())){
                    due = ((DateTimeEntity)entity).getTime();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
                    if (timezone == null)
                    {
                        timezone = due.timezone;
                        addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);
                    }
                }else if("CREATED".equalsIgnoreCase(entity.getName())){
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", ((DateTimeEntity)entity).getTime());
                }else if("COMPLETED".equalsIgnoreCase(entity.getName())){
                    completed = ((DateTimeEntity)entity).getTime();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
                }else if("LAST-MODIFIED".equalsIgnoreCase(entity.getName())){
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", ((DateTimeEntity)entity).getTime());
                }else if("DURATION".equalsIgnoreCase(entity.getName())){
                    duration = new String(((TextEntity)entity).getText());
                }else if("DESCRIPTION".equalsIgnoreCase(entity.getName())){
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity)entity).getText()));
                }else if("UID".equalsIgnoreCase(entity.getName())){
                    // Stored in the inherited uid field only; no sync entity is created for UID.
                    uid = new String(((TextEntity)entity).getText());
                }else if("EXDATE".equalsIgnoreCase(entity.getName())){
                    // Repeated EXDATE properties are merged into one list, emitted as a single
                    // EXDATE entity after the loop.
                    if(exdates==null){
                        exdates = new ArrayList<Time>();
                    }
                    exdates.addAll(((DateTimeListEntity)entity).getTimes());
                }else if("RECURRENCE-ID".equalsIgnoreCase(entity.getName())){
                    recurrenceId = ((DateTimeEntity)entity).getTime();
                    addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID",
                        recurrenceId);
                }else if("SUMMARY".equalsIgnoreCase(entity.getName())){
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity)entity).getText()));
                }else if("RRULE".equalsIgnoreCase(entity.getName())){
                    // Removes every space and then the first negative COUNT. For example,
                    // "FREQ=DAILY; COUNT=-3;INTERVAL=2" becomes "FREQ=DAILY;COUNT=-3;INTERVAL=2"
                    // and then "FREQ=DAILY;;INTERVAL=2", which the next step collapses to
                    // "FREQ=DAILY;INTERVAL=2".
                    String val = new String(((UnescapedTextEntity)entity).getText().replaceAll(" ", "").replaceFirst("\\b[Cc][Oo][Uu][Nn][Tt]=-\\d+", ""));
                    if (val.contains(";;"))
                    {
                        Logger.info(TAG, "old rule: " + val);
                        val = val.replaceAll(";;+", ";");
                        Logger.info(TAG, "new rule: " + val);
                    }
                    // The prefix check is case-sensitive, so only an upper-case "RRULE:" is
                    // stripped before validation.
                    if (val.startsWith("RRULE:"))
                    {
                        val = val.substring(6);
                    }
                    // keep only rules with a frequency and without unsupported parts
                    if (val.length() > 5 && FREQ_PATTERN.matcher(val).find() && !val.contains("#")
                            && !BYMONTHDAY_PATTERN.matcher(val).find()
                            && !EMPTY_VALUE_PATTERN.matcher(val).find())
                    {
                        // A rule failing the check above is dropped silently. A rule that passes
                        // may still hold a zero COUNT, which strict mode rejects and lenient mode
                        // strips once.
                        Matcher m = ZERO_COUNT_PATTERN.matcher(val);
                        if (m.find())
                        {
                            // Throwing here aborts the whole parse with parsed already true, and
                            // carries both the rule and the source for the log.
                            if (CalDavSyncAdapter.strict)
                            {
                                throw new AdapterException("invalid RRULE '" + val + "' in '" + source + "'");
                            }
                            Logger.info(TAG, "removing zero count in '" + val + "'");
                            val = m.replaceFirst("");
                            Logger.info(TAG, "fixed RRULE '" + val + "'");
                        }
                        // Several RRULE properties are kept in source order and later joined with
                        // newlines into one RRULE entity; commit splits them back.
                        if(rrules==null){
                            rrules = new ArrayList<String>();
                        }
                        rrules.add(val);
                    }
                }else if("RDATE".equalsIgnoreCase(entity.getName())){
                    if(rdates==null){
                        rdates = new ArrayList<Time>();
                    }
                    rdates.addAll(((DateTimeListEntity)entity).getTimes());
                }else if("LOCATION".equalsIgnoreCase(entity.getName())){
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity)entity).getText()));
                }else if("ORGANIZER".equalsIgnoreCase(entity.getName())){
                    // The text value is used unless a non-empty EMAIL parameter overrides it, and
                    // a mailto prefix is then removed from whichever value won.
                    organizer = new String(((TextEntity)entity).getText());
                    String email = ((TextEntity)entity).getParameter("EMAIL");
                    if (!TextUtils.isEmpty(email)) organizer = email;
                    Matcher m = MAILTO_PATTERN.matcher(organizer);
                    if(m.find()) {
                        organizer = m.group(1);
                    }
                    Logger.info(TAG, "loaded organizer: "+organizer);
                    addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
                }else if("CLASS".equalsIgnoreCase(entity.getName())){
                    // Maps PRIVATE→1, PUBLIC→0, CONFIDENTIAL→2, which are the same numbers commit
                    // maps back. Every CLASS property adds its own PRIVACY entity.
                    TextEntity e = (TextEntity)entity;
                    if("PRIVATE".equalsIgnoreCase(e.getText())){
                        privacyClass = 1;
                    }else if("PUBLIC".equalsIgnoreCase(e.getText())){
                        privacyClass = 0;
                    }else if("CONFIDENTIAL".equalsIgnoreCase(e.getText())){
                        privacyClass = 2;
                    }
                    addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacyClass);
                }else if("STATUS".equalsIgnoreCase(entity.getName())){
                    // Maps IN-PROCESS→1, NEEDS-ACTION→0, COMPLETED→2, CANCELLED→3. The value is
                    // only emitted after the loop, where a past COMPLETED time can still override
                    // it.
                    TextEntity e = (TextEntity)entity;
                    if("IN-PROCESS".equalsIgnoreCase(e.getText()))
                    {
                        taskStatus = 1;
                    }
                    else if("NEEDS-ACTION".equalsIgnoreCase(e.getText()))
                    {
                        taskStatus = 0;
                    }
                    else if("CANCELLED".equalsIgnoreCase(e.getText()))
                    {
                        taskStatus = 3;
                    }
                    else if("COMPLETED".equalsIgnoreCase(e.getText()))
                    {
                        taskStatus = 2;
                    }
                }else if("PERCENT-COMPLETE".equalsIgnoreCase(entity.getName())){
                    // A non-numeric value throws NumberFormatException out of the parse. The clamp
                    // keeps 0..100, so 150 becomes 100 and -5 becomes 0.
                    int complete = Integer.parseInt(((TextEntity)entity).getText());
                    complete = Math.max(0, Math.min(100, complete));
                    addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", complete);
                }else if("PRIORITY".equalsIgnoreCase(entity.getName())){
                    // Clamped to 0..9, so 12 becomes 9 and -1 becomes 0.
                    int prio = Integer.parseInt(((TextEntity)entity).getText());
                    prio = Math.max(0, Math.min(9, prio));
                    addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", prio);
                }else if("X-PINNED".equalsIgnoreCase(entity.getName())){
                    // Only text equal to "true", ignoring case, sets the flag; anything else reads
                    // as false.
                    pinned = Boolean.parseBoolean(((TextEntity)entity).getText());
                }
            }

            // Reconciliation runs only when both ends exist. The all-day kinds are aligned first,
            // so the later before() comparison compares like with like.
            if (due != null && start != null)
            {
                if (due.allDay != start.allDay)
                {
                    // An all-day due turns start into an all-day date: Time.set(day, month, year)
                    // zeroes the clock and sets allDay, and the zone becomes UTC.
                    if (due.allDay)
                    {
                        start.set(start.monthDay, start.month, start.year);
                        start.timezone = "UTC";
                    }
                    else
                    {
                        // A timed due makes start timed in due's zone, and the zone field follows
                        // due's.
                        start.allDay = false;
                        start.timezone = due.timezone;
                        timezone = due.timezone;
                    }
                    // normalize(false) recomputes the derived fields after the direct edits, with
                    // daylight saving taken into account.
                    start.normalize(false);
                    Logger.debug(TAG, "all day flags don't match, fixed dates: due: " + due + " start: " + start);
                }
                // A due earlier than start pulls start onto due. For example, start 10:00 with due
                // 09:00 gives start 09:00.
                if (due.before(start))
                {
                    // allDay is already in sync here
                    start.set(due);
                    Logger.debug(TAG, "due was < dtstart, changed to due: " + due + " start: " + start);
                }
            }

            // Always emitted, so an x-pinned entity exists after every parse, with false when
            // X-PINNED is absent.
            addBooleanProperty("x-pinned", pinned);

            // A duration without a start is discarded.
            if(start !=null && duration!=null){
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);
            }

            if(exdates != null){
                addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
            }

            if(rdates != null){
                addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
            }

            if(rrules != null){
                // The newline separator must stay in step with the split in commit.
                addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CertificateUtils.join("\n", rrules));
            }

            // A completion time in the past forces status 2 whatever STATUS said. For example,
            // NEEDS-ACTION with COMPLETED yesterday yields 2. A STATUS entity is always added,
            // defaulting to 0.
            Time now = new Time();
            now.setToNow();
            if (completed != null && completed.before(now))
            {
                taskStatus = 2;
            }
            addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", taskStatus);
        }
    }

    /**
     * Stores raw parsed data only; entities are built later on first access through parseEntities.
     */
    public VTodoAdapter(VCalendar calendar, VTodo todo, String source, String etag, int status)
    {
        this.source = source;
        this.etag = etag;
        this.calendar = calendar;
        this.todo = todo;
        this.status = status;
        Logger.info(TAG, "create Vtodo from source: " + source + " status: " + status + " etag: " + etag);
    }

    public VTodoAdapter(SyncEntity syncEntity, VCalendar calendar) throws Exception {
        if(isSyncClass(syncEntity)){
            source = ((StatusItem)syncEntity).getId();
            this.calendar = calendar;
            if(todo == null){
                if(todo == null){
                    todo = (VTodo)CalendarFactory.create("VTODO", 29);
                    changed = true; // new local item
                }
            }
            this.calendar.addComponent(todo);
            status = 6;
        }else{
            throw new IOException("incompatible syncClass");
        }
        copyFrom(syncEntity);
        Logger.info(TAG, "create VEvent from SyncClass status: " + status);
        return;
    }

    /**
     * Two adapters match when both are StatusItems with equal ids. TextUtils.equals also treats
     * two null ids as equal.
     */
    @Override
    public boolean isSameEntity(SyncEntity otherEntity) throws Exception {
        return isSyncClass(otherEntity) && TextUtils.equals(this.getId(), otherEntity.getId());
    }

    /**
     * Appends a wrapper for each entity of the source and does not replace existing ones;
     * addEntity silently skips unsupported entries. A StatusItem that is not also a SyncSource
     * fails with ClassCastException.
     */
    @Override
    public void copyFrom(SyncEntity syncClass) throws Exception {
        if(syncClass instanceof StatusItem){
            StatusItem vevent = (StatusItem)syncClass;
            changed = true;
            SyncEntity e[] = ((SyncSource)vevent).getEntities();
            for (SyncEntity entry : e)
            {
                addEntity(entry);
            }
        }else{
            throw new IOException("incompatible syncclass");
        }
        return;
    }

    /**
     * isActive may trigger parsing first. With a recurrence id, source "a.ics" and a recurrence at
     * 1000 ms yield "a.ics@1000"; otherwise the plain source is returned.
     */
    @Override
    public String getUrl() {
        if(this.isActive()){
            Logger.info(TAG, "VTodo "+source+"@"+recurrenceId.toMillis(false));
            return source+"@"+recurrenceId.toMillis(false);
        }else{
            return source;
        }
    }

    @Override
    public String getEtag() {
        return etag;
    }

    @Override
    public boolean isReleasable() {
        boolean isDeleted = !deleted && !changed && status != 6;
        Iterator<SyncEntity> it = properties.iterator();
        while(it.hasNext()){
            isDeleted &= it.next().isReleasable();
        }

        if (isDeleted)
        {
            todo = null;
            calendar = null;
        }
        return isDeleted;
    }

    @Override
    public void setUid(String uid) throws VCardException {
        if (todo != null)
        {
            todo.replaceProperty(VTodo.createEntity("", "UID", uid));
            this.uid = uid;
        }
    }

    @Override
    public String getDetail() {
        return source;
    }

    @Override
    public boolean commit(SyncContext context) throws Exception
    {
        if (deleted)
        {
            if (calendar != null && todo != null)
            {
                calendar.removeComponent(todo);
            }
            deleted = false;
            changed = false;
        }
        else if (status != 4)
        {
            // The dirty or copied markers of text, time, flag and reminder entities are OR'd into
            // changed, so a single modified entity rewrites every managed property.
            Iterator<SyncEntity> it = properties.iterator();
            while (it.hasNext())
            {
                SyncEntity prop = it.next();
                if (prop instanceof TextProperty)
                {
                    changed |= ((TextProperty)prop).dirty;
                }
                else if (prop instanceof SyncTimeEntity)
                {
                    changed |= ((SyncTimeEntity)prop).copied;
                }
                else if (prop instanceof SyncFlagEntity)
                {
                    changed |= ((SyncFlagEntity)prop).copied;
                }
                else if (prop instanceof Reminder)
                {
                    changed |= ((Reminder)prop).dirty;
                }
            }
            if (changed)
            {
                Logger.info(TAG, "committing VEvent " + source);

                Iterator<SyncEntity> itt=null;

                // Every property written below is removed first so re-adding does not duplicate
                // it. UID, ORGANIZER, SEQUENCE, DTSTAMP and any unlisted properties survive the
                // rewrite.
                todo.removeProperty("SUMMARY");
                todo.removeProperty("DESCRIPTION");
                todo.removeProperty("CLASS");
                todo.removeProperty("DTSTART");
                todo.removeProperty("DURATION");
                todo.removeProperty("DUE");
                todo.removeProperty("LOCATION");
                todo.removeProperty("RECURRENCE-ID");
                todo.removeProperty("STATUS");
                todo.removeProperty("PERCENT-COMPLETE");
                todo.removeProperty("COMPLETED");
                todo.removeProperty("CREATED");
                todo.removeProperty("LAST-MODIFIED");
                todo.removeProperty("PRIORITY");
                todo.removeProperty("RRULE");
                todo.removeProperty("EXDATE");
                todo.removeProperty("RDATE");
                todo.removeProperty("X-PINNED");

                // Each entity's dirty or copied marker is reset once it has been written, so the
                // next commit only rewrites after new edits.
                itt = properties.iterator();
                while(itt.hasNext()){
                    SyncEntity entity = itt.next();
                    if (entity instanceof TextProperty) {
                        TextProperty currentTextProperty = (TextProperty)entity;
                        if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(currentTextProperty.syncId)) {
                            if (!TextUtils.isEmpty(currentTextProperty.value)) {
                                todo.addProperty(VTodo.createEntity(
                                    "",
                                    "DESCRIPTION",
                                    currentTextProperty.value==null?"":currentTextProperty.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(currentTextProperty.syncId)) {
                            if (!TextUtils.isEmpty(currentTextProperty.value)) {
                                todo.addProperty(VTodo.createEntity(
                                    "",
                                    "SUMMARY",
                                    currentTextProperty.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(currentTextProperty.syncId)) {
                            if (!TextUtils.isEmpty(currentTextProperty.value) && (TextUtils.isEmpty(organizer)
                                || !organizer.equals(currentTextProperty.value)))
                            {
                                organizer = currentTextProperty.value;
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(currentTextProperty.syncId)) {
                            if(!TextUtils.isEmpty(currentTextProperty.value)) {
                                todo.addProperty(VTodo.createEntity(
                                    "",
                                    "LOCATION",
                                    currentTextProperty.value));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(currentTextProperty.syncId)
                            || "org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(currentTextProperty.syncId)) {
                            // not written to the todo
                        } else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(currentTextProperty.syncId) && !TextUtils.isEmpty(currentTextProperty.value)) {
                            // Upper-casing with Locale.ENGLISH avoids locale-dependent case
                            // mappings. Each newline-separated rule becomes its own RRULE
                            // property.
                            String rules[] = currentTextProperty.value.toUpperCase(Locale.ENGLISH).split("\n");
                            for (int i = 0; i < rules.length; i++) {
                                todo.addProperty(VEvent.createEntity("", "RRULE", rules[i]));
                            }
                        }
                        currentTextProperty.dirty = false;
                    }else if (entity instanceof SyncTimeEntity){
                            SyncTimeEntity currentTimeEntity = (SyncTimeEntity)entity;
                        if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(currentTimeEntity.id)) {
                            Time start = currentTimeEntity.time;
                            if (useUtc)
                            {
                                start.switchTimezone("UTC");
                            }
                            todo.addProperty(VTodo.createEntity(
                                "", "DTSTART",
                                currentTimeEntity.time));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(currentTimeEntity.id)) {
                            Time due = currentTimeEntity.time;
                            todo.addProperty(VTodo.createEntity(
                                "", "DUE",
                                due));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(currentTimeEntity.id)) {
                            todo.addProperty(VTodo.createEntity(
                                "", "COMPLETED",
                                currentTimeEntity.time));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(currentTimeEntity.id)) {
                            todo.addProperty(VTodo.createEntity(
                                "", "CREATED",
                                currentTimeEntity.time));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(currentTimeEntity.id)) {
                            todo.addProperty(VTodo.createEntity(
                                "", "LAST-MODIFIED",
                                currentTimeEntity.time));
                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID"
                            .equals(currentTimeEntity.id)) {
                            // Not added in the loop; it is written once after the loop, converted
                            // to UTC, via replaceProperty.
                            this.recurrenceId = currentTimeEntity.time;
                        }
                        currentTimeEntity.copied = false;
                    }else if (entity instanceof SyncTimeListEntity){
                            SyncTimeListEntity currentTimeListEntity = (SyncTimeListEntity)entity;
                        // RDATE and EXDATE are written one Time per property, so a list of three
                        // times produces three separate lines. A null or empty list writes
                        // nothing.
                        if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE"
                            .equals(currentTimeListEntity.id)) {
                            if (currentTimeListEntity.times != null
                                && currentTimeListEntity.times.size() > 0) {
                                Iterator<Time> it2 = currentTimeListEntity.times
                                    .iterator();
                                while (it2.hasNext()) {
                                    ArrayList<Time> ts = new ArrayList<Time>();
                                    ts.add(it2.next());
                                    todo.addProperty(VEvent.createEntity(
                                        "", "RDATE", ts));
                                }
                            }

                        } else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE"
                            .equals(currentTimeListEntity.id)) {
                            if (currentTimeListEntity.times != null
                                && currentTimeListEntity.times.size() > 0) {
                                Iterator<Time> it2 = currentTimeListEntity.times
                                    .iterator();
                                while (it2.hasNext()) {
                                    ArrayList<Time> ts = new ArrayList<Time>();
                                    ts.add(it2.next());
                                    todo.addProperty(VEvent.createEntity(
                                        "", "EXDATE", ts));
                                }
                            }
                        }
                        currentTimeListEntity.copied = false;
                    }else if(entity instanceof Reminder){
                        Reminder currentIntEntity = (Reminder)entity;
                        if("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY"
                            .equals(currentIntEntity.syncId)){
                            String privacyClassString = "";
                            // The reverse of the parse mapping, with the integer carried in the
                            // minutes field. Any other value writes no CLASS.
                            switch(currentIntEntity.minutes)
                            {
                                case 0:
                                    privacyClassString = "PUBLIC";
                                    break;
                                case 2:
                                    privacyClassString = "CONFIDENTIAL";
                                    break;
                                case 1:
                                    privacyClassString = "PRIVATE";
                                    break;
                            }
                            if(!TextUtils.isEmpty(privacyClassString)) {
                                todo.addProperty(VTodo.createEntity(
                                    "", "CLASS", privacyClassString));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS"
                            .equals(currentIntEntity.syncId)) {
                            // This local variable shadows the status field. Values outside 0..3
                            // write no STATUS.
                            int status = currentIntEntity.minutes;
                            Logger.info(TAG, "event status is " + status);
                            String statusString = "";
                            switch (status) {
                                case 1:
                                    statusString = "IN-PROCESS";
                                    break;
                                case 0:
                                    statusString = "NEEDS-ACTION";
                                    break;
                                case 3:
                                    statusString = "CANCELLED";
                                    break;
                                case 2:
                                    statusString = "COMPLETED";
                                    break;
                            }
                            if(!TextUtils.isEmpty(statusString)) {
                                todo.addProperty(VTodo.createEntity(
                                    "", "STATUS", statusString));
                            }
                        } else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE"
                            .equals(currentIntEntity.syncId)) {
                            // Written as stored, with no clamping here; only parsing clamps these
                            // values.
                            todo.addProperty(VTodo.createEntity(
                                "", "PERCENT-COMPLETE", Integer.toString(currentIntEntity.minutes)));
                        } else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY"
                            .equals(currentIntEntity.syncId)) {
                            todo.addProperty(VTodo.createEntity(
                                "", "PRIORITY", Integer.toString(currentIntEntity.minutes)));
                        }
                        currentIntEntity.dirty = false;
                    } else if (entity instanceof SyncFlagEntity){
                        SyncFlagEntity currentFlagEntity = (SyncFlagEntity)entity;
                        // Written only when true, which matches parsing's default of false for an
                        // absent X-PINNED.
                        if ("x-pinned".equals(currentFlagEntity.id) && currentFlagEntity.value) {
                            todo.addProperty(VTodo.createEntity("", "X-PINNED", "true"));
                        }
                        currentFlagEntity.copied = false;
                    } else {
                        Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!unknown entity type " + entity.getId());
                    }

                }

                // Update dtstamp
                Time timeStamp = new Time("UTC");
                // DTSTAMP is refreshed to the current UTC time on every rewrite.
                timeStamp.setToNow();

                todo.replaceProperty(VTodo.createEntity("", "DTSTAMP", timeStamp));

                if (source != null)
                {
                    int revision = 0;
                    CalendarProperty sequenceEntity = todo.getProperty("SEQUENCE");
                    if (sequenceEntity != null)
                    {
                        try
                        {
                            revision = Integer.parseInt(((TextEntity)sequenceEntity).getText());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            revision = 0;
                        }
                    }
                    todo.replaceProperty(VTodo.createEntity("", "SEQUENCE", Integer.toString(revision + 1)));
                }

                // Converting to UTC mutates the same Time object held by the recurrenceId field,
                // so later ids are derived from the converted value.
                if(this.isActive()){
                    if(recurrenceId!=null){
                        if (!recurrenceId.timezone.equals("UTC"))
                        {
                            recurrenceId.switchTimezone("UTC");
                        }
                        todo.replaceProperty(VTodo.createEntity("", "RECURRENCE-ID", recurrenceId));
                    }
                }
                // From here on parseEntities is a no-op, and isReleasable returns false until
                // finishCommit changes the status.
                status = 6;
            }
        }
        // Read before changed is reset, so the result still reports this commit's edits.
        boolean commited = changed || status == 6;
        changed = false;
        return commited;
    }

    /**
     * Triggers lazy parsing but only prints parse failures, so getId and getUrl never throw. It
     * then reports whether a recurrence id is set.
     */
    @Override
    public boolean isActive() {
        try {
            parseEntities();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recurrenceId != null;
    }

    /**
     * changed is set for any non-null argument, even one not in the list.
     */
    @Override
    public void removeEntity(SyncEntity syncEntity) {
        if(properties.contains(syncEntity)){
            properties.remove(syncEntity);
        }
        changed |= (syncEntity != null);
        return;
    }

    @Override
    public int getState() {
        return status;
    }

    protected boolean isSyncClass(SyncEntity entity){
        return entity instanceof StatusItem;
    }

    /**
     * Requires the other side's state to be 1, the same id, and an identical etag, where two nulls
     * count as equal.
     */
    @Override
    public boolean isUpToDate(SyncEntity otherEventObj) throws Exception {
        return otherEventObj.getState()==1
            && this.isSameEntity(otherEventObj)
            && TextUtils.equals(etag, ((StatusItem)otherEventObj).getEtag());
    }

    /**
     * Same id rule as getUrl: the source, plus "@" and the recurrence millis when isActive is
     * true.
     */
    @Override
    public String getId() {
        if(this.isActive()){
            Logger.info(TAG, "VTODO "+source+"@"+recurrenceId.toMillis(false));
            return source+"@"+recurrenceId.toMillis(false);
        }else{
            return source;
        }
    }

    /**
     * Always null, whatever type is requested.
     */
    @Override
    public String getProperty(String type) {
        return null;
    }

    /**
     * Parses first, then returns an array copy of the list; the array elements are the same entity
     * objects.
     */
    @Override
    public SyncEntity[] getEntities() throws AdapterException {
        parseEntities();
        return properties.toArray(new SyncEntity[properties.size()]);
    }

    @Override
    public boolean supportsFlags(int support) {
        // True only when support uses no bits outside 1 and 4: 0, 1, 4 and 5 pass, while 2 gives
        // 0≠2 and 3 gives 1≠3.
        return (support & 5)==support;
    }

    @Override
    public void preload(List<SyncEntity> entities)
    {
        // nothing to do here
    }

    /**
     * The last TIMEZONE text entity wins, but an IS_ALLDAY flag entity set to true returns null as
     * soon as the loop reaches it.
     */
    @Override
    public String getTimeZoneId()
    {
        String timezone = null;
        for(SyncEntity e : properties)
        {
            if(e instanceof TextProperty){
                TextProperty p = (TextProperty)e;
                if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(p.syncId)) {
                    timezone = p.value;
                }
            }else if(e instanceof SyncFlagEntity){
                SyncFlagEntity p = (SyncFlagEntity)e;
                if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(p.id)) {
                    if (p.value)
                    {
                        return null;
                    }
                }
            }
        }
        return timezone;
    }

    @Override
    public void finishCommit()
    {
        // commit always clears changed, so status becomes 1 after a commit unless an edit such as
        // addEntity, removeEntity or markDeleted happened in between.
        if (!changed)
        {
            status = 1;
        }
    }

    /**
     * The new etag and url are ignored, so the etag field keeps its previous value.
     */
    @Override
    public void onEtagUpdated(String etag, String url) { }

}
