package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import md.CalendarProperty;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import pf.DisplayNameSource;

public class DisplayNameEntity extends SyncEntity implements DisplayNameSource
{
	private String displayName;
	private TextEntity nameEntity = null;

	public DisplayNameEntity(CalendarProperty entry) throws IOException
	{
		// Only FN is accepted. Any other property throws IOException.
		if ("FN".equals(entry.getName()))
		{
			TextEntity sEntry = (TextEntity) entry;
			displayName = sEntry.k();
			nameEntity = sEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public DisplayNameEntity(Syncable entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(Syncable entity)
	{
		return DisplayNameSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(Syncable match)
	{
		// The entity is marked dirty even when the name is unchanged or null.
		displayName = ((DisplayNameSource) match).getDisplayName();
		dirty = true;
	}

	@Override
	public boolean isSameSyncId(Syncable match) throws Exception
	{
		return isSupported(match) && getSyncId().equals(match.getSyncId());
	}

	@Override
	public boolean isEqualTo(Syncable match) throws Exception
	{
		// The names are compared null-safely, so two null names count as equal.
		return isSameSyncId(match) && TextUtils.equals(displayName, ((DisplayNameSource) match).getDisplayName());
	}

	@Override
	public String getSyncId()
	{
		// The sync id is constant, so one display name is matched per contact.
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public boolean writeTo(VCard out) throws VCardException
	{
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			out.n(nameEntity);
			deleted = false;
			dirty = false;
			nameEntity = null;
			return true;

		}
		if (dirty)
		{
			if (nameEntity != null)
			{
				out.n(nameEntity);
			}
			// A null name hands over the old FN and writes no new one.
			if (displayName != null)
			{
				nameEntity = (TextEntity) VCard.s("", "FN", displayName);
				out.b(nameEntity);
			}
		}
		dirty = false;
		return true;
	}

}
