package predicates;

import java.net.URI;
import java.util.function.Predicate;

/**
 * Accepts the URIs a DAV client can follow: http or https URIs and relative ones with a path.
 */
public final class UriFilter<T extends URI> implements Predicate<T>
{
	@Override
	public boolean test(T uri)
	{
		if (uri == null)
		{
			return false;
		}
		String scheme = uri.getScheme();
		if (scheme == null)
		{
			return uri.getRawPath() != null && uri.getRawPath().length() > 0;
		}
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
}
