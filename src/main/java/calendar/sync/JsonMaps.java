package calendar.sync;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cg.c_2;

/**
 * This class provides some helpers to either store a map into a JSON object or to create a map from a JSON object.
 */
public class JsonMaps
{
	/**
	 * Convert a JSON object into a Map.
	 *
	 * @param json The JSON object to convert.
	 * @return A Map with the content of the JSON object, null values are mapped to <code>null</code>.
	 */
	public static Map<String, String> toMap(c_2 json)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<?> iterator = json.k(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			// Every key gives one entry; keys for which json.i returns true map to null.
			map.put(key, json.i(key) ? null : json.f(key));
		}
		return map;
	}
}
