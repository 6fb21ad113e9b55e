package pushclient;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Sets up the HTTP client of a push subscription request the way the account's own requests are set up (e.g. its authentication).
 */
public interface ReminderEntity
{
	void applyTo(AbstractHttpClient httpClient);
}
