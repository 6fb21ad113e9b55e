// Stand-in for the HTTP library's request entity (http-essentials): the body of a request.
package http;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpRequestEntity
{
    void writeContent(OutputStream out) throws IOException;

    /**
     * The length in bytes, or -1 if unknown.
     */
    long getContentLength();

    MediaType getContentType();
}
