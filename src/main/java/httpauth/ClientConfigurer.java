package httpauth;

/**
 * Applies some configuration (credentials, auth schemes, socket factories, ...) to a client.
 *
 * @param <T>
 *         The type of the client.
 */
public interface ClientConfigurer<T>
{
	void configure(T client);
}
