package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import ld.Logger;
import md.CalendarProperty;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import app.contact.types.EmailLabels;
import pf.EmailSource;

/**
 * One email address with an optional label property linked through a shared vCard group.
 */
public class EmailEntity extends SyncEntity implements EmailSource
{
	private String address;
	private TextEntity emailEntity = null;
	private TextEntity labelEntity = null;
	private int type;
	private String label;

	public EmailEntity(CalendarProperty entry) throws IOException
	{
		if ("EMAIL".equals(entry.getName()))
		{
			TextEntity tEntry = (TextEntity) entry;
			address = tEntry.k();
			type = tEntry.g();
			emailEntity = tEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public EmailEntity(Syncable entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(Syncable entity)
	{
		return EmailSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(Syncable match)
	{
		EmailSource emailMatch = (EmailSource) match;
		address = emailMatch.getAddress();
		type = emailMatch.getType();
		label = emailMatch.getLabel();
		dirty = true;
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public boolean isSameSyncId(Syncable match) throws Exception
	{
		return isSupported(match) && getSyncId().equals(match.getSyncId());
	}

	@Override
	public boolean isEqualTo(Syncable match) throws Exception
	{
		return isSameSyncId(match) && type == ((EmailSource) match).getType() && TextUtils.equals(label, ((EmailSource) match).getLabel());
	}

	@Override
	public String getSyncId()
	{
		// Matching is by the exact address string. Type and label are compared in isEqualTo.
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}

	@Override
	public String getAddress()
	{
		return address;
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
			out.n(emailEntity);
			if (labelEntity != null)
			{
				out.n(labelEntity);
			}
			deleted = false;
			dirty = false;
			emailEntity = null;
			return true;

		}
		if (dirty)
		{
			String group = "";
			if (emailEntity != null)
			{
				out.n(emailEntity);
			}
			String flabel = null;
			// A null address only hands over the old EMAIL property. The label property is left
			// untouched.
			if (address != null)
			{
				flabel = EmailLabels.getLabel(type, label);
				if (labelEntity != null && flabel != null)
				{
					group = labelEntity.getGroup();
				}

				else if (labelEntity == null && flabel != null)
				{
					// a new label needs its own group to be linked to the address
					group = "itememail" + address.replaceAll("[^a-zA-Z0-9]+", "");
				}

				emailEntity = (TextEntity) VCard.s(group, "EMAIL", address);
				// The type is set on the new property before out.b receives it.
				emailEntity.j(type);
				out.b(emailEntity);
				if (flabel != null)
				{
					Logger.debug("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "Committing label " + flabel);
					if (labelEntity != null)
					{
						// The existing label property is updated in place and not added again.
						labelEntity.l(flabel);
					}
					else
					{
						labelEntity = (TextEntity) VCard.s(group, "X-ABLABEL", flabel);
						out.b(labelEntity);
					}

				}
				else
				{
					if (labelEntity != null)
					{
						out.n(labelEntity);
					}
				}
			}
		}
		dirty = false;
		return true;
	}

	@Override
	public void readLabel(TextEntity labelEntity)
	{
		String value = labelEntity.k();
		// Type code 0 means a custom label, which is only then read into label. Otherwise label
		// keeps its earlier value.
		type = EmailLabels.getTypeCode(value);
		if (type == 0)
		{
			label = EmailLabels.getCustomLabel(value);
			Logger.debug("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "get custom type from label "+label);
		}
		this.labelEntity = labelEntity;
	}

}
