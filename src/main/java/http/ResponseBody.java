/*
 * Incoming payload opened as a stream, with optional length and media type taken from the
 * response.
 */
package http;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseBody {

    InputStream openStream() throws IOException;

    optional.OptionalValue<Long> getContentLength();

    optional.OptionalValue<mediatype.MediaType> getContentType();
}
