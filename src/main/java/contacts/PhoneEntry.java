package contacts;

import model.SyncEntity;

/**
 * A phone number with its type code and custom label.
 */
public interface PhoneEntry extends SyncEntity
{
	String getNumber();

	int getType();

	String getLabel();
}
