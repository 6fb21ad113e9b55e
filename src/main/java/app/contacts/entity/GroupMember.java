package app.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract;

import contacts.MemberSource;
import model.SyncEntity;

import app.contacts.GroupEditor;

/**
 * A member of a contact group, known by the UID of the member's card. It comes from a group membership data row, from a pending membership row
 * (contact_uid) or from the member entity of a group card.
 */
public class GroupMember implements MemberSource
{
	private final String groupType;
	private String memberUid;
	private long dataId = -1;
	private long groupId = -1;
	private int state;
	private boolean changed = false;
	private boolean detached = false;


	public GroupMember(Cursor cursor, String groupType)
	{
		this.groupType = groupType;
		int uidColumn = cursor.getColumnIndex("contact_uid");
		if (uidColumn >= 0)
		{
			// a pending membership
			memberUid = cursor.getString(uidColumn);
			groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
		}
		else
		{
			dataId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
			groupId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
			memberUid = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.SYNC4));
		}
		if (memberUid == null)
		{
			throw new IllegalArgumentException("membership without member uid");
		}
		state = 1;
	}


	public GroupMember(SyncEntity entity, String groupType)
	{
		this.groupType = groupType;
		copyFrom(entity);
		state = 6;
	}


	/**
	 * Removes this member from its group on the next write.
	 */
	public void detach()
	{
		changed |= !detached;
		detached = true;
	}


	/**
	 * Returns whether this member has changes to write and forgets them.
	 */
	public boolean consumeChanges()
	{
		boolean result = changed;
		changed = false;
		return result;
	}


	/**
	 * Queues the operations of this member.
	 */
	public void writeTo(GroupEditor editor)
	{
		if (detached)
		{
			if (state != 6)
			{
				editor.removeMember(dataId, memberUid, groupId);
			}
		}
		else if (state == 6)
		{
			editor.addMember(memberUid);
			state = 1;
		}
		changed = false;
	}


	@Override
	public String getMemberUid()
	{
		return memberUid;
	}


	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncMember" + memberUid;
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public String getProperty(String name)
	{
		return "group_type".equals(name) ? groupType : null;
	}


	@Override
	public int getState()
	{
		return state;
	}


	@Override
	public boolean hasFlags(int flags)
	{
		return (flags & 0) == flags;
	}


	@Override
	public boolean isSameEntity(SyncEntity other) throws Exception
	{
		return other instanceof MemberSource && getId().equals(other.getId());
	}


	@Override
	public boolean isUpToDate(SyncEntity other) throws Exception
	{
		return isSameEntity(other);
	}


	@Override
	public void copyFrom(SyncEntity other)
	{
		memberUid = ((MemberSource) other).getMemberUid();
		detached = false;
		changed = true;
	}


	@Override
	public boolean isReleasable()
	{
		return false;
	}
}
