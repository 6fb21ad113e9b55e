package documents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON document of a document list, e.g. one provider of the "providers" list. Its headers (like "last-modified") are
 * members of the document.
 */
public final class AttendeeEntity
{
    private final JSONObject document;


    public AttendeeEntity(JSONObject document)
    {
        this.document = document;
    }


    /**
     * Sets the header of the given name to the given value.
     */
    public void setHeader(String name, String value) throws EntityException
    {
        try
        {
            document.put(name, value);
        }
        catch (JSONException e)
        {
            throw new EntityException("can't set header " + name, e);
        }
    }


    /**
     * The document.
     */
    public JSONObject document()
    {
        return document;
    }
}
