// Stands in for the URI library's fragment component: the raw (encoded) fragment of a URI.
package discovery;

import java.io.Serializable;

public final class DiscoveryUrl implements Serializable
{
	private final String encoded;


	public DiscoveryUrl(String encoded)
	{
		this.encoded = encoded;
	}


	@Override
	public String toString()
	{
		return encoded;
	}
}
