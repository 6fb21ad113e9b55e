/*
 * Represents a contact's birthday as a sync entity. It is read from a BDAY vCard property or
 * copied from another birthday source, and writeTo writes pending changes back to a VCard.
 */
package app.sync.vcard;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import contacts.BirthdaySource;

public class BirthdayEntity extends SyncEntity implements BirthdaySource
{
	private Date birthday;
	private DateEntity dateEntity = null;

	public BirthdayEntity(CalendarProperty entry) throws IOException
	{
		if ("BDAY".equals(entry.getName()))
		{
			DateEntity dEntry = (DateEntity) entry;
			try
			{
				birthday = dEntry.getDate();
			}
			catch (ParseException e)
			{
				// An unparseable birthday aborts construction with an unchecked exception rather
				// than falling back to a default date.
				throw new IllegalArgumentException("invalid birthday");
			}
			dateEntity = dEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public BirthdayEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	public Date getDate()
	{
		return birthday;
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return BirthdaySource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		Date bday = ((BirthdaySource) match).getDate();
		if (bday != null)
		{
			birthday = bday;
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
		// The id is constant, so any two birthday entities match and only the date decides
		// freshness. A null local date is never current.
		return isSameEntity(match) && birthday != null && birthday.equals(((BirthdaySource) match).getDate());
	}

	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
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
				// Instead of editing in place, the old BDAY property is removed and a fresh one is
				// appended, so the card keeps only the newly created property from this entity.
				out.removeProperty(dateEntity);
			}
			dateEntity = (DateEntity) VCard.createEntity("", "BDAY", birthday);
			out.addProperty(dateEntity);

		}
		dirty = false;
		return true;
	}

}
