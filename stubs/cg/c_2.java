/*
 * Stand-in for the JSON library's object class (shortened library name cg.c_2), under the member names the code calls; hands on to
 * Android's org.json.JSONObject.
 */
package cg;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class c_2
{
	private final JSONObject object;


	public c_2()
	{
		object = new JSONObject();
	}


	public c_2(String json) throws b_2
	{
		try
		{
			object = new JSONObject(json);
		}
		catch (JSONException e)
		{
			throw new b_2(e.getMessage(), e);
		}
	}


	public c_2(Map<?, ?> values)
	{
		object = new JSONObject(values);
	}


	/** optBoolean */
	public boolean o(String name, boolean fallback)
	{
		return object.optBoolean(name, fallback);
	}


	/** put a boolean */
	public c_2 v(String name, boolean value) throws b_2
	{
		try
		{
			object.put(name, value);
			return this;
		}
		catch (JSONException e)
		{
			throw new b_2(e.getMessage(), e);
		}
	}


	/** put a value (null removes the name) */
	public c_2 u(String name, Object value) throws b_2
	{
		try
		{
			object.put(name, value);
			return this;
		}
		catch (JSONException e)
		{
			throw new b_2(e.getMessage(), e);
		}
	}


	/** keys */
	public Iterator<String> k()
	{
		return object.keys();
	}


	/** isNull */
	public boolean i(String name)
	{
		return object.isNull(name);
	}


	/** the value as a string */
	public String f(String name)
	{
		return object.optString(name);
	}


	@Override
	public String toString()
	{
		return object.toString();
	}
}
