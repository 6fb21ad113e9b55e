package contacts;

import model.SyncEntity;

/**
 * A job title.
 */
public interface TitleData extends SyncEntity
{
	String getTitle();
}
