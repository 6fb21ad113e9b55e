/*
 * Adapts one iCalendar VEVENT, either a master event or a single recurrence exception, to the sync
 * framework's entity model and back. Reading runs lazily through loadFromEvent, which turns each
 * iCalendar property into a typed child entity in the inherited properties list. Adding, removing
 * and copying entities edit that list and set the changed flag. commit then rebuilds the VEVENT's
 * properties from the list, and finishCommit settles the state afterwards. Identity is the
 * resource key plus, for exceptions, the recurrence id in millis, so getId, isSameEntity and
 * getUrl all run loadFromEvent first.
 */
package calendar.adapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import caldav.sync.CalDavSyncAdapter;

import calendar.sync.LinkedAttachment;
import calendar.sync.ManagedAttachment;
import calendar.sync.Reminder;
import calendar.sync.SyncFlagEntity;
import calendar.sync.SyncTimeEntity;
import calendar.sync.SyncTimeListEntity;
import calendar.sync.TextProperty;

import duration.DurationCalculator;

import model.SyncEntity;

import logging.Logger;

import core.CalendarComponent;
import core.CalendarFactory;
import property.CalendarProperty;

import model.sync.FlagItem;
import model.sync.MethodEntry;
import model.sync.NamedItem;
import model.sync.NumberItem;
import model.sync.TextItem;
import model.sync.TimeItem;
import model.sync.TimeListItem;
import model.sync.ValueItem;

import recurrence.InvalidRecurrenceRuleException;
import recurrence.RecurrenceRule;

import sync.SyncContext;
import sync.SyncSource;

import time.compat.LongRangeTime;

import util.CertificateUtils;

import errors.VCardException;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;

/**
 * Besides the adapter's own fields, it uses the inherited properties list, uid and primary fields;
 * primary holds the all-day flag read from DTSTART or from an IS_ALLDAY entity.
 */
public class VEventAdapter extends ComponentAdapter implements ValueItem
{
	/**
	 * Fixed UTC time, parsed once at class load and shared by every instance. loadFromEvent
	 * assigns it as the recurrence id of a lone cancelled event, and commit drops any
	 * RECURRENCE-ID equal to it, so it never reaches the written event.
	 */
	private final static Time sentinelTime = new Time("UTC");
	static {
		sentinelTime.parse("19720523T231447Z");
		// yes, that's a timestamp
	}

	/**
	 * Guards loadFromEvent so the event's properties are turned into entities only once per
	 * adapter.
	 */
	private boolean processed = false;

	private final static Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Parent calendar; commit removes the event from it on a forced commit. Set to null by
	 * isReleasable when the adapter is released.
	 */
	private VCalendar calendar = null;

	/**
	 * The wrapped VEVENT; null after release, which makes loadFromEvent and setUid do nothing.
	 */
	private VEvent event = null;

	private String resourceKey = null;

	/**
	 * Holds the etag passed to the second constructor; getEtag returns it and isUpToDate compares
	 * against it. loadFromEvent fills it with the calendar's UID when it is empty.
	 */
	private String collectionId = null;

	/**
	 * Set only by markDeleted; makes the next commit remove the event rather than rewrite it.
	 */
	private boolean forceCommit = false;

	/**
	 * Pending local edits. Set by addEntity, removeEntity, copyFrom and the constructors, widened
	 * in commit from the children's dirty flags, and cleared at the end of each commit.
	 */
	private boolean changed = false;

	/**
	 * Non-null only for an exception, or for a lone cancelled event, which gets the sentinel;
	 * isActive and getId rely on it.
	 */
	private Time recurrenceId = null;

	/**
	 * Starts at 5, becomes 6 after construction from an entity or after a rewriting commit, and
	 * becomes 1 in finishCommit when nothing changed. When it is 4, commit skips rewriting.
	 */
	private int syncState = 5;

	/**
	 * Bare organizer address, with any mailto prefix stripped; commit adds the prefix back when
	 * the value contains "@".
	 */
	public String organizer = null;

	public String timezone;

	/**
	 * Attendee entities kept apart from properties so hasOtherAttendee can scan them; removeEntity
	 * drops an attendee here but only marks it in properties.
	 */
	private final List<SyncAttendee> attendees = new ArrayList<SyncAttendee>();

	/**
	 * When true, commit moves DTSTART, DTEND and a computed end to UTC before writing them.
	 */
	private boolean convertToUtc = false;

	/**
	 * Load VEvent from SyncEntity
	 * 
	 * @param entity
	 *            the new entity
	 * @param calendar
	 *            the event's parent calendar
	 * @throws Exception
	 *             on error
	 */
	public VEventAdapter(SyncEntity entity, VCalendar calendar) throws Exception
	{
		// Builds a fresh VEVENT from a sync entity. event is always null at this point, so a new
		// component is always created and the adapter starts out changed.
		super();
		// Only ValueItem entities are accepted; copyFrom relies on the same check.
		if (!isCompatible(entity))
		{
			throw new IOException("incompatible syncClass");
		}
		resourceKey = ((ValueItem) entity).getId();
		this.calendar = calendar;
		if (event == null)
		{
			event = (VEvent) CalendarFactory.create("VEVENT", 29);
			changed = true;
		}
		// The new event joins the calendar before any entities are copied, so commit later
		// rewrites a component that already belongs to the calendar.
		this.calendar.addComponent(event);
		syncState = 6;
		copyFrom(entity);
	}

	/**
	 * Load existing VEvent
	 * 
	 * @param calendar
	 *            the event's parent calendar
	 * @param event
	 *            the event
	 * @param resourceKey
	 *            the event's resource key
	 * @param etag
	 *            the event's cached etag
	 * @param state
	 *            the initial state
	 */
	public VEventAdapter(VCalendar calendar, VEvent event, String resourceKey, String etag, int state)
	{
		super();
		this.resourceKey = resourceKey;
		// The etag is kept in collectionId; there is no separate etag field.
		collectionId = etag;
		this.calendar = calendar;
		this.event = event;
		// No parsing happens here; the event's properties become entities on the first isActive,
		// getEntities or getId call.
		syncState = state;
	}

	/**
	 * Turns timed recurrence dates of an all-day master into all-day dates at 00:00 UTC. A time
	 * already at midnight in its own zone only gets flagged; otherwise it is tried in the event's
	 * zone, then moved to UTC and rounded to the nearest day. Example: 14:00 UTC on the 9th gives
	 * hour+12 = 26 >= 24, so it becomes the 10th at 00:00; 09:00 UTC stays on the 9th.
	 */
	private void normalizeAllDayList(List<Time> otherTimes, String timezone)
	{
		for (Time t : otherTimes)
		{
			if (!t.allDay)
			{
				// this is a non-allday exception, though master is allday
				if (t.hour != 0 || t.minute != 0 || t.second != 0)
				{
					// it's not 0:00:00, try the event's time zone first
					t.switchTimezone(timezone);
					if (t.hour != 0 || t.minute != 0 || t.second != 0)
					{
						t.switchTimezone("UTC");
						boolean roundUp = (t.hour + 12 >= 24) || (t.hour == 11 && t.minute == 15);
						t.hour = 0;
						t.minute = 0;
						t.second = 0;
						// set with a day one past the month's end relies on the Time class to
						// carry into the next month.
						t.set(t.monthDay + (roundUp ? 1 : 0), t.month, t.year);
					}
				}
				// Every entry leaves this loop flagged all-day in UTC, including ones that were
				// already at midnight and so had their fields left alone.
				t.allDay = true;
				t.timezone = "UTC";
				Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + t.format2445());
			}
		}
	}

	/**
	 * True if some attendee that is not in state 4 and not marked for removal has a label other
	 * than myOwnAddr. With a null address it always returns false, so commit then writes no
	 * organizer.
	 */
	private boolean hasOtherAttendee(String myOwnAddr)
	{
		for (SyncAttendee a : attendees)
		{
			if (a != null && a.getState() != 4 && !a.markedForRemoval)
			{
				if (myOwnAddr != null && !myOwnAddr.equals(a.getLabel()))
				{
					// not removed and not the given address
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Make sure an all-day time starts at 00:00:00 UTC.
	 * 
	 * @param t
	 *            time to check
	 * @return the fixed time
	 */
	public static Time fixAllDayTime(Time t)
	{
		if (t.allDay && (t.hour != 0 || t.minute != 0 || t.second != 0 || !Time.TIMEZONE_UTC.equals(t.timezone)))
		{
			Logger.warn("org.dmfs.icalendaradapter.VEventAdapter",
				CertificateUtils.join("  ", new String[] { "invalid allday event ", "hour:", Integer.toString(t.hour), "minute:", Integer.toString(t.minute), "seconds:",
					Integer.toString(t.second), "tz:", t.timezone }));
			// we have an invalid allday event
			if (t.hour != 0 || t.minute != 0 || t.second != 0)
			{
				if (!Time.TIMEZONE_UTC.equals(t.timezone))
				{
					// allDay is cleared for the zone switch and set again straight after, so the
					// flag survives the conversion.
					t.allDay = false;
					Logger.debug("org.dmfs.icalendaradapter.VEventAdapter",
						"switching " + t.format2445() + " from " + t.timezone + " to " + Time.TIMEZONE_UTC);
					t.switchTimezone(Time.TIMEZONE_UTC);
					Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + t.format2445());
					t.allDay = true;
				}
				if (t.hour != 0 || t.minute != 0 || t.second != 0)
				{
					boolean roundUp = (t.hour + 12 >= 24) || (t.hour == 11 && t.minute == 15);
					t.hour = 0;
					t.minute = 0;
					t.second = 0;
					t.set(t.monthDay + (roundUp ? 1 : 0), t.month, t.year);
				}
			}
			t.timezone = Time.TIMEZONE_UTC;
			Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + t.format2445());
		}
		return t;
	}

	@Override
	public SyncEntity findMatching(SyncEntity e) throws Exception
	{
		// Returns the first child for which isSameEntity holds, or null if none does; the list
		// order decides between duplicates.
		for (SyncEntity x : this.properties)
		{
			if (x.isSameEntity(e))
			{
				return x;
			}
		}
		return null;
	}

	protected boolean isCompatible(SyncEntity e)
	{
		return e instanceof ValueItem;
	}

	/**
	 * Reads each property of the VEVENT into a typed child entity and collects EXDATE, RDATE and
	 * RRULE values to add once the loop ends. Throws if the event has no DTSTART. Property names
	 * match case-insensitively, and a later occurrence of a single-valued property adds a second
	 * entity.
	 */
	public void loadFromEvent() throws Exception
	{
		// Runs at most once. Adapters built from a SyncEntity, in state 6, never parse their
		// event. isActive(), getEntities() and getId() all trigger this lazily.
		if (event == null || syncState == 6 || processed)
		{
			return;
		}
		else
		{
			if (TextUtils.isEmpty(collectionId))
			{
				// An empty etag is replaced by the calendar's UID before parsing.
				collectionId = (calendar).getUid();
			}
			processed = true;
		}
		// The attendee list is rebuilt from the event, so entries from any earlier pass do not
		// pile up.
		attendees.clear();
		boolean hasEvent = false;
		List<Time> exdate = null;
		List<Time> rdate = null;
		List<String> rrules = null;
		// Status defaults to 1 and privacy to 0; a STATUS or CLASS value the code does not know
		// keeps these defaults.
		int state = 1;
		int privacy = 0;
		Time dtstart = null;
		Time dtend = null;
		for (CalendarProperty prop : event.getProperties())
		{
			if ("DTSTART".equalsIgnoreCase(prop.getName()))
			{
				hasEvent = true;
				dtstart = ((DateTimeEntity) prop).getTime();
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", dtstart);
				// primary is assigned here and read after the loop to decide whether recurrence
				// dates get normalized.
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", primary = dtstart.allDay);
				String tz = dtstart.timezone;
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone = tz);
			}
			else if ("DTEND".equalsIgnoreCase(prop.getName()))
			{
				dtend = ((DateTimeEntity) prop).getTime();
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", dtend);
			}
			else if ("DURATION".equalsIgnoreCase(prop.getName()))
			{
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(((TextEntity) prop).getText()));
			}
			else if ("DESCRIPTION".equalsIgnoreCase(prop.getName()))
			{
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) prop).getText()));
			}
			else if ("UID".equalsIgnoreCase(prop.getName()))
			{
				this.uid = new String(((TextEntity) prop).getText());
			}
			else if ("EXDATE".equalsIgnoreCase(prop.getName()))
			{
				if (exdate == null)
				{
					exdate = new ArrayList<Time>();
				}
				exdate.addAll(((DateTimeListEntity) prop).getTimes());
			}
			else if ("RECURRENCE-ID".equalsIgnoreCase(prop.getName()))
			{
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId = ((DateTimeEntity) prop).getTime());
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
			}
			else if ("SUMMARY".equalsIgnoreCase(prop.getName()))
			{
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) prop).getText()));
			}
			else if ("RRULE".equalsIgnoreCase(prop.getName()))
			{
				// Spaces are removed and a leading "RRULE:" is dropped before parsing. The rule is
				// then written back in the parser's own form, so equivalent rules end up as the
				// same text.
				String rrule = new String(((UnescapedTextEntity) prop).getText().replaceAll(" ", ""));
				if (rrule.startsWith("RRULE:"))
				{
					rrule = rrule.substring(6);
				}
				try
				{
					RecurrenceRule tmp = new RecurrenceRule(rrule,
						CalDavSyncAdapter.strictMode ? RecurrenceRule.RfcMode.RFC5545_STRICT : RecurrenceRule.RfcMode.RFC2445_LAX);
					tmp.setWeekStart(tmp.getWeekStart(), true);
					if (rrules == null)
					{
						rrules = new ArrayList<String>();
					}
					rrules.add(tmp.toString());
				}
				catch (InvalidRecurrenceRuleException e)
				{
					// In strict mode a bad rule fails the whole event; in lax mode only that rule
					// is skipped and the event still loads.
					if (CalDavSyncAdapter.strictMode)
					{
						throw new InvalidEventException("invalid RRULE '" + rrule + "' in '" + resourceKey + "'", e);
					}
					Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + rrule + "' in '" + resourceKey + "'");
				}

			}
			else if ("RDATE".equalsIgnoreCase(prop.getName()))
			{
				if (rdate == null)
				{
					rdate = new ArrayList<Time>();
				}
				rdate.addAll(((DateTimeListEntity) prop).getTimes());
			}
			else if ("EXRULE".equalsIgnoreCase(prop.getName()))
			{
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(((UnescapedTextEntity) prop).getText()));
			}
			else if ("LOCATION".equalsIgnoreCase(prop.getName()))
			{
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) prop).getText()));
			}
			else if ("ORGANIZER".equalsIgnoreCase(prop.getName()))
			{
				organizer = new String(((TextEntity) prop).getText());
				// A non-empty EMAIL parameter takes precedence over the property text before any
				// mailto prefix is stripped.
				String email = ((TextEntity) prop).getParameter("EMAIL");
				if (!TextUtils.isEmpty(email))
				{
					organizer = email;
				}
				Matcher m = mailtoPattern.matcher(organizer);
				if (m.find())
				{
					organizer = m.group(1);
				}
				Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + organizer);
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
			}
			else if ("TRANSP".equalsIgnoreCase(prop.getName()))
			{
				// Only TRANSPARENT maps to 1; OPAQUE, a missing value or anything else gives 0.
				addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY",
					"TRANSPARENT".equalsIgnoreCase(((TextEntity) prop).getText()) ? 1 : 0);
			}
			else if ("CLASS".equalsIgnoreCase(prop.getName()))
			{
				TextEntity e = (TextEntity) prop;
				if ("PRIVATE".equalsIgnoreCase(e.getText()))
				{
					privacy = 2;
				}
				else if ("PUBLIC".equalsIgnoreCase(e.getText()))
				{
					privacy = 3;
				}
				else if ("CONFIDENTIAL".equalsIgnoreCase(e.getText()))
				{
					privacy = 1;
				}
				addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
			}
			else if ("STATUS".equalsIgnoreCase(prop.getName()))
			{
				TextEntity e = (TextEntity) prop;
				if ("TENTATIVE".equalsIgnoreCase(e.getText()))
				{
					state = 0;
				}
				else if ("CONFIRMED".equalsIgnoreCase(e.getText()))
				{
					state = 1;
				}
				else if ("CANCELLED".equalsIgnoreCase(e.getText()))
				{
					state = 2;
				}
				addIntegerProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", state);
			}
			else if ("ATTENDEE".equalsIgnoreCase(prop.getName()))
			{
				if (CalDavSyncAdapter.attendeesEnabled)
				{
					// Attendee entities exist only when attendee support is on; otherwise ATTENDEE
					// properties stay in the event untouched.
					SyncAttendee a = new SyncAttendee(event, prop, syncState);
					this.properties.add(a);
					attendees.add(a);
				}
			}
			else if ("ATTACH".equalsIgnoreCase(prop.getName()))
			{
				try
				{
					// A value is tried as a managed attachment first and as a linked one only if
					// that constructor rejects it; if both reject it, it is logged and skipped.
					ManagedAttachment a = new ManagedAttachment(prop);
					properties.add(a);
				}
				catch (IllegalArgumentException e)
				{
					try
					{
						LinkedAttachment a = new LinkedAttachment(prop);
						properties.add(a);
					}
					catch (IllegalArgumentException e1)
					{
						Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "could not instanciate attachment", e);
					}
				}
			}
			else if ("UID".equalsIgnoreCase(prop.getName()))
			{
				uid = new String(((TextEntity) prop).getText());
			}
		}
		if (!hasEvent)
		{
			// An event or exception without DTSTART cannot be mapped, so loading fails; processed
			// is already true, so a later call returns without throwing.
			throw new Exception("invalid event or exception found in " + resourceKey);
		}
		if (exdate != null)
		{
			// Exclusion dates are normalized only for an all-day master, using DTSTART's zone for
			// the first conversion attempt.
			if (primary)
			{
				normalizeAllDayList(exdate, dtstart.timezone);
			}
			addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdate);
		}
		// When a recurrence has both RDATE and RRULE, each rule with neither COUNT nor UNTIL gets
		// a fixed UNTIL appended. commit strips exactly that suffix again before writing. Example:
		// "FREQ=WEEKLY" becomes "FREQ=WEEKLY;UNTIL=20370215T172315Z".
		if (rdate != null && rrules != null)
		{
			Logger.notice("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");
			for (int i = 0, c = rrules.size(); i < c; ++i)
			{
				String rrule = rrules.get(i).toUpperCase(Locale.ENGLISH);
				if (!rrule.contains(";COUNT=") && !rrule.contains(";UNTIL="))
				{
					rrules.set(i, rrule + ";UNTIL=20370215T172315Z");
					Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + rrule + " to " + rrule + ";UNTIL=20370215T172315Z");
				}
			}
		}
		// RDATE and RRULE are kept only for a master; an exception carrying them contributes
		// neither entity.
		if (recurrenceId == null)
		{
			if (rdate != null)
			{
				if (primary)
				{
					normalizeAllDayList(rdate, dtstart.timezone);
				}
				addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdate);
			}
			if (rrules != null)
			{
				// Several rules are stored as one text value separated by newlines; commit splits
				// it back into one RRULE property per line.
				addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", CertificateUtils.join("\n", rrules));
			}
		}
		if (recurrenceId == null && rrules == null && rdate == null && state == 2)
		{
			// A cancelled event with no RECURRENCE-ID, RRULE or RDATE gets the sentinel as its
			// recurrence id. isActive() then reports true and getId() appends "@" plus the
			// sentinel's millis.
			addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId = sentinelTime);
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
		}

		// Alarms get the event's start and end in millis; without DTEND the start is passed for
		// both.
		Set<CalendarComponent> aalarms = event.getComponents(VAlarm.class);

		if (aalarms != null)
		{
			for (CalendarComponent x : aalarms)
			{
				try
				{
					VAlarm alarm = (VAlarm) x;
					SyncAlarm a = new SyncAlarm(event, alarm, syncState, dtstart.toMillis(false), dtend != null ? dtend.toMillis(false) : dtstart.toMillis(false));
					properties.add(a);
				}
				catch (IllegalArgumentException e)
				{
					Logger.warn("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Flags the adapter so the next commit removes the event from its calendar; the child entities
	 * are left unchanged.
	 */
	public void markDeleted()
	{
		this.forceCommit = true;
		this.changed = true;
	}

	/**
	 * Reduces the recurrence id to a date at 00:00 UTC and always records IS_ORIG_ALLDAY as true.
	 * A UTC time past noon moves to the next day: 15:00 UTC on the 9th becomes the 10th, 12:00
	 * stays on the 9th. A time in another zone keeps its own calendar date with no conversion. An
	 * all-day value, or a UTC time already at midnight, is only flagged all-day.
	 */
	public void fixRecurrenceId()
	{
		if (recurrenceId != null)
		{
			Logger.info("org.dmfs.icalendaradapter.VEventAdapter",
				"original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  " + recurrenceId.timezone);
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);
			if (recurrenceId.allDay || recurrenceId.timezone == null || recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
			{
				if (recurrenceId.allDay)
				{
					// all day event
					recurrenceId.allDay = true;
					return;
				}
				else if (recurrenceId.hour == 0 && recurrenceId.minute == 0 && recurrenceId.second == 0)
				{
					// treat 0:00,0:00,0:00 as all day event
					recurrenceId.allDay = true;
					return;
				}
				else
				{
					int month = recurrenceId.month;
					int day = recurrenceId.monthDay;
					if (recurrenceId.hour > 12)
					{
						day++;
						// switch to the next day
					}
					int year = recurrenceId.year;
					recurrenceId.clear("UTC");
					recurrenceId.set(day, month, year);
					// normalize carries a day past the month's end, such as the 32nd, into the
					// next month.
					recurrenceId.normalize(false);
					Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
				}
			}
			else
			{
				int month = recurrenceId.month;
				int day = recurrenceId.monthDay;
				int year = recurrenceId.year;
				recurrenceId.clear(Time.TIMEZONE_UTC);
				recurrenceId.set(day, month, year);
				Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
		}
	}

	/**
	 * Wraps an incoming entity in the matching child type and appends it; the first interface
	 * matched in this order wins. An unsupported type returns null and leaves changed untouched.
	 */
	@Override
	public SyncEntity addEntity(SyncEntity e) throws Exception
	{
		SyncEntity h;
		if (e instanceof MethodEntry)
		{
			h = new SyncAlarm(e, event);
			properties.add(h);
		}
		else if (e instanceof NamedItem)
		{
			h = new SyncAttendee(e, event);
			properties.add(h);
			// Attendees also go into the attendee list so hasOtherAttendee sees them before the
			// next commit.
			attendees.add((SyncAttendee) h);
		}
		else if (e instanceof FlagItem)
		{
			h = new SyncFlagEntity(e);
			properties.add(h);
		}
		else if (e instanceof TimeItem)
		{
			h = new SyncTimeEntity(e);
			properties.add(h);
		}
		else if (e instanceof TextItem)
		{
			h = new TextProperty(e);
			properties.add(h);
		}
		else if (e instanceof TimeListItem)
		{
			h = new SyncTimeListEntity(e);
			properties.add(h);
		}
		else if (e instanceof NumberItem)
		{
			h = new Reminder(e);
			properties.add(h);
		}
		else
		{
			return null;
		}
		changed = true;
		return h;
	}

	/**
	 * True only when every requested bit is within 1: hasFlags(0) and hasFlags(1) are true,
	 * hasFlags(3) is false.
	 */
	@Override
	public boolean hasFlags(int flags)
	{
		return (flags & 1) == flags;
	}

	@Override
	public void onEtagUpdated(String url, String etag)
	{

	}

	/**
	 * Compares full ids, so a master and one of its exceptions, which share a resource key, count
	 * as different entities.
	 */
	@Override
	public boolean isSameEntity(SyncEntity e) throws Exception
	{
		if (!isCompatible(e))
		{
			return false;
		}
		return TextUtils.equals(getId(), e.getId());
	}

	/**
	 * Adds every child of the source entity through addEntity. Nothing already present is removed,
	 * so copying twice duplicates the children.
	 */
	@Override
	public void copyFrom(SyncEntity e) throws Exception
	{
		if (!(e instanceof ValueItem))
		{
			throw new IOException("incompatible syncclass");
		}
		changed = true;
		for (SyncEntity x : (((SyncSource) e).getEntities()))
		{
			addEntity(x);
		}
	}

	/**
	 * Logs and falls back to the plain resource key on any failure.
	 */
	@Override
	public String getUrl()
	{
		try
		{
			// Same key as getId(). On any failure it falls back to the plain resourceKey.
			if (isActive())
			{
				Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + resourceKey + "@" + recurrenceId.toMillis(false));
				return resourceKey + "@" + recurrenceId.toMillis(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resourceKey;

	}

	@Override
	public String getEtag()
	{
		return collectionId;
	}

	/**
	 * True only with no forced commit pending, no local change, a state other than 6, and every
	 * child releasable. On true it also drops the event and calendar references, so the adapter
	 * can no longer load or commit that event.
	 */
	@Override
	public boolean isReleasable()
	{
		boolean parentPrunes = !forceCommit && !changed && syncState != 6;
		for (SyncEntity e : properties)
		{
			parentPrunes &= e.isReleasable();
		}
		if (parentPrunes)
		{
			event = null;
			calendar = null;
		}
		return parentPrunes;
	}

	/**
	 * Replaces any UID on the event; once the adapter is released it does nothing, and the uid
	 * field keeps its old value.
	 */
	@Override
	public void setUid(String uidURI) throws VCardException
	{
		if (event != null)
		{
			event.replaceProperty(VEvent.createEntity("", "UID", uidURI));
			uid = uidURI;
		}
	}

	@Override
	public String getDescription()
	{
		return resourceKey;
	}

	/**
	 * Writes the entity state back into the VEVENT and reports whether anything was written.
	 * Properties owned by the adapter are all removed first and then rebuilt from the children, so
	 * each is written once per pass even if it was edited several times. A state of 4 skips all of
	 * this and only reports earlier changes.
	 */
	@Override
	public boolean commit(SyncContext c) throws Exception
	{
		// A forced commit removes the event from its calendar instead of rewriting it.
		// markDeleted() is the only place that sets forceCommit.
		if (forceCommit)
		{
			if (calendar != null && event != null)
			{
				(calendar).removeComponent(event);
			}
			forceCommit = false;
			changed = false;
		}
		else if (syncState != 4)
		{
			// Children track their own edits, so their flags are folded into changed before
			// deciding whether to rewrite.
			for (SyncEntity e : properties)
			{
				if (e instanceof SyncAlarm)
				{
					changed |= ((SyncAlarm) e).needsUpdate | ((SyncAlarm) e).markedForRemoval;
				}
				else if (e instanceof SyncAttendee)
				{
					changed |= ((SyncAttendee) e).needsUpdate | ((SyncAttendee) e).markedForRemoval;
				}
				else if (e instanceof TextProperty)
				{
					changed |= ((TextProperty) e).dirty;
				}
				else if (e instanceof Reminder)
				{
					changed |= ((Reminder) e).dirty;
				}
				else if (e instanceof SyncFlagEntity)
				{
					changed |= ((SyncFlagEntity) e).copied;
				}
				else if (e instanceof SyncTimeEntity)
				{
					changed |= ((SyncTimeEntity) e).copied;
				}
			}
			if (changed)
			{
				Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + resourceKey);

				// clean up old entries
				event.removeProperty("SUMMARY");
				event.removeProperty("DESCRIPTION");
				event.removeProperty("CLASS");
				event.removeProperty("EXDATE");
				event.removeProperty("EXRULE");
				event.removeProperty("RDATE");
				event.removeProperty("RRULE");
				event.removeProperty("DTSTART");
				event.removeProperty("DURATION");
				event.removeProperty("DTEND");
				event.removeProperty("LOCATION");
				event.removeProperty("RECURRENCE-ID");
				event.removeProperty("STATUS");
				event.removeProperty("TRANSP");
				String duration = null;
				int status = 1;
				int updateOrga = 0;
				int visibility = 0;
				Time dtend = null, dtstart = null;
				// One pass over the children: text, flag and list values are written directly,
				// while start, end, duration, status and visibility are collected for the steps
				// after the loop. Each child's dirty or copied flag is reset as it is handled.
				for (SyncEntity b : properties)
				{
					if (b instanceof SyncAlarm)
					{
						((SyncAlarm) b).commit();
					}
					else if (b instanceof SyncAttendee)
					{
						((SyncAttendee) b).commit();
					}
					else if (b instanceof TextProperty)
					{
						TextProperty p = (TextProperty) b;
						// Empty texts are skipped, so clearing a title or description removes the
						// property from the event.
						if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "DESCRIPTION", p.value == null ? "" : p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "SUMMARY", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								// Only a new or different organizer marks it for writing; the
								// property itself is written after the loop.
								if (TextUtils.isEmpty(organizer) || !organizer.equals(p.value))
								{
									organizer = p.value;
									updateOrga = 1;
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "LOCATION", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								event.addProperty(VEvent.createEntity("", "EXRULE", p.value));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(p.syncId))
						{
							duration = p.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(p.syncId))
						{
							// nothing to do here
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(p.syncId))
						{
							if (!TextUtils.isEmpty(p.value))
							{
								// Each line becomes its own RRULE, with the UNTIL suffix from
								// loadFromEvent removed; other UNTIL values stay as they are.
								String[] lines = p.value.toUpperCase(Locale.ENGLISH).split("\n");
								for (String rrule : lines)
								{
									if (rrule.contains(";UNTIL=20370215T172315Z"))
									{
										Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rrule);
										rrule = rrule.replace(";UNTIL=20370215T172315Z", "");
										Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rrule);
									}
									else if (rrule.contains(";UNTIL=21130215T172315Z"))
									{
										Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rrule);
										rrule = rrule.replace(";UNTIL=21130215T172315Z", "");
										Logger.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rrule);
									}
									event.addProperty(VEvent.createEntity("", "RRULE", rrule));
								}
							}
						}
						p.dirty = false;
					}
					else if (b instanceof SyncTimeEntity)
					{
						SyncTimeEntity p = (SyncTimeEntity) b;
						if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(p.id))
						{
							// fixAllDayTime returns p.time itself, so the UTC switch also applies
							// to the value written as DTSTART on the next line.
							dtstart = fixAllDayTime(p.time);
							if (convertToUtc)
							{
								dtstart.switchTimezone(Time.TIMEZONE_UTC);
							}
							event.addProperty(VEvent.createEntity("", "DTSTART", p.time));
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(p.id))
						{
							dtend = fixAllDayTime(p.time);
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(p.id))
						{
							recurrenceId = fixAllDayTime(p.time);
						}
						p.copied = false;
					}
					else if (b instanceof SyncTimeListEntity)
					{
						SyncTimeListEntity p = (SyncTimeListEntity) b;
						if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(p.id))
						{
							if (p.times != null && p.times.size() > 0)
							{
								// Each date gets its own RDATE property instead of one combined
								// list.
								for (Time t : p.times)
								{
									List<Time> tmp = new ArrayList<Time>();
									tmp.add(t);
									event.addProperty(VEvent.createEntity("", "RDATE", tmp));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(p.id))
						{
							if (p.times != null && p.times.size() > 0)
							{
								for (Time t : p.times)
								{
									List<Time> tmp = new ArrayList<Time>();
									tmp.add(t);
									event.addProperty(VEvent.createEntity("", "EXDATE", tmp));
								}
							}
						}
					}
					else if (b instanceof SyncFlagEntity)
					{
						SyncFlagEntity p = (SyncFlagEntity) b;
						if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(p.id))
						{
							// Updates primary from the IS_ALLDAY flag; the written times depend on
							// fixAllDayTime rather than this value.
							primary = p.value;
						}
						else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(p.id))
						{
						}
						p.copied = false;
					}
					else if (b instanceof Reminder)
					{
						Reminder p = (Reminder) b;
						if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(p.syncId))
						{
							String privacy;
							switch (p.minutes)
							{
								case 1:
									privacy = "CONFIDENTIAL";
									break;
								case 2:
									privacy = "PRIVATE";
									break;
								case 3:
									privacy = "PUBLIC";
									break;
								default:
									privacy = "";
							}
							if (!TextUtils.isEmpty(privacy))
							{
								// CLASS was removed at the start of the commit, so this keeps the
								// first privacy value met; 0 or any value outside 1 to 3 writes no
								// CLASS.
								if ((event).getProperties("CLASS").size() == 0)
								{
									event.addProperty(VEvent.createEntity("", "CLASS", privacy));
								}
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(p.syncId))
						{
							status = p.minutes;
							Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);
							String status_ = "";
							switch (status)
							{
								case 0:
									status_ = "TENTATIVE";
									break;
								case 1:
									status_ = "CONFIRMED";
									break;
								case 2:
									status_ = "CANCELLED";
									break;
								// Status 3 is written as CONFIRMED like 1; values outside 0 to 3
								// write no STATUS.
								case 3:
									status_ = "CONFIRMED";
									break;
							}
							if (!TextUtils.isEmpty(status_))
							{
								event.addProperty(VEvent.createEntity("", "STATUS", status_));
							}
						}
						else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(p.syncId))
						{
							visibility = p.minutes;
							event.addProperty(VEvent.createEntity("", "TRANSP", visibility == 1 ? "TRANSPARENT" : "OPAQUE"));
						}
						p.dirty = false;
					}
				}
				// A cancelled event is always written as transparent, replacing the OPAQUE value
				// the VISIBILITY entity may have added.
				if (status == 2 && visibility != 1)
				{
					// if event is marked cancelled we also set it to transparent
					event.replaceProperty(VEvent.createEntity("", "TRANSP", "TRANSPARENT"));
				}
				// A DURATION entity takes precedence over DTEND, and DTEND is then not written
				// directly. In compat mode the normalized duration is added to DTSTART's millis
				// and written as DTEND, snapped to 00:00 UTC for all-day events; otherwise the
				// normalized DURATION is written back.
				if (duration != null)
				{
					DurationCalculator cal = new DurationCalculator();
					try
					{
						cal.parse(duration, !CalDavSyncAdapter.strictMode);
						cal.set(cal.normalized());
						if (CalDavSyncAdapter.compatMode)
						{
							Time t = new LongRangeTime(dtstart.timezone);
							t.set(cal.addTo(dtstart.toMillis(false)));
							if (dtstart.allDay)
							{
								t.switchTimezone(Time.TIMEZONE_UTC);
								t.allDay = true;
								t.hour = t.minute = t.second = 0;
							}
							else if (convertToUtc)
							{
								t.switchTimezone(Time.TIMEZONE_UTC);
							}
							Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + t.format2445());
							event.addProperty(VEvent.createEntity("", "DTEND", t));
						}
						else
						{
							String dur = cal.toString();
							Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + dur);
							event.addProperty(VEvent.createEntity("", "DURATION", dur));
						}
					}
					catch (ParseException e)
					{
						// In strict mode an unreadable duration fails the commit; otherwise the
						// event is written with neither DURATION nor a computed DTEND.
						if (CalDavSyncAdapter.strictMode)
						{
							throw new IllegalArgumentException("can not parse DURATION string in " + resourceKey, e);
						}
						else
						{
							Logger.error("org.dmfs.icalendaradapter.VEventAdapter", "can not parse DURATION string in " + resourceKey, e);
						}
					}
				}
				else if (dtend != null)
				{
					if (convertToUtc)
					{
						dtend.switchTimezone(Time.TIMEZONE_UTC);
					}
					// An end before the start is replaced by start plus one day for all-day
					// events, or start plus one hour otherwise: start 10:00 with end 09:00 gives
					// end 11:00.
					if (dtend.before(dtstart))
					{
						dtend.set(dtstart);
						if (dtend.allDay)
						{
							dtend.monthDay++;
							dtend.yearDay++;
							dtend.second = dtend.minute = 0;
							dtend.hour = 0;
						}
						else
						{
							dtend.hour++;
						}
						dtend.normalize(true);
					}
					event.addProperty(VEvent.createEntity("", "DTEND", dtend));
				}
				// LAST-MODIFIED and DTSTAMP share one UTC timestamp taken at commit time.
				Time dtstamp = new LongRangeTime(Time.TIMEZONE_UTC);
				dtstamp.setToNow();
				(event).replaceProperty(VEvent.createEntity("", "LAST-MODIFIED", dtstamp));
				(event).replaceProperty(VEvent.createEntity("", "DTSTAMP", dtstamp));
				if (CalDavSyncAdapter.attendeesEnabled)
				{
					// An organizer is written only when it changed or none exists, and some other
					// live attendee exists. An address with "@" gets a mailto prefix and, in
					// compat mode, an EMAIL parameter too.
					if ((updateOrga != 0 || (event).getProperties("ORGANIZER").size() == 0) && hasOtherAttendee(organizer))
					{
						Logger.info("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: mailto:" + (organizer.contains("@") ? "mailto:" + organizer : organizer));
						VCalendarEntity organ = VEvent.createEntity("", "ORGANIZER", organizer.contains("@") ? "mailto:" + organizer : organizer);
						(event).replaceProperty(organ);
						if (CalDavSyncAdapter.compatMode)
						{
							if (organizer.contains("@"))
							{
								organ.setParameter("EMAIL", organizer);
							}
						}
					}
					else if ((event).getProperties("ATTENDEE").size() == 1 && !hasOtherAttendee(organizer))
					{
						(event).removeProperty("ATTENDEE");
					}
				}
				// A null resource key marks an event never stored before, which gets CREATED;
				// stored events get their SEQUENCE raised by one instead.
				if (resourceKey == null)
				{
					// it's a new one
					(event).replaceProperty(VEvent.createEntity("", "CREATED", dtstamp));
				}
				else
				{
					CalendarProperty sensiProp = event.getProperty("SEQUENCE");
					int sequence = 0;
					if (sensiProp != null)
					{
						// this is to increment the sequence ...
						try
						{
							// An unparsable SEQUENCE counts as 0, so the next value written is 1.
							sequence = Integer.parseInt((((TextEntity) sensiProp)).getText());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (!CalDavSyncAdapter.compatMode)
					{
						(event).replaceProperty(VEvent.createEntity("", "SEQUENCE", Integer.toString(sequence + 1)));
					}
				}
				// The recurrence id is always written in UTC and then removed again if it equals
				// the sentinel, so a lone cancelled event goes out without RECURRENCE-ID.
				if (isActive() && recurrenceId != null)
				{
					if (!recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
					{
						recurrenceId.switchTimezone(Time.TIMEZONE_UTC);
					}
					(event).replaceProperty(VEvent.createEntity("", "RECURRENCE-ID", recurrenceId));
					if (Time.compare(recurrenceId, sentinelTime) == 0)
					{
						(event).removeProperty("RECURRENCE-ID");
					}
				}
				syncState = 6;
			}
		}
		// Reports true when something changed or the state is 6. changed is cleared here, so a
		// finishCommit right after this call sets state 1.
		boolean r = changed || syncState == 6;
		changed = false;
		return r;
	}

	/**
	 * True for exceptions and for lone cancelled events, which carry the sentinel recurrence id;
	 * parsing runs first so the answer reflects the event's content.
	 */
	@Override
	public boolean isActive() throws Exception
	{
		loadFromEvent();
		return recurrenceId != null;
	}

	/**
	 * Alarms and attendees stay in the list, only marked, so commit can drop their iCalendar
	 * properties; other children are removed at once. changed is set for any non-null argument,
	 * even one not in the list.
	 */
	@Override
	public void removeEntity(SyncEntity x)
	{
		if (properties.contains(x))
		{
			if (x instanceof SyncAlarm)
			{
				((SyncAlarm) x).markForRemoval();
			}
			else if (x instanceof SyncAttendee)
			{
				((SyncAttendee) x).markForRemoval();
				attendees.remove(x);
			}
			else
			{
				properties.remove(x);
			}
		}
		changed |= x != null;
	}

	@Override
	public int getState()
	{
		return syncState;
	}

	/**
	 * Up to date means the other entity is in state 1, has the same full id and has the same etag.
	 */
	@Override
	public boolean isUpToDate(SyncEntity e) throws Exception
	{
		if (e.getState() != 1)
		{
			return false;
		}
		return isSameEntity(e) && TextUtils.equals(collectionId, ((ValueItem) e).getEtag());
	}

	/**
	 * Example: resource key "abc.ics" with a recurrence id of 1000 ms gives "abc.ics@1000"; a
	 * master returns just "abc.ics".
	 */
	@Override
	public String getId() throws Exception
	{
		if (isActive())
		{
			return resourceKey + "@" + recurrenceId.toMillis(false);
		}
		else
		{
			return resourceKey;
		}
	}

	@Override
	public String getSummary()
	{
		return uid;
	}

	@Override
	public String getProperty(String key)
	{
		return null;
	}

	/**
	 * Returns a snapshot array, so later additions to properties do not show up in it.
	 */
	@Override
	public SyncEntity[] getEntities() throws Exception
	{
		loadFromEvent();
		return properties.toArray(new SyncEntity[properties.size()]);
	}

	/**
	 * True only when every requested bit is within 5: 0, 1, 4 and 5 pass, while 2 or 3 fail.
	 */
	@Override
	public boolean supportsFlags(int f)
	{
		return (f & 5) == f;
	}

	@Override
	public void preload(List<SyncEntity> lst)
	{

	}

	/**
	 * Returns null as soon as an IS_ALLDAY flag set to true is found, wherever it sits in the
	 * list; otherwise the last TIMEZONE text value wins, or null if none exists.
	 */
	@Override
	public String getTimeZoneId()
	{
		String timezone = null;
		for (SyncEntity e : this.properties)
		{
			if (e instanceof TextProperty)
			{
				TextProperty d = (TextProperty) e;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(d.syncId))
				{
					timezone = d.value;
				}
			}
			else if (e instanceof SyncFlagEntity)
			{
				SyncFlagEntity d = (SyncFlagEntity) e;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(d.id) && d.value)
				{
					return null;
				}
			}
		}
		return timezone;
	}

	/**
	 * Moves to state 1 only when no change is pending, which is the case right after a commit
	 * because commit clears changed.
	 */
	@Override
	public void finishCommit()
	{
		if (!changed)
		{
			syncState = 1;
		}
	}
}
