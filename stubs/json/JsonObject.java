// Stand-in for json.JsonObject, the JSON library's object; it hands on to org.json's JSONObject.
package json;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObject
{
    final JSONObject object;


    public JsonObject()
    {
        this.object = new JSONObject();
    }


    public JsonObject(String json)
    {
        try
        {
            this.object = new JSONObject(json);
        }
        catch (JSONException e)
        {
            throw new JsonException("Not a JSON object", e);
        }
    }


    /**
     * Puts the given value (a String, number, boolean, JsonObject or JsonArray) under the given name.
     */
    public JsonObject put(String name, Object value)
    {
        try
        {
            object.put(name, value instanceof JsonObject ? ((JsonObject) value).object : value instanceof JsonArray ? ((JsonArray) value).array : value);
        }
        catch (JSONException e)
        {
            throw new JsonException("Can't put " + name, e);
        }
        return this;
    }


    private JsonObject(JSONObject object)
    {
        this.object = object;
    }


    /**
     * The object under the given name.
     */
    public JsonObject getJsonObject(String name)
    {
        try
        {
            return new JsonObject(object.getJSONObject(name));
        }
        catch (JSONException e)
        {
            throw new JsonException("No object " + name, e);
        }
    }


    /**
     * The array under the given name.
     */
    public JsonArray getJsonArray(String name)
    {
        try
        {
            return new JsonArray(object.getJSONArray(name));
        }
        catch (JSONException e)
        {
            throw new JsonException("No array " + name, e);
        }
    }


    @Override
    public String toString()
    {
        return object.toString();
    }
}
