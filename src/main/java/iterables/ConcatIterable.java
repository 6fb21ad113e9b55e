/*
 * Walks the given iterables in their order, each from its own iterator, which is only asked for
 * once the previous one is used up. Null iterables are skipped.
 */
package iterables;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The values of several {@link Iterable}s one after the other.
 */
public final class ConcatIterable<T> implements Iterable<T>
{
	/**
	 * Kept raw, so both constructors can store into it.
	 */
	private final Iterable<? extends Iterable> iterables;


	@SafeVarargs
	public ConcatIterable(Iterable<? extends T>... iterables)
	{
		this.iterables = Arrays.asList(iterables);
	}


	/**
	 * @param iterables
	 *         An {@link Iterable} of the {@link Iterable}s to concatenate.
	 */
	public ConcatIterable(Iterable<? extends Iterable> iterables)
	{
		this.iterables = iterables;
	}


	@Override
	public Iterator<T> iterator()
	{
		final Iterator<? extends Iterable> outer = iterables.iterator();
		return new Iterator<T>()
		{
			private Iterator<T> current;


			@Override
			public boolean hasNext()
			{
				// Moves on past empty and null iterables until one has a value or the outer ones
				// run out.
				while ((current == null || !current.hasNext()) && outer.hasNext())
				{
					Iterable next = outer.next();
					current = next == null ? null : next.iterator();
				}
				return current != null && current.hasNext();
			}


			@Override
			public T next()
			{
				// Calls hasNext first, so next works without a prior hasNext call and throws at
				// the end.
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				return current.next();
			}
		};
	}
}
