/*
 * Finds dirty, cancelled exception rows in the given calendars, keeps those whose attendee list is
 * exactly the organizer, and turns each recurring event behind them into a RecurringEventSource.
 * iterator() chains three stages: the exception query, an attendee query on those exceptions
 * grouped by event id and matched back to the exceptions, then sorting by ORIGINAL_ID, grouping,
 * and loading each master event by _ID with COLUMNS. Each iterator() call builds the whole
 * pipeline again from the stored provider, ids and loader.
 */
package app.calendar;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.provider.CalendarContract;

import bd.b_2;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Row;

import provider.query.e_2;

import ec.d_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import calendars.a_2;

import app.db.selection.g_2;
import app.db.selection.h_2;
import app.db.selection.m_2;

/**
 * Iterates the operations on the recurring events of dirty, cancelled exceptions in the given
 * calendars whose attendees are only their organizer.
 */
public final class CalendarEventSource implements Iterable<Mutation<CalendarContract.Events>> {
  /**
   * Projection for the master event row loaded in buildOccurrences; that row becomes the event
   * argument of RecurringEventSource, whose EXDATE mutation reads from its values.
   */
  private static final ColumnList<CalendarContract.Events> COLUMNS =
      new s5.c_2<>(
          CalendarContract.Events._ID,
          CalendarContract.Events.EXDATE,
          CalendarContract.Events.ALL_DAY,
          CalendarContract.Events.EVENT_TIMEZONE);
  private final ContentProviderClient provider;
  /**
   * Calendar _ID values; the exception query keeps only rows whose CALENDAR_ID is among them.
   */
  private final Iterable<Long> ids;
  private final CursorLoader<CalendarContract.Events> events;

  /**
   * The calendar ids are produced by applying readId to calendar rows read with a Calendars._ID
   * projection for this account, and the event loader is built for the same account, so both
   * stages use one account.
   */
  public CalendarEventSource(ContentProviderClient provider, Account account) {
    this(
        provider,
        new d_2<>(
            CalendarEventSource::readId,
            new a_2(
                provider, account, new s5.d_2(CalendarContract.Calendars._ID))),
        new e_2(account, new b5.c_2(provider)));
  }

  private CalendarEventSource(
      ContentProviderClient provider,
      Iterable<Long> ids,
      CursorLoader<CalendarContract.Events> events) {
    this.provider = provider;
    this.ids = ids;
    this.events = events;
  }

  /**
   * Parses the _ID text with Long.parseLong, so a non-numeric id throws NumberFormatException; it
   * serves calendar rows and event rows alike.
   */
  private static Long readId(Row<?> row) {
    return row.values().read(CalendarContract.Events._ID, Long::parseLong).value();
  }

  /**
   * Long.parseLong throws NumberFormatException on null or non-numeric text, which stops whichever
   * stage is reading, including the sort.
   */
  private static Long readOriginalId(Row<CalendarContract.Events> row) {
    return Long.parseLong(
        row.values().read(CalendarContract.Events.ORIGINAL_ID, (String s) -> s).value());
  }

  /**
   * The text form is the grouping key, so exceptions of the same recurring event fall into one
   * group.
   */
  private static String readOriginalIdString(Row<CalendarContract.Events> row) {
    return row.values().read(CalendarContract.Events.ORIGINAL_ID, (String s) -> s).value();
  }

  /**
   * Grouping key for attendee rows, compared as text.
   */
  private static String readEventIdString(Row<CalendarContract.Attendees> row) {
    return row.values().read(CalendarContract.Attendees.EVENT_ID, (String s) -> s).value();
  }

  private static String readAttendeeEmail(Row<CalendarContract.Attendees> row) {
    return row.values().read(CalendarContract.Attendees.ATTENDEE_EMAIL, (String s) -> s).value();
  }

  // pairs the event id of a group of attendee rows with the e-mail addresses of its attendees
  private static qc.a_2 toEventAttendees(Iterable<Row<CalendarContract.Attendees>> attendees) {
    // The event id is read from one row only, which is enough because the group was formed from
    // rows with equal EVENT_ID; the e-mails are collected in row order into an ArrayList, which
    // isOrganizerOnly then compares as a List.
    return new rc.c_2<>(
        new mc.c_2<>(attendees)
            .value()
            .values()
            .read(CalendarContract.Attendees.EVENT_ID, Long::parseLong)
            .value(),
        (Collection)
            new b_2<>(
                    ArrayList::new,
                    new d_2<>(CalendarEventSource::readAttendeeEmail, attendees))
                .value());
  }

  private static boolean isOrganizerOnly(
      qc.a_2 eventAttendees, Row<CalendarContract.Events> row) {
    // True only for a one-entry list equal to ORGANIZER: ["a@x"] with organizer "a@x" matches,
    // while ["a@x","b@x"] and ["a@x","a@x"] do not, and the comparison is case-sensitive.
    return ((Collection) eventAttendees.a())
        .equals(
            Collections.singletonList(
                row.values().read(CalendarContract.Events.ORGANIZER, (String s) -> s).value()));
  }

  private static lc.a_2 filterOrganizerOnly(
      Row<CalendarContract.Events> row, qc.a_2 eventAttendees) {
    return new mc.b_2<>(
        (Row<CalendarContract.Events> candidate) -> isOrganizerOnly(eventAttendees, candidate),
        row);
  }

  private static lc.a_2 emptyFilter(qc.a_2 eventAttendees) {
    return new pc.a_2<>();
  }

  @Override
  public Iterator<Mutation<CalendarContract.Events>> iterator() {
    // The projection must be RecurringEventSource.COLUMNS because these rows later become the
    // occurrences whose values each mutation copies; the selection is built from ORIGINAL_ID and
    // ORGANIZER, DIRTY with 1, CALENDAR_ID with ids, DELETED with 0 and STATUS with
    // STATUS_CANCELED.
    x5.d_2 eventRows =
        new x5.d_2<>(
            new p7.c_2(
                new e6.d_2<>(CalendarContract.Events._ID, events),
                RecurringEventSource.COLUMNS,
                new q5.b_2<>(
                    new m_2<>(CalendarContract.Events.ORIGINAL_ID),
                    new m_2<>(CalendarContract.Events.ORGANIZER),
                    new g_2<>(CalendarContract.Events.DIRTY, 1),
                    new q5.k_2<>(CalendarContract.Events.CALENDAR_ID, ids),
                    new g_2<>(CalendarContract.Events.DELETED, 0),
                    new g_2<>(
                        CalendarContract.Events.STATUS,
                        CalendarContract.Events.STATUS_CANCELED))));
    // Attendee rows are fetched only for the selected exceptions' event ids, projecting EVENT_ID
    // and ATTENDEE_EMAIL, then grouped by readEventIdString and turned into id and e-mail pairs by
    // toEventAttendees.
    d_2 eventAttendees =
        new d_2<>(
            CalendarEventSource::toEventAttendees,
            new ec.a_2<>(
                new xb.c_2<>(CalendarEventSource::readEventIdString),
                new p7.b_2(
                    provider,
                    new s5.c_2<>(
                        CalendarContract.Attendees.EVENT_ID,
                        CalendarContract.Attendees.ATTENDEE_EMAIL),
                    new q5.k_2<>(CalendarContract.Attendees.EVENT_ID, eventRows),
                    CalendarContract.Attendees.EVENT_ID)));
    // Exception rows and attendee pairs are matched on event id, with readId on the row side and
    // qc.a_2::b on the pair side; filterOrganizerOnly supplies the isOrganizerOnly check for each
    // match.
    cc.c_2 organizerOnlyRows =
        new cc.c_2<>(
            new d_2<>(
                new ac.a_2<>(
                    CalendarEventSource::filterOrganizerOnly,
                    pc.c_2::new,
                    CalendarEventSource::emptyFilter),
                new dc.a_2<>(
                    eventRows,
                    eventAttendees,
                    new n7.c_2<>(CalendarEventSource::readId, qc.a_2::b))));
    // Sorting first is required because grouping only joins adjacent rows: exceptions with
    // original ids 7, 3, 7 sort to 3, 7, 7 and form two groups, giving one RecurringEventSource
    // per recurring event instead of three.
    return new dc.b_2<>(
            new cc.c_2(
                new d_2<>(
                    this::buildOccurrences,
                    new ec.a_2<>(
                        new xb.c_2<>(CalendarEventSource::readOriginalIdString),
                        sortedByOriginalId(organizerOnlyRows)))))
        .iterator();
  }

  private oc.c_2 buildOccurrences(Iterable<Row<CalendarContract.Events>> occurrences) {
    // All rows of a group share one ORIGINAL_ID, so the _ID selection built from them names a
    // single master event; that row becomes the event for RecurringEventSource and the group
    // becomes its occurrences.
    return new oc.c_2<>(
        (Row<CalendarContract.Events> calendarEventRow) -> newRow(occurrences, calendarEventRow),
        new mc.c_2<>(
            new x5.e_2(
                this.events,
                COLUMNS,
                new h_2<>(new d_2<>(CalendarEventSource::readOriginalId, occurrences)))));
  }

  private static RecurringEventSource newRow(
      Iterable<Row<CalendarContract.Events>> occurrences,
      Row<CalendarContract.Events> calendarEventRow) {
    return new RecurringEventSource(calendarEventRow, occurrences);
  }

  // orders rows by original event id so that exceptions of one event are adjacent for grouping
  private static List<Row<CalendarContract.Events>> sortedByOriginalId(
      Iterable<Row<CalendarContract.Events>> rows) {
    // Copies every row into memory before sorting; the comparator parses ORIGINAL_ID on each
    // comparison.
    List<Row<CalendarContract.Events>> sorted = new ArrayList<>();
    for (Row<CalendarContract.Events> row : rows) {
      sorted.add(row);
    }
    sorted.sort(Comparator.comparing(CalendarEventSource::readOriginalId));
    return sorted;
  }

}
