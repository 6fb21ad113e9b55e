package app.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the elements of the source when it is first iterated and yields the same elements on every iteration after that.
 */
public final class QueryCache<T> implements Iterable<T>
{
	private final Iterable<? extends T> source;
	private List<T> elements;


	public QueryCache(Iterable<? extends T> source)
	{
		this.source = source;
	}


	@Override
	public synchronized Iterator<T> iterator()
	{
		if (elements == null)
		{
			List<T> result = new ArrayList<T>();
			for (T element : source)
			{
				result.add(element);
			}
			elements = result;
		}
		return elements.iterator();
	}
}
