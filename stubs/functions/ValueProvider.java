// Stands in for the small function library's ValueProvider: a function from a key to a value that may throw.
package functions;

/**
 * Gives the value for the given key.
 */
public interface ValueProvider<K, V, E extends Exception>
{
	V value(K key) throws E;
}
