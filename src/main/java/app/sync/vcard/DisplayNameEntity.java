/*
 * Represents a contact's formatted name, the FN vCard property, as a sync entity that is read from
 * the card or copied from another display-name source.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import contacts.DisplayNameSource;

public class DisplayNameEntity extends SyncEntity implements DisplayNameSource
{
	private String displayName;
	private TextEntity nameEntity = null;

	public DisplayNameEntity(CalendarProperty entry) throws IOException
	{
		if ("FN".equals(entry.getName()))
		{
			TextEntity sEntry = (TextEntity) entry;
			displayName = sEntry.getText();
			nameEntity = sEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public DisplayNameEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return DisplayNameSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		displayName = ((DisplayNameSource) match).getDisplayName();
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
		// TextUtils.equals treats two nulls as equal, so a name missing on both sides counts as
		// current.
		return isSameEntity(match) && TextUtils.equals(displayName, ((DisplayNameSource) match).getDisplayName());
	}

	@Override
	public String getId()
	{
		// The constant id makes every display-name entity match every other one, leaving the name
		// comparison in isUpToDate to detect changes.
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
			out.removeProperty(nameEntity);
			deleted = false;
			dirty = false;
			// Clearing the reference means a later write does not try to remove a property that is
			// no longer in the card.
			nameEntity = null;
			return true;

		}
		if (dirty)
		{
			// The old FN property is removed before a replacement is added, and a null name leaves
			// the card without one.
			if (nameEntity != null)
			{
				out.removeProperty(nameEntity);
			}
			if (displayName != null)
			{
				nameEntity = (TextEntity) VCard.createEntity("", "FN", displayName);
				out.addProperty(nameEntity);
			}
		}
		dirty = false;
		return true;
	}

}
