package filters;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * The values of an {@link Iterable} a {@link Predicate} accepts, the predicate given first.
 */
public final class MappedIterable2<T> implements Iterable<T>
{
	private final Iterable<T> filtered;


	public MappedIterable2(Predicate<? super T> filter, Iterable<T> delegate)
	{
		this.filtered = new FilteredIterable<T>(delegate, filter);
	}


	@Override
	public Iterator<T> iterator()
	{
		return filtered.iterator();
	}
}
