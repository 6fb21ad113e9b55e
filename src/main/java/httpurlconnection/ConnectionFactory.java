/*
 * Opens an HttpURLConnection for a URI; the client then configures and sends it.
 */
package httpurlconnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public interface ConnectionFactory {
    HttpURLConnection open(URI uri) throws IOException;
}
