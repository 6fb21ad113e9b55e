/*
 * Builds a CalDAV time-range element. Each non-null bound is moved to UTC and written as an RFC
 * 2445 date-time attribute, and a null bound is left out. switchTimezone changes the caller's Time
 * objects in place.
 */
package caldav.xml;

import android.text.format.Time;

import java.io.IOException;

import xml.EntityException;

public class TimeRange extends CalDavElement {
    public TimeRange(Time start, Time end) throws EntityException, IOException {
        super("time-range");
        if (start != null) {
            start.switchTimezone("UTC");
            setAttribute("start", start.format2445());
        }
        if (end != null) {
            end.switchTimezone("UTC");
            setAttribute("end", end.format2445());
        }
    }
}
