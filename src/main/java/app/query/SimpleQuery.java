package app.query;

import java.util.Iterator;

/**
 * Base for query results that hand iteration to a delegate fixed at construction.
 */
public abstract class SimpleQuery<T> implements Iterable<T>
{
	private final Iterable<T> delegate;


	protected SimpleQuery(Iterable<T> delegate)
	{
		this.delegate = delegate;
	}


	@Override
	public final Iterator<T> iterator()
	{
		return delegate.iterator();
	}
}
