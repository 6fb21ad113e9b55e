package iterables;

import java.util.Iterator;

/**
 * An {@link Iterable} of an {@link Iterator}. It can be iterated once.
 */
public final class IteratorIterable<T> implements Iterable<T>
{
	private final Iterator<T> iterator;


	public IteratorIterable(Iterator<T> iterator)
	{
		this.iterator = iterator;
	}


	@Override
	public Iterator<T> iterator()
	{
		return iterator;
	}
}
