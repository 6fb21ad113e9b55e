/*
 * Wraps a plain Iterator as a CloseableIterator, passing hasNext and next through unchanged. close
 * does nothing, so closing never touches the wrapped iterator.
 */
package provider.cursor;

import app.query.CloseableIterator;

import java.util.Iterator;

public final class IteratorAdapter<T> implements CloseableIterator<T> {
    private final Iterator<T> iterator;

    public IteratorAdapter(Iterator<T> it) {
        this.iterator = it;
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public T next() {
        return this.iterator.next();
    }

    @Override
    public void close() {
    }
}
