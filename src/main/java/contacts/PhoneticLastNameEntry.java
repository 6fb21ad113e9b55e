package contacts;

import model.SyncEntity;

/**
 * The phonetic last name.
 */
public interface PhoneticLastNameEntry extends SyncEntity
{
	String getPhoneticLastName();
}
