package http;

import java.io.IOException;

/**
 * Receives the same response that was used to select it.
 */
public interface ResponseHandler<T> {

    /**
     *
     * @param info HTTP response information
     * @return result object from the HTTP handling
     */
    T handle(HttpResponseInfo info) throws fa.c_2, fa.d_2, IOException;
}
