/*
 * Represents JSON null, writing the bare literal null without quotes to the sink.
 */
package json.writer;

import json.JsonSink;
import json.JsonValue;

/**
 * JSON null constant.
 */
public final class JsonNull implements JsonValue
{

    static
    {
        new JsonNull();
    }

    @Override
    public void writeTo(final JsonSink writer)
    {
        writer.append("null"); //$NON-NLS-1$
    }
}
