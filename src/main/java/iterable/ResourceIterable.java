/*
 * Each call to iterator() runs the whole listing through the filter at once and returns an
 * iterator over a new list of the accepted resources, so later changes to the listing aren't seen.
 */
package iterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import filter.ResourceFilter;

/**
 * The resources of a listing that a {@link ResourceFilter} lets through.
 */
public final class ResourceIterable<T> implements Iterable<T>
{
	private final Iterable<T> resources;
	private final ResourceFilter<T> filter;


	public ResourceIterable(Iterable<T> resources, ResourceFilter<T> filter)
	{
		this.resources = resources;
		this.filter = filter;
	}


	@Override
	public Iterator<T> iterator()
	{
		List<T> result = new ArrayList<T>();
		for (T resource : resources)
		{
			if (filter.accept(resource))
			{
				result.add(resource);
			}
		}
		return result.iterator();
	}
}
