// Stand-in for the HTTP library's response entity (http-essentials): the body of a response.
package http;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponseEntity
{
    InputStream contentStream() throws IOException;

    MediaType getContentType();
}
