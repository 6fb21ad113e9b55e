// Stand-in for m5.a_2, a shortened library type: an iterator that must be closed when done (an
// app.query.CloseableIterator).
package m5;

import app.query.CloseableIterator;

public interface a_2<E> extends CloseableIterator<E>
{
}
