// Stand-in for the JSON writer library's value: writes itself as JSON text to a sink.
package json;

import java.io.IOException;

public interface JsonValue
{
    void writeTo(JsonSink sink) throws IOException;
}
