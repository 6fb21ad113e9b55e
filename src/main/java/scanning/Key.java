package scanning;

import markers.ContentMarker;
import markers.MarkedValue;

/**
 * A value found by a {@link Scanner} of a {@link KeyFactory}.
 */
public abstract class Key<T> extends MarkedValue
{
	public abstract KeyFactory<T> getFactory();


	@Override
	public ContentMarker<?> getMarker()
	{
		return getFactory();
	}


	public abstract void setValue(T value);
}
