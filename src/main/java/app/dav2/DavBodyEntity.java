/*
 * Adapts a CalendarComponent to an HttpClient entity by serializing it on demand. writeTo streams
 * the component through a buffer, and getContentLength serializes it once into a byte counter to
 * learn its size. Because the body is regenerated on each write, the entity reports itself
 * repeatable and offers no InputStream.
 */
package app.dav2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.CalendarComponent;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class DavBodyEntity implements HttpEntity {
    private final CalendarComponent body;
    private int cachedContentLength = 0;

    public DavBodyEntity(CalendarComponent body) {
        this.body = body;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Zero doubles as "not yet counted", so an empty body or a failed count is serialized
        // again on the next call.
        if (cachedContentLength == 0) {
            LengthCountingStream os = new LengthCountingStream();
            try {
                body.writeTo(os);
                cachedContentLength = os.byteCount;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return cachedContentLength;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-type", body.getComponentName());
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return null;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        OutputStream outputStream = new BufferedOutputStream(os);
        body.writeTo(outputStream);
        // Flushing pushes the buffered bytes into the caller's stream, which is left open.
        outputStream.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }

    /**
     * Only counts bytes. The inherited ranged write falls back to write(int) once per byte, so
     * every write path is counted.
     */
    class LengthCountingStream extends OutputStream {
        int byteCount = 0;

        @Override
        public void write(int oneByte) {
            byteCount += 1;
        }

        @Override
        public void write(byte[] buffer) {
            byteCount += buffer.length;
        }
    }
}
