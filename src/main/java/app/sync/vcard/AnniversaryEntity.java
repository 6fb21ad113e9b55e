/*
 * Represents a contact's anniversary date as a sync entity. It is built either from a parsed
 * ANNIVERSARY or X-ANNIVERSARY vCard property, or from another anniversary source through the base
 * constructor's copyFrom. copyFrom marks the entity dirty, and writeTo later pushes that state
 * into a VCard, either updating the remembered property or adding a new one.
 */
package app.sync.vcard;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import contacts.AnniversarySource;

public class AnniversaryEntity extends SyncEntity implements AnniversarySource
{
	/**
	 * Stays null when the entity is copied from a source whose date is null, because copyFrom
	 * ignores null dates.
	 */
	private Date date;
	private DateEntity dateEntity = null;

	public AnniversaryEntity(CalendarProperty entry) throws IOException
	{
		if ("X-ANNIVERSARY".equals(entry.getName()) || "ANNIVERSARY".equals(entry.getName()))
		{
			DateEntity dEntry = (DateEntity) entry;
			try
			{
				date = dEntry.getDate();
			}
			catch (ParseException e)
			{
				// An unparseable date falls back to the epoch instead of failing the whole
				// contact.
				date = new Date(0);
			}
			dateEntity = dEntry;
			Logger.debug("org.dmfs.vcardadapter.entity.VCardANNIVERSARYEntity", "Create VCardentity ANNIVERSARY from entry " + date.toString());

		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public AnniversaryEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	public Date getDate()
	{
		return date;
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return AnniversarySource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		Date anniversary = ((AnniversarySource) match).getDate();
		if (anniversary != null)
		{
			date = anniversary;
			dirty = true;
		}

	}

	@Override
	public boolean isSameEntity(model.SyncEntity match) throws Exception
	{
		return isSupported(match) && getId().equals(match.getId());
	}

	@Override
	public boolean isUpToDate(model.SyncEntity match) throws Exception
	{
		// Ids are constant, so only the date decides freshness, and a null local date is never
		// reported as current.
		return isSameEntity(match) && date != null && date.equals(((AnniversarySource) match).getDate());
	}

	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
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
			out.removeProperty(dateEntity);
			deleted = false;
			dirty = false;
			dateEntity = null;
			return true;

		}
		if (dirty)
		{
			if (dateEntity != null)
			{
				// The existing property object is edited in place rather than replaced in the
				// card.
				dateEntity.setDate(date);
			}
			else
			{
				// New properties always use the X-ANNIVERSARY name, whichever of the two names was
				// read.
				dateEntity = (DateEntity) VCard.createEntity("", "X-ANNIVERSARY", date);
				out.addProperty(dateEntity);
			}
		}
		dirty = false;
		return true;
	}

}
