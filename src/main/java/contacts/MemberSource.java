package contacts;

import model.SyncEntity;

/**
 * A member of a group card, by the member's UID.
 */
public interface MemberSource extends SyncEntity
{
	String getMemberUid();
}
