// Stand-in for mc.d_2, a shortened library class: the optional value a map holds for a key.
package mc;

import java.util.Map;
import java.util.NoSuchElementException;

public final class d_2<K, V> implements lc.a_2<V>
{
    private final Map<K, V> map;
    private final K key;


    public d_2(Map<K, V> map, K key)
    {
        this.map = map;
        this.key = key;
    }


    @Override
    public boolean a()
    {
        return map.containsKey(key);
    }


    @Override
    public V value()
    {
        if (!map.containsKey(key))
        {
            throw new NoSuchElementException("No value for " + key);
        }
        return map.get(key);
    }
}
