/*
 * Stand-in for the iterator library's FilteredIterator: yields the elements of an iterator that a
 * Predicates.Predicate accepts (the filtering itself is ServiceIterator's).
 */
package iterators;

import java.util.Iterator;

public final class FilteredIterator<T> extends ServiceIterator<T>
{
	public FilteredIterator(Iterator<T> delegate, Predicates.Predicate<? super T> predicate)
	{
		super(delegate, predicate::accept);
	}
}
