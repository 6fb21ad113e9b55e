package contacts;

import model.SyncEntity;

/**
 * The parts of a structured name.
 */
public interface StructuredNameData extends SyncEntity
{
	String getGivenName();

	String getFamilyName();

	String getMiddleName();

	String getPrefix();

	String getSuffix();
}
