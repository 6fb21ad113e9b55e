package contacts;

import model.SyncEntity;

/**
 * A contact's anniversary.
 */
public interface AnniversarySource extends SyncEntity
{
	java.util.Date getDate();
}
