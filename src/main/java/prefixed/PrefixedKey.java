package prefixed;

import scanning.Key;
import scanning.KeyFactory;

/**
 * {@link Key} to collect characters behind a given prefixe. The prefix is not part of the returned value.
 * 
 * <br/>
 * 
 * <br/>
 * <b>NOTE: this class is NOT THREAD-SAFE</b>
 * 
 * <br/>
 * <br/>
 * 
 */
public final class PrefixedKey extends Key<String>
{

	/**
	 * The {@link KeyFactory} this {@link PrefixedKey} belongs to
	 */
	protected PrefixedKeyFactory factory;

	protected String value;


	public PrefixedKey(PrefixedKeyFactory factory)
	{
		this.factory = factory;
	}


	@Override
	public KeyFactory<String> getFactory()
	{
		return factory;
	}


	@Override
	public void setValue(String value)
	{
		this.value = value;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PrefixedKey))
		{
			return false;
		}

		PrefixedKey other = (PrefixedKey) obj;
		// Equal only with the same factory and the same value; two null values count as equal.
		return factory.equals(other.factory)
			&& (value == null ? other.value == null : value.equals(other.value));
	}


	@Override
	public int hashCode()
	{
		// Only the value is hashed; keys that differ only in factory share a hash, which equals
		// permits.
		return value == null ? 0 : value.hashCode();
	}


	@Override
	public String toString()
	{
		// Null until a value is set.
		return value;
	}

}
