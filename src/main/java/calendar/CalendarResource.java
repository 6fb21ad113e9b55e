package calendar;

/**
 * A calendar collection on a server or a calendar feed.
 */
public interface CalendarResource
{
	/**
	 * The version of the collection's content: its sync-token or, where the server has none, its ctag (a feed's ETag). It changes whenever the
	 * content does.
	 */
	String getCTag();
}
