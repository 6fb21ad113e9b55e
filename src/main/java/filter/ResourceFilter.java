package filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets each resource of a listing through once: drops {@code null} entries and repeats (servers may list a collection under several parents).
 */
public class ResourceFilter<T>
{
	private final Set<T> seen = new HashSet<T>();


	public boolean accept(T resource)
	{
		return resource != null && seen.add(resource);
	}
}
