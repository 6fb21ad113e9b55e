// Stand-in for xb.c_2, a shortened library class: the key function that ec.a_2 groups by.
package xb;

import mapping.ValueMapper;

public final class c_2<T, K>
{
    private final ValueMapper<? super T, ? extends K> key;

    public c_2(ValueMapper<? super T, ? extends K> key)
    {
        this.key = key;
    }

    public K key(T element)
    {
        return key.value(element);
    }
}
