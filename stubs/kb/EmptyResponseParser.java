// Stand-in for kb.EmptyResponseParser, the HTTP library's handler of a response whose body is of no
// interest: it reads the body to its end and gives no result (null).
package kb;

import java.io.IOException;
import java.io.InputStream;

import http.HttpResponseInfo;
import http.ResponseHandler;

public final class EmptyResponseParser<T> implements ResponseHandler<T>
{
    @Override
    public T handle(HttpResponseInfo info) throws IOException
    {
        try (InputStream in = info.getBody().openStream())
        {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0)
            {
                // drop it
            }
        }
        return null;
    }
}
