package filter;

/**
 * Common {@link Filter}s.
 */
public final class Filters
{
	private Filters()
	{
	}


	/**
	 * A {@link Filter} that lets every value pass.
	 */
	public static <T> Filter<T> all()
	{
		return new Filter<T>()
		{
			@Override
			public boolean accept(T value)
			{
				return true;
			}
		};
	}
}
