package apiconfig;

import java.io.IOException;
import java.net.URI;

/**
 * A client of the provider's API.
 */
public interface ApiConfig
{
    /**
     * The JSON text the API at the given base URI answers for the given resource (e.g. "accounts" or "providers").
     */
    String get(URI apiUri, String resource) throws IOException;
}
