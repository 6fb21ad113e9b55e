package contacts;

import model.SyncEntity;

/**
 * The name of a related person with the relation's type code and custom label.
 */
public interface RelatedNameSource extends SyncEntity
{
	String getName();

	int getType();

	String getLabel();
}
