// Stand-in for json.JsonArray, the JSON library's array; it hands on to org.json's JSONArray.
package json;

import org.json.JSONArray;

import java.util.Collection;

public final class JsonArray
{
    final JSONArray array;


    public JsonArray()
    {
        this.array = new JSONArray();
    }


    public JsonArray(Collection<?> values)
    {
        this.array = new JSONArray(values);
    }


    /**
     * Appends the given value (a String, number, boolean, JsonObject or JsonArray).
     */
    public JsonArray put(Object value)
    {
        array.put(value instanceof JsonObject ? ((JsonObject) value).object : value instanceof JsonArray ? ((JsonArray) value).array : value);
        return this;
    }


    JsonArray(JSONArray array)
    {
        this.array = array;
    }


    public int length()
    {
        return array.length();
    }


    /**
     * The string at the given index.
     */
    public String getString(int index)
    {
        try
        {
            return array.getString(index);
        }
        catch (org.json.JSONException e)
        {
            throw new JsonException("No string at " + index, e);
        }
    }


    @Override
    public String toString()
    {
        return array.toString();
    }
}
