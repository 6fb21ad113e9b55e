/*
 * Writes a sequence of JSON values as a JSON array, with each element in iteration order and
 * commas between them. The varargs constructor maps each CharSequence to a JsonString, so plain
 * text becomes quoted array elements.
 */
package json.writer;

import iterables.ArrayIterable;
import mapping.MappedIterable;

import json.JsonSink;
import json.JsonValue;

/**
 * JSON array.
 */
public final class JsonArray implements JsonValue
{

    private final Iterable<JsonValue> elements;

    public JsonArray(final Iterable<JsonValue> elements)
    {
        super();
        this.elements = elements;
    }

    public JsonArray(final CharSequence... elements)
    {
        this(new MappedIterable<>(JsonString::new, new ArrayIterable<>(elements)));
    }

    @Override
    public void writeTo(final JsonSink writer) throws java.io.IOException
    {
        writer.append("["); //$NON-NLS-1$
        // The first flag suppresses the comma before the opening element, so an empty iterable
        // writes [] and two strings write ["a","b"].
        boolean first = true;

        for (final JsonValue element : elements)
        {
            if (first)
            {
                first = false;
            } else
            {
                writer.append(",");
            }
            element.writeTo(writer);
        }
        writer.append("]");
    }
}
