/*
 * Builds the ordered mutations for one recurring event and the given occurrences of it, passing
 * them to the a_2 base class. Three runs are concatenated in order: one mutation per occurrence
 * carrying the COLUMNS values read from that occurrence, then two on the event itself (one
 * carrying its EXDATE value, one combining the event's values with the i_2 value of each
 * occurrence), then one per occurrence pairing DELETED with "1".
 */
package app.calendar;

import android.provider.CalendarContract;

import app.query.ColumnList;
import app.query.Mutation;
import app.query.Row;

import dc.b_2;

import ec.d_2;

import zallaro.g_2;

import app.calendar.event.i_2;

import qb.a_2;

import v5.e_2;

/** The operations on a recurring event and the given occurrences of it. */
public final class RecurringEventSource extends a_2<Mutation<CalendarContract.Events>> {

  /**
   * CalendarEventSource uses this list as the projection of its exception query, so every column
   * copied here must stay listed there too, or the occurrence rows would lack values.
   */
  public static final ColumnList<CalendarContract.Events> COLUMNS =
      new s5.c_2<>(
          CalendarContract.Events._ID,
          CalendarContract.Events.STATUS,
          CalendarContract.Events.DELETED,
          CalendarContract.Events.ORGANIZER,
          CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
          CalendarContract.Events.ORIGINAL_ALL_DAY,
          CalendarContract.Events.ORIGINAL_ID);

  public RecurringEventSource(
      Row<CalendarContract.Events> event, Iterable<Row<CalendarContract.Events>> occurrences) {
    // occurrences is mapped three separate times, so it must yield the same rows on each pass.
    super(
        new n5.c_2<>(
            new b_2<>(
                new d_2<>(
                    (Row<CalendarContract.Events> row) ->
                        new o5.b_2<>(
                            row,
                            new e_2<>(
                                RecurringEventSource.COLUMNS,
                                row.values())),
                    occurrences),
                new fc.a_2(
                    new Mutation[] {
                      new o5.b_2(
                          event,
                          new e_2<>(
                              new s5.c_2<>(CalendarContract.Events.EXDATE),
                              event.values())),
                      new g_2(
                          event,
                          new v5.b_2<>(
                              new o7.b_2(),
                              new o7.d_2(
                                  new b_2<>(
                                      new q7.d_2(
                                          event.values()),
                                      new d_2<>(
                                          (Row<CalendarContract.Events> row) ->
                                              new i_2(row.values()).value(),
                                          occurrences)))))
                    }),
                new d_2<>(
                    (Row<CalendarContract.Events> occurrence) ->
                        new g_2<>(
                            occurrence,
                            new v5.a_2<>(
                                CalendarContract.Events.DELETED, "1")),
                    occurrences))));
  }
}
