package transforms;

import java.util.Iterator;

import functions.Transformer;

/**
 * The values of an {@link Iterable}, each transformed by a {@link Transformer}, computed while iterating.
 */
public final class Transform<From, To> implements Iterable<To>
{
	private final Transformer<From, To> transformer;
	private final Iterable<From> delegate;


	public Transform(Transformer<From, To> transformer, Iterable<From> delegate)
	{
		this.transformer = transformer;
		this.delegate = delegate;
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
				return transformer.transform(iterator.next());
			}
		};
	}
}
