package filter;

/**
 * Decides which values pass.
 */
public interface Filter<T>
{
	boolean accept(T value);
}
