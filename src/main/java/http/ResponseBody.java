package http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content length and content type are optional and may be absent.
 */
public interface ResponseBody {

    InputStream openStream() throws IOException;

    lc.a_2<Long> getContentLength();

    lc.a_2<nb.h_2> getContentType();
}
