/*
 * Reads the body of a connection that has already been sent, choosing the input or error stream by
 * status and exposing the declared length and content type.
 */
package httpurlconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import http.ResponseBody;

final class HttpUrlConnectionBody implements ResponseBody {

    private final HttpURLConnection connection;

    public HttpUrlConnectionBody(HttpURLConnection connection) {
        this.connection = connection;
    }

    private static boolean isKnownLength(Long length) {
        return length >= 0L;
    }

    @Override
    public InputStream openStream() throws IOException {
        // Status 400 and above, such as 404, read from the error stream, because getInputStream
        // throws for those codes.
        if (connection.getResponseCode() < 400) {
            return connection.getInputStream();
        } else {
            return connection.getErrorStream();
        }
    }

    @Override
    public optional.OptionalValue<Long> getContentLength() {
        long contentLength;
        try {
            contentLength = connection.getContentLengthLong();
        } catch (NoSuchMethodError e) {
            // fall back to the int variant where getContentLengthLong is not available
            contentLength = connection.getContentLength();
        }
        // HttpURLConnection reports -1 for an unknown length, which isKnownLength rejects; a
        // length of 0 counts as known.
        return new mc.b_2<>(length -> isKnownLength(length), contentLength);
    }

    @Override
    public optional.OptionalValue<mediatype.MediaType> getContentType() {
        return new oc.c_2<>(nb.s_2::new, new pc.b_2<>(connection.getContentType()));
    }
}
