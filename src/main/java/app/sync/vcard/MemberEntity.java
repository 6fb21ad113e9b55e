/*
 * Represents one group-member reference, read from a MEMBER or X-ADDRESSBOOKSERVER-MEMBER
 * property, as a sync entity whose id carries the member's uid.
 */
package app.sync.vcard;

import java.io.IOException;

import logging.Logger;
import property.CalendarProperty;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import contacts.MemberSource;

public class MemberEntity extends SyncEntity implements MemberSource
{
	private String memberUid;

	public MemberEntity(CalendarProperty entry) throws IOException
	{
		if ("MEMBER".equals(entry.getName()) || "X-ADDRESSBOOKSERVER-MEMBER".equals(entry.getName()))
		{
			TextEntity tEntry = (TextEntity) entry;
			memberUid = tEntry.getText();
			if(memberUid.startsWith("urn:uuid:"))
			{
				// The nine-character urn:uuid: prefix is stripped, so urn:uuid:1234 and 1234 give
				// the same uid and the same id.
				memberUid = memberUid.substring(9);
			}
			Logger.debug("org.dmfs.vcardadapter.entity.VCardMemberEntity", "Create Member entry " + memberUid);
		}
		else
		{
			throw new IOException("can not load member");
		}
	}

	@Override
	public String getMemberUid()
	{
		return memberUid;
	}

	public MemberEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return MemberSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		memberUid = ((MemberSource) match).getMemberUid();
		dirty = true;
	}

	@Override
	public boolean isSameEntity(model.SyncEntity match) throws Exception
	{
		return isSupported(match) && getId().equals(match.getId());
	}

	@Override
	public boolean isUpToDate(model.SyncEntity match) throws Exception
	{
		// The uid is part of the id, so a matching id is all that is checked.
		return isSameEntity(match);
	}

	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncMember" + memberUid;
	}

	@Override
	public boolean writeTo(VCard out)
	{
		// Nothing is ever written, even when the entity is dirty or marked deleted, so those flags
		// are never cleared here.
		return false;
	}

}
