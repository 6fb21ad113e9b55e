package contacts;

import model.SyncEntity;

/**
 * An organization with its department.
 */
public interface OrganizationEntry extends SyncEntity
{
	String getOrganizationName();

	String getDepartment();
}
