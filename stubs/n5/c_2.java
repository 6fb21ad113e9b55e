// Stand-in for n5.c_2, a shortened library class: a batch of operations, iterated in the order the
// given Iterable has them.
package n5;

import java.util.Iterator;

public final class c_2<T> implements Iterable<T>
{
    private final Iterable<T> operations;

    public c_2(Iterable<T> operations)
    {
        this.operations = operations;
    }

    @Override
    public Iterator<T> iterator()
    {
        return operations.iterator();
    }
}
