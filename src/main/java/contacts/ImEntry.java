package contacts;

import model.SyncEntity;

/**
 * An instant messaging handle: protocol id (-1 custom, then serviceType names it), type code.
 */
public interface ImEntry extends SyncEntity
{
	String getHandle();

	int getType();

	int getProtocolId();

	String getServiceType();
}
