package contacts;

import model.SyncEntity;

/**
 * A role in an organization.
 */
public interface OrganizationData extends SyncEntity
{
	String getRole();
}
