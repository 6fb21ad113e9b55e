// Stands in for the OAuth2 client library's scope: the space separated scope tokens of a request (empty if none).
package oauth;

import java.io.Serializable;

public final class ExtendedPropertiesHolder implements Serializable
{
	private final String scope;


	public ExtendedPropertiesHolder(CharSequence scope)
	{
		this.scope = scope == null ? "" : scope.toString().trim();
	}


	public boolean isEmpty()
	{
		return scope.isEmpty();
	}


	@Override
	public String toString()
	{
		return scope;
	}
}
