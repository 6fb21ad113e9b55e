/*
 * Stand-in for the iterator library's Predicates: the predicate type its filtering iterators take.
 */
package iterators;

public final class Predicates
{
	/**
	 * Tells whether an element is to be kept.
	 */
	public interface Predicate<T>
	{
		boolean accept(T element);
	}


	private Predicates()
	{
	}
}
