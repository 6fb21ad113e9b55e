/*
 * Walks a JSON array of provider documents and wraps each object element in an AttendeeEntity;
 * skip() keeps the index on the next object, so hasNext only needs a bounds check.
 */
package providerdata;

import org.json.JSONArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

import documents.AttendeeEntity;

/**
 * Iterates the provider documents of a JSON array. Elements that are not JSON objects are skipped.
 */
public final class ProviderIterator implements Iterator<AttendeeEntity>
{
    private final JSONArray providers;
    private int next;


    public ProviderIterator(JSONArray providers)
    {
        this.providers = providers;
        skip();
    }


    private void skip()
    {
        while (next < providers.length() && providers.optJSONObject(next) == null)
        {
            ++next;
        }
    }


    @Override
    public boolean hasNext()
    {
        return next < providers.length();
    }


    @Override
    public AttendeeEntity next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        // Example: for [1, {}, "x"] the constructor moves next to 1, this call returns index 1,
        // and skip then runs next past the end to 3.
        AttendeeEntity result = new AttendeeEntity(providers.optJSONObject(next++));
        skip();
        return result;
    }
}
