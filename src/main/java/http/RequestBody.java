package http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content length and content type are optional and may be absent.
 */
public interface RequestBody {

    void writeTo(OutputStream stream) throws IOException;

    lc.a_2<Long> getContentLength();

    lc.a_2<nb.h_2> getContentType();
}
