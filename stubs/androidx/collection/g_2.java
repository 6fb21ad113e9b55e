// Stands in for androidx.collection.SimpleArrayMap (shortened g_2), members as called: kept in the framework's
// android.util.ArrayMap.
package androidx.collection;

public class g_2<K, V>
{
	private final android.util.ArrayMap<K, V> map = new android.util.ArrayMap<>();


	public V get(Object key)
	{
		return map.get(key);
	}


	public V put(K key, V value)
	{
		return map.put(key, value);
	}


	public V remove(Object key)
	{
		return map.remove(key);
	}
}
