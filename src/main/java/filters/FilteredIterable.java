/*
 * Yields only the values of a delegate Iterable that the predicate accepts, testing each one
 * lazily as the iterator advances; each iterator() call starts a fresh pass over the delegate.
 */
package filters;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * The values of an {@link Iterable} a {@link Predicate} accepts.
 */
public final class FilteredIterable<T> implements Iterable<T>
{
	private final Iterable<T> delegate;
	private final Predicate<? super T> filter;


	public FilteredIterable(Iterable<T> delegate, Predicate<? super T> filter)
	{
		this.delegate = delegate;
		this.filter = filter;
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<T> iterator = delegate.iterator();
		return new Iterator<T>()
		{
			private T next;
			private boolean hasNext;


			@Override
			public boolean hasNext()
			{
				// Pulls from the delegate until one value passes or it runs out; repeated hasNext
				// calls don't skip values, because a found value stays held until next returns it.
				while (!hasNext && iterator.hasNext())
				{
					T candidate = iterator.next();
					if (filter.test(candidate))
					{
						next = candidate;
						hasNext = true;
					}
				}
				return hasNext;
			}


			@Override
			public T next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				hasNext = false;
				return next;
			}
		};
	}
}
