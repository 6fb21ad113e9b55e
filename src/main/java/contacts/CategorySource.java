package contacts;

import model.SyncEntity;

/**
 * A group (category) a contact belongs to.
 */
public interface CategorySource extends SyncEntity
{
	String getCategory();
}
