package privacy;

/**
 * Privacy classes of a task, as stored by the tasks provider and written as CLASS in iCalendar.
 */
public final class Privacy
{
	private Privacy()
	{
	}

	/**
	 * The levels: PUBLIC, PRIVATE and CONFIDENTIAL.
	 */
	public interface Levels
	{
		Integer PUBLIC = 0;

		Integer PRIVATE = 1;

		Integer CONFIDENTIAL = 2;

		/**
		 * CLASS defaults to PUBLIC (RFC 5545, section 3.8.1.3).
		 */
		Integer DEFAULT = PUBLIC;
	}
}
