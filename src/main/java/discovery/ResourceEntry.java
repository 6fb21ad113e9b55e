package discovery;

import java.net.URI;

/**
 * A {@link ResourceSource} of a URI and its context.
 */
public final class ResourceEntry implements ResourceSource
{
	private final URI uri;
	private final ResourceContext context;


	public ResourceEntry(URI uri, ResourceContext context)
	{
		this.uri = uri;
		this.context = context;
	}


	@Override
	public URI getUri()
	{
		return uri;
	}


	@Override
	public ResourceContext getContext()
	{
		return context;
	}
}
