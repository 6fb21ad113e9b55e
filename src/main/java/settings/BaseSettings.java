package settings;

import java.util.HashMap;
import java.util.Map;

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
}
