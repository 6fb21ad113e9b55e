package pushapi;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import items.SyncItem;
import xml.CodecRegistry;

/**
 * A push transport a server offers for a collection: how long a subscription may last and the values the transport needs (e.g. the sender
 * id).
 */
public class PushFeature implements SyncItem
{
	/**
	 * The key under which a server says it accepts any transport.
	 */
	public static final URI ALL = URI.create("*");

	private final Map<CodecRegistry<?>, Object> values = new HashMap<CodecRegistry<?>, Object>(4);
	private int expiry = 604800000;


	/**
	 * The longest time a subscription lasts, in milliseconds.
	 */
	public int getExpiry()
	{
		return expiry;
	}


	public void setExpiry(int expiry)
	{
		this.expiry = expiry;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(CodecRegistry<T> key)
	{
		return (T) values.get(key);
	}


	public <T> void setValue(CodecRegistry<T> key, T value)
	{
		values.put(key, value);
	}
}
