package contacts;

import model.SyncEntity;

/**
 * A postal address with its type code and custom label.
 */
public interface PostalSource extends SyncEntity
{
	String getPoBox();

	String getExtendedAddress();

	String getStreet();

	String getLocality();

	String getRegion();

	String getPostalCode();

	String getCountry();

	int getType();

	String getLabel();
}
