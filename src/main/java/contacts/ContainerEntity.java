package contacts;

import model.SyncEntity;

/**
 * An entity made of field entities: a contact (vCard or raw contact) or a group.
 */
public interface ContainerEntity extends SyncEntity
{
	SyncEntity[] getChildren() throws Exception;

	String getUid();

	String getKind();

	boolean isGroup() throws Exception;
}
