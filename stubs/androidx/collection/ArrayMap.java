// Stands in for androidx.collection.ArrayMap (AndroidX Collection, served only as an AAR/KMP artifact): a Map kept in
// the framework's android.util.ArrayMap.
package androidx.collection;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;


public class ArrayMap<K, V> extends AbstractMap<K, V>
{
	private final android.util.ArrayMap<K, V> map = new android.util.ArrayMap<>();


	@Override
	public V put(K key, V value)
	{
		return map.put(key, value);
	}


	@Override
	public V get(Object key)
	{
		return map.get(key);
	}


	@Override
	public V remove(Object key)
	{
		return map.remove(key);
	}


	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}
}
