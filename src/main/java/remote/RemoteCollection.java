package remote;

import app.dav2.CalDavClient;
import calendar.adapter.VCalendarSource;

/**
 * The server side of a collection sync: the resources a {@link CalDavClient} has listed (after syncCollection) as a {@link sync.SyncSource}.
 */
public class RemoteCollection extends VCalendarSource
{
	public RemoteCollection(CalDavClient client)
	{
		super(client);
	}
}
