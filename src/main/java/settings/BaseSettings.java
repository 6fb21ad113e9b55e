package settings;

import java.util.HashMap;
import java.util.Map;

import xml.CodecRegistry;

/**
 * Base of settings objects handed to parsers and accumulators: a map of named values that subclasses add typed getters to.
 */
public abstract class BaseSettings
{
	private final Map<String, Object> values = new HashMap<String, Object>();


	public Object get(String name)
	{
		return values.get(name);
	}


	public BaseSettings set(String name, Object value)
	{
		values.put(name, value);
		return this;
	}


	/**
	 * Hands a value of the given element back once it has been taken over, so that reading a later element of that type may reuse it. Plain
	 * settings keep none; those of a parser hand it to the parser.
	 */
	public <V> void record(CodecRegistry<V> type, V value)
	{
	}
}
