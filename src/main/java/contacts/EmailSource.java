package contacts;

import model.SyncEntity;

/**
 * An e-mail address with its type code and custom label.
 */
public interface EmailSource extends SyncEntity
{
	String getAddress();

	int getType();

	String getLabel();
}
