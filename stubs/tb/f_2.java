// Stand-in for tb.f_2, a shortened library class: an iterator over those elements of another iterator
// that satisfy an sc.a_2 predicate (tb.b_2 does the filtering).
package tb;

import java.util.Iterator;

public final class f_2<T> implements Iterator<T>
{
    private final Iterator<T> delegate;


    public f_2(sc.a_2<? super T> predicate, Iterator<? extends T> iterator)
    {
        this.delegate = new b_2<T>(iterator, predicate::a);
    }


    @Override
    public boolean hasNext()
    {
        return delegate.hasNext();
    }


    @Override
    public T next()
    {
        return delegate.next();
    }
}
