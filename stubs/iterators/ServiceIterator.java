/*
 * Stand-in for the iterator library's filtering iterator (as the code names it, ServiceIterator): yields the elements of an iterator that a
 * predicate accepts.
 */
package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public class ServiceIterator<T> implements Iterator<T>
{
	private final Iterator<T> delegate;
	private final Predicate<? super T> predicate;
	private T next;
	private boolean hasNext;


	public ServiceIterator(Iterator<T> delegate, Predicate<? super T> predicate)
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
			if (predicate.test(candidate))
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
			throw new NoSuchElementException();
		}
		T result = next;
		advance();
		return result;
	}
}
