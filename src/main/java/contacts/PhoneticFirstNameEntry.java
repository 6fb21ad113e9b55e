package contacts;

import model.SyncEntity;

/**
 * The phonetic first name.
 */
public interface PhoneticFirstNameEntry extends SyncEntity
{
	String getPhoneticFirstName();
}
