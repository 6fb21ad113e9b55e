package calendar;

import java.net.URI;

/**
 * A place calendars were found at (a principal, a calendar home), as the calendar resources record their origin.
 */
public interface CalendarAccess
{
	/**
	 * @return The URI of this place.
	 */
	URI getUri();
}
