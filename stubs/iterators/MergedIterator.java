// Stand-in for the iterator library's MergedIterator: yields the elements of each given iterator in
// turn.
package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MergedIterator<T> implements Iterator<T>
{
    private final Iterator<? extends T>[] iterators;
    private int current;

    @SafeVarargs
    public MergedIterator(Iterator<? extends T>... iterators)
    {
        this.iterators = iterators;
    }

    @Override
    public boolean hasNext()
    {
        while (current < iterators.length)
        {
            if (iterators[current].hasNext())
            {
                return true;
            }
            current++;
        }
        return false;
    }

    @Override
    public T next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        return iterators[current].next();
    }
}
