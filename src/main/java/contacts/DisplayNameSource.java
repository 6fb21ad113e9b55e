package contacts;

import model.SyncEntity;

/**
 * A formatted display name.
 */
public interface DisplayNameSource extends SyncEntity
{
	String getDisplayName();
}
