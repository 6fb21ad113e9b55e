package iterables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An {@link Iterable} that iterates its delegate only once, as far as it is iterated, and remembers the values for later iterations.
 */
public final class LazyIterable<T> implements Iterable<T>
{
	private final List<T> cache = new ArrayList<T>();
	private final Iterable<T> delegate;
	private Iterator<T> source;


	public LazyIterable(Iterable<T> delegate)
	{
		this.delegate = delegate;
	}


	@Override
	public Iterator<T> iterator()
	{
		return new Iterator<T>()
		{
			private int position;


			@Override
			public boolean hasNext()
			{
				synchronized (cache)
				{
					if (position < cache.size())
					{
						return true;
					}
					if (source == null)
					{
						source = delegate.iterator();
					}
					if (source.hasNext())
					{
						cache.add(source.next());
						return true;
					}
					return false;
				}
			}


			@Override
			public T next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				synchronized (cache)
				{
					return cache.get(position++);
				}
			}
		};
	}
}
