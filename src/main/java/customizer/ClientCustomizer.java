package customizer;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Sets up an HTTP client (e.g. its authentication) before it is used.
 */
public interface ClientCustomizer
{
	void customize(AbstractHttpClient httpClient);
}
