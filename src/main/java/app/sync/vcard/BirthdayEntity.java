package app.sync.vcard;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import md.CalendarProperty;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.DateEntity;
import org.dmfs.mimedir.vcard.VCard;
import pf.BirthdaySource;

public class BirthdayEntity extends SyncEntity implements BirthdaySource
{
	private Date birthday;
	private DateEntity dateEntity = null;

	/**
	 * Only BDAY is accepted. Any other name throws IOException.
	 */
	public BirthdayEntity(CalendarProperty entry) throws IOException
	{
		if ("BDAY".equals(entry.getName()))
		{
			DateEntity dEntry = (DateEntity) entry;
			try
			{
				birthday = dEntry.k();
			}
			catch (ParseException e)
			{
				// An unparseable date throws an unchecked IllegalArgumentException, unlike the
				// IOException for a wrong property name.
				throw new IllegalArgumentException("invalid birthday");
			}
			dateEntity = dEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public BirthdayEntity(Syncable entry) throws Exception
	{
		super(entry);
	}

	@Override
	public Date getBirthday()
	{
		return birthday;
	}

	@Override
	protected boolean isSupported(Syncable entity)
	{
		return BirthdaySource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(Syncable match)
	{
		// A null birthday from the match is ignored and nothing is marked dirty.
		Date bday = ((BirthdaySource) match).getBirthday();
		if (bday != null)
		{
			birthday = bday;
			dirty = true;
		}

	}

	@Override
	public boolean isSameSyncId(Syncable match) throws Exception
	{
		return isSupported(match) && getSyncId().equals(match.getSyncId());
	}

	@Override
	public boolean isEqualTo(Syncable match) throws Exception
	{
		return isSameSyncId(match) && birthday != null && birthday.equals(((BirthdaySource) match).getBirthday());
	}

	@Override
	public String getSyncId()
	{
		// The sync id is constant, so at most one birthday is matched per contact.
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
			out.n(dateEntity);
			deleted = false;
			dirty = false;
			dateEntity = null;
			return true;

		}
		if (dirty)
		{
			// The old BDAY is handed to out.n and a new one is always created, rather than being
			// updated in place.
			if (dateEntity != null)
			{
				out.n(dateEntity);
			}
			dateEntity = (DateEntity) VCard.s("", "BDAY", birthday);
			out.b(dateEntity);

		}
		dirty = false;
		return true;
	}

}
