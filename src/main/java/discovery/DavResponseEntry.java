package discovery;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webdav.DavProperty;
import webdav.DavResponse;
import webdav.HrefListProperty2;

/**
 * The {@link ResourceContext} of a PROPFIND response on a principal or collection: its calendar home set (CalDAV calendar-home-set), or the
 * resource itself if it names none.
 */
public final class DavResponseEntry implements ResourceContext
{
	private final URI href;
	private final List<URI> homes = new ArrayList<URI>();


	public DavResponseEntry(DavResponse response)
	{
		this.href = response.getHref();
		DavProperty homeSet = response.getProperty("calendar-home-set", "urn:ietf:params:xml:ns:caldav");
		if (homeSet instanceof HrefListProperty2 && (homeSet.getStatus() == 200 || homeSet.getStatus() == 0))
		{
			for (String home : ((HrefListProperty2) homeSet).getHrefs())
			{
				try
				{
					homes.add(href.resolve(home));
				}
				catch (IllegalArgumentException e)
				{
					// not a valid href, skip it
				}
			}
		}
	}


	@Override
	public Iterable<URI> getUris()
	{
		return homes.isEmpty() ? Collections.singletonList(href) : homes;
	}


	@Override
	public Iterable<URI> getBaseUri()
	{
		return homes;
	}


	@Override
	public Iterable<URI> getFilter()
	{
		return Collections.emptyList();
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof DavResponseEntry && ((DavResponseEntry) o).href.equals(href) && ((DavResponseEntry) o).homes.equals(homes);
	}


	@Override
	public int hashCode()
	{
		return href.hashCode();
	}
}
