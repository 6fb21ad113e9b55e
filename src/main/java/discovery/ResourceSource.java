package discovery;

import java.net.URI;

import calendar.CalendarAccess;

/**
 * A URI to look for collections at, with the {@link ResourceContext} it was found in.
 */
public interface ResourceSource extends CalendarAccess
{
	@Override
	URI getUri();


	ResourceContext getContext();
}
