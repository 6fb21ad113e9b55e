package contacts;

import model.SyncEntity;

/**
 * The phonetic middle name.
 */
public interface PhoneticMiddleNameEntry extends SyncEntity
{
	String getPhoneticMiddleName();
}
