/*
 * Represents one email address as a sync entity, with a numeric type and an optional custom label.
 * The address comes from an EMAIL property, while the label comes from a separate X-ABLABEL
 * property handed to readLabel; the two are linked by sharing a vCard group name. writeTo rebuilds
 * the EMAIL property and then keeps the label property in step, editing it, adding it under the
 * same group, or removing it when EmailLabels yields no label.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import app.contact.types.EmailLabels;
import contacts.EmailSource;

public class EmailEntity extends SyncEntity implements EmailSource
{
	private String address;
	private TextEntity emailEntity = null;
	private TextEntity labelEntity = null;
	/**
	 * This type code is read from the property, and readLabel overwrites it from the label text. A
	 * value of 0 means a custom label is kept in label.
	 */
	private int type;
	private String label;

	public EmailEntity(CalendarProperty entry) throws IOException
	{
		if ("EMAIL".equals(entry.getName()))
		{
			TextEntity tEntry = (TextEntity) entry;
			address = tEntry.getText();
			type = tEntry.getTypeCode();
			emailEntity = tEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public EmailEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return EmailSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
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
	public boolean isSameEntity(model.SyncEntity match) throws Exception
	{
		return isSupported(match) && getId().equals(match.getId());
	}

	@Override
	public boolean isUpToDate(model.SyncEntity match) throws Exception
	{
		// The address is part of the id, so only the type and label need comparing here.
		return isSameEntity(match) && type == ((EmailSource) match).getType() && TextUtils.equals(label, ((EmailSource) match).getLabel());
	}

	@Override
	public String getId()
	{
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
			out.removeProperty(emailEntity);
			if (labelEntity != null)
			{
				out.removeProperty(labelEntity);
			}
			deleted = false;
			dirty = false;
			emailEntity = null;
			labelEntity = null;
			return true;

		}
		if (dirty)
		{
			// An empty group means the address is written ungrouped when there is no label to
			// link.
			String group = "";
			if (emailEntity != null)
			{
				out.removeProperty(emailEntity);
			}
			String flabel = null;
			// With a null address nothing is added, and any existing label property is left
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

				emailEntity = (TextEntity) VCard.createEntity(group, "EMAIL", address);
				emailEntity.setTypeCode(type);
				out.addProperty(emailEntity);
				if (flabel != null)
				{
					Logger.debug("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "Committing label " + flabel);
					if (labelEntity != null)
					{
						// The existing label property keeps its group, so editing its text
						// preserves the link to the address.
						labelEntity.setText(flabel);
					}
					else
					{
						labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", flabel);
						out.addProperty(labelEntity);
					}

				}
				else
				{
					if (labelEntity != null)
					{
						out.removeProperty(labelEntity);
						labelEntity = null;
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
		String value = labelEntity.getText();
		type = EmailLabels.getTypeCode(value);
		if (type == 0)
		{
			label = EmailLabels.getCustomLabel(value);
			Logger.debug("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "get custom type from label "+label);
		}
		this.labelEntity = labelEntity;
	}

}
