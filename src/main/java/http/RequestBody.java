/*
 * Outgoing payload that writes itself to a stream and may report its length and media type.
 */
package http;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestBody {

    void writeTo(OutputStream stream) throws IOException;

    optional.OptionalValue<Long> getContentLength();

    optional.OptionalValue<mediatype.MediaType> getContentType();
}
