// Stands in for androidx.collection.LruCache (shortened e_2): the framework's android.util.LruCache.
package androidx.collection;

public class e_2<K, V> extends android.util.LruCache<K, V>
{
	public e_2(int maxSize)
	{
		super(maxSize);
	}
}
