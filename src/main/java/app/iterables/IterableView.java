package app.iterables;

import java.util.Iterator;

/**
 * Iterates the elements of the given Iterable (which may be a subtype's view of it).
 */
public final class IterableView<T> implements Iterable<T>
{
	private final Iterable<? extends T> delegate;


	public IterableView(Iterable<? extends T> delegate)
	{
		this.delegate = delegate;
	}


	@SuppressWarnings("unchecked")
	@Override
	public Iterator<T> iterator()
	{
		return (Iterator<T>) delegate.iterator();
	}
}
