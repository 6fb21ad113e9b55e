package contacts;

import model.SyncEntity;

/**
 * A contact's birthday.
 */
public interface BirthdaySource extends SyncEntity
{
	java.util.Date getDate();
}
