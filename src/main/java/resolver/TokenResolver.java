package resolver;

/**
 * Resolves the name of a <code>{token}</code> placeholder to its value.
 */
public interface TokenResolver
{
	/**
	 * @return The value of the token or <code>null</code> if the token is unknown.
	 */
	String resolve(String token);
}
