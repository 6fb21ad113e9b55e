/*
 * A contact field entity that holds one nickname string.
 */
package contacts;

import model.SyncEntity;

/**
 * A nickname.
 */
public interface NicknameEntry extends SyncEntity
{
	String getNickname();
}
