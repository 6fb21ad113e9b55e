package scanning;

/**
 * A value found by a {@link Scanner} of a {@link KeyFactory}.
 */
public abstract class Key<T>
{
	public abstract KeyFactory<T> getFactory();


	public abstract void setValue(T value);
}
