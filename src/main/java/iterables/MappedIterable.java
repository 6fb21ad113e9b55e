/*
 * Each value is transformed when next() returns it, with no caching, so iterating twice calls the
 * transformer again. Removal is passed on to the delegate's iterator.
 */
package iterables;

import java.util.Iterator;

import functions.Transformer;

/**
 * An {@link Iterable} of the values of another {@link Iterable}, each transformed by a {@link Transformer}.
 */
public final class MappedIterable<From, To> implements Iterable<To>
{
	private final Iterable<From> delegate;
	private final Transformer<From, To> transformer;


	public MappedIterable(Iterable<From> delegate, Transformer<From, To> transformer)
	{
		this.delegate = delegate;
		this.transformer = transformer;
	}


	@Override
	public Iterator<To> iterator()
	{
		final Iterator<From> iterator = delegate.iterator();
		return new Iterator<To>()
		{
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}


			@Override
			public To next()
			{
				// The transformer runs once for each call to next.
				return transformer.transform(iterator.next());
			}


			@Override
			public void remove()
			{
				iterator.remove();
			}
		};
	}
}
