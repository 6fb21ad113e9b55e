package suppliers;

/**
 * Supplies an {@link Iterable} when asked, e.g. the result of a request.
 */
public interface IterableSupplier
{
	Iterable get() throws Exception;
}
