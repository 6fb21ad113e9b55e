/*
 * Request body with no content and no declared length or type.
 */
package body;

import http.RequestBody;

import java.io.OutputStream;

import mediatype.MediaType;
import optional.OptionalValue;
import optionals.Absent;

public final class EmptyBody implements RequestBody {
    /**
     * The class holds no state, so this one shared instance can be used wherever an empty body is
     * needed.
     */
    public static final RequestBody EMPTY = new EmptyBody();

    /**
     * Writes nothing and leaves the stream untouched.
     */
    @Override
    public void writeTo(OutputStream outputStream) {}

    @Override
    public OptionalValue<Long> getContentLength() {
        // Length and type are reported as absent rather than as zero or a default type.
        return Absent.absent();
    }

    @Override
    public OptionalValue<MediaType> getContentType() {
        return Absent.absent();
    }
}
