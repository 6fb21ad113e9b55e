/*
 * Sends a fixed byte array as an HTTP request body, reporting its length and the given media type
 * as present values. The bytes come from a ValueSource that is read on demand rather than at
 * construction.
 */
package body;

import http.RequestBody;

import java.io.IOException;
import java.io.OutputStream;

import mediatype.MediaType;
import optional.OptionalValue;
import optionals.Present;
import single.ValueSource;

public final class ByteArrayBody implements RequestBody {
    private final MediaType contentType;
    /**
     * Read separately by writeTo and getContentLength, so one write plus one length check
     * evaluates the source twice.
     */
    private final ValueSource<byte[]> bytes;

    public ByteArrayBody(
            MediaType contentType,
            ValueSource<byte[]> bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(bytes.value());
    }

    @Override
    public OptionalValue<Long> getContentLength() {
        // The length is the array size widened to long.
        return new Present<>((long) bytes.value().length);
    }

    @Override
    public OptionalValue<MediaType> getContentType() {
        return new Present<>(contentType);
    }
}
