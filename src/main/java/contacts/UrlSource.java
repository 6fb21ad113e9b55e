package contacts;

import model.SyncEntity;

/**
 * A web address with its type code and custom label.
 */
public interface UrlSource extends SyncEntity
{
	String getUrl();

	int getType();

	String getLabel();
}
