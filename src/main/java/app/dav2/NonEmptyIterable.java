/*
 * Filters an iterable of character sequences lazily, skipping nulls and values that are empty
 * after trimming. Each iterator looks ahead in hasNext and buffers one value, which next hands out
 * and clears.
 */
package app.dav2;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The non-blank values of an {@link Iterable} of {@link CharSequence}s.
 */
final class NonEmptyIterable implements Iterable<CharSequence>
{
	private final Iterable<CharSequence> delegate;


	NonEmptyIterable(Iterable<CharSequence> delegate)
	{
		this.delegate = delegate;
	}


	@Override
	public Iterator<CharSequence> iterator()
	{
		final Iterator<CharSequence> iterator = delegate.iterator();
		return new Iterator<CharSequence>()
		{
			private CharSequence next;


			@Override
			public boolean hasNext()
			{
				// Reads the source only while nothing is buffered, so repeated hasNext calls
				// consume nothing extra; for null, "  ", "a" the loop skips two and buffers "a".
				while (next == null && iterator.hasNext())
				{
					CharSequence candidate = iterator.next();
					if (candidate != null && candidate.toString().trim().length() > 0)
					{
						next = candidate;
					}
				}
				return next != null;
			}


			@Override
			public CharSequence next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				CharSequence result = next;
				next = null;
				return result;
			}
		};
	}
}
