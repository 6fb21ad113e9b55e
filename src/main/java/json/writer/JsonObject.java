/*
 * Writes key/value pairs as a JSON object, emitting each member as its escaped string key, a colon
 * and then the value, in iteration order. Duplicate keys are written exactly as supplied, because
 * nothing is merged or checked.
 */
package json.writer;

import iterables.ArrayIterable;

import json.JsonSink;
import json.JsonValue;

import lang.Pair;

/**
 * JSON object.
 */
public final class JsonObject implements JsonValue
{

    private final Iterable<Pair<JsonString, JsonValue>> entries;

    public JsonObject(final Iterable<Pair<JsonString, JsonValue>> entries)
    {
        super();
        this.entries = entries;
    }

    @SafeVarargs
    public JsonObject(final Pair<JsonString, JsonValue>... entries)
    {
        this(new ArrayIterable<>(entries));
    }

    @Override
    public void writeTo(final JsonSink writer) throws java.io.IOException
    {
        writer.append("{"); //$NON-NLS-1$
        // The first flag gates the comma, so an empty iterable writes {} and two entries write
        // {"a":"x","b":"y"}.
        boolean first = true;

        for (final Pair<JsonString, JsonValue> entry : entries)
        {
            if (first)
            {
                first = false;
            } else
            {
                writer.append(",");
            }
            entry.key().writeTo(writer);
            writer.append(":"); //$NON-NLS-1$
            entry.value().writeTo(writer);
        }
        writer.append("}");
    }
}
