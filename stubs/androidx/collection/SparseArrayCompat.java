// Stand-in for androidx.collection.SparseArrayCompat: a map of int keys to objects, kept in key order.
// It hands on to android.util.SparseArray; the shortened names the code calls are f (get), i (keyAt),
// j (put), k (remove) and m (valueAt).
package androidx.collection;

import android.util.SparseArray;

public class SparseArrayCompat<E> extends SparseArray<E>
{
    public SparseArrayCompat(int initialCapacity)
    {
        super(initialCapacity);
    }


    public E f(int key)
    {
        return get(key);
    }


    public int i(int index)
    {
        return keyAt(index);
    }


    public void j(int key, E value)
    {
        put(key, value);
    }


    public void k(int key)
    {
        remove(key);
    }


    public E m(int index)
    {
        return valueAt(index);
    }
}
