/*
 * Each iterator pulls source elements lazily through the mapper, skips those whose result has no
 * value, and holds at most one result ahead.
 */
package app.iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;

import mapping.ValueMapper;
import optional.OptionalValue;

/**
 * Maps each element of the source to an optional value and yields the values that are present.
 */
public final class Transform<From, To> implements Iterable<To>
{
	private final ValueMapper<? super From, ? extends OptionalValue<? extends To>> mapper;
	private final Iterable<? extends From> source;


	public Transform(ValueMapper<? super From, ? extends OptionalValue<? extends To>> mapper, Iterable<? extends From> source)
	{
		this.mapper = mapper;
		this.source = source;
	}


	@Override
	public Iterator<To> iterator()
	{
		final Iterator<? extends From> it = source.iterator();
		return new Iterator<To>()
		{
			// Null or an absent value means nothing is held.
			private OptionalValue<? extends To> next;


			@Override
			public boolean hasNext()
			{
				// For a, b, c mapping to absent, x, y, the first call maps a and b and holds x;
				// further calls map nothing more.
				while ((next == null || !next.hasValue()) && it.hasNext())
				{
					next = mapper.value(it.next());
				}
				return next != null && next.hasValue();
			}


			@Override
			public To next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				To result = next.value();
				// Clearing makes the next hasNext map a new element instead of returning x again.
				next = null;
				return result;
			}
		};
	}
}
