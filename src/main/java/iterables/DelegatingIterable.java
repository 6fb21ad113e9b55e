/*
 * Base for row sets that fix their source in the constructor; the final iterator method just
 * returns the delegate's iterator.
 */
package iterables;

import app.query.CloseableIterator;
import app.query.Row;
import app.query.RowSet;

public abstract class DelegatingIterable<T> implements RowSet<T>
{
    private final RowSet<T> delegate;


    protected DelegatingIterable(RowSet<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final CloseableIterator<Row<T>> iterator()
    {
        return delegate.iterator();
    }

}
