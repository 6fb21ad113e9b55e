/*
 * Stand-in for the iterator library's FilteredIterator: yields the elements of an iterator that a
 * Predicates.Predicate accepts.
 */
package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator<T> implements Iterator<T>
{
	private final Iterator<T> delegate;
	private final Predicates.Predicate<? super T> predicate;
	private T next;
	private boolean hasNext;


	public FilteredIterator(Iterator<T> delegate, Predicates.Predicate<? super T> predicate)
	{
		this.delegate = delegate;
		this.predicate = predicate;
		advance();
	}


	private void advance()
	{
		hasNext = false;
		while (delegate.hasNext())
		{
			T candidate = delegate.next();
			if (predicate.accept(candidate))
			{
				next = candidate;
				hasNext = true;
				return;
			}
		}
		next = null;
	}


	@Override
	public boolean hasNext()
	{
		return hasNext;
	}


	@Override
	public T next()
	{
		if (!hasNext)
		{
			throw new NoSuchElementException("no further element");
		}
		T result = next;
		advance();
		return result;
	}
}
