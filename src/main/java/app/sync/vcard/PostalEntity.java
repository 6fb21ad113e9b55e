/*
 * Represents one postal address as a sync entity: the seven parts of an ADR property, a numeric
 * type and an optional custom label. As with email, the label lives in a separate X-ABLABEL
 * property passed to readLabel and is linked to the address by a shared vCard group. The id
 * includes the address parts, so changing the address itself yields a different entity, while
 * isUpToDate compares only type and label. writeTo replaces the ADR property and then edits, adds
 * or removes the label property.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import app.contact.types.PostalLabels;
import contacts.PostalSource;
import util.CertificateUtils;

public class PostalEntity extends SyncEntity implements PostalSource
{
	private String poBox;
	private String extendedAddress;
	private String street;
	private String locality;
	private String region;
	private String postalCode;
	private String country;
	private StructuredTextEntity addressEntity = null;
	private int type;
	private String label;
	private TextEntity labelEntity = null;



	public PostalEntity(CalendarProperty entry) throws IOException
	{
		if ("ADR".equals(entry.getName()))
		{
			StructuredTextEntity sEntry = (StructuredTextEntity) entry;
			// The parts follow ADR order: PO box, extended address, street, locality, region,
			// postal code and country.
			poBox = sEntry.getPart(0);
			extendedAddress = sEntry.getPart(1);
			street = sEntry.getPart(2);
			locality = sEntry.getPart(3);
			region = sEntry.getPart(4);
			postalCode = sEntry.getPart(5);
			country = sEntry.getPart(6);
			type = sEntry.getTypeCode();
			addressEntity = sEntry;
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}

	public PostalEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	public String getCountry()
	{
		return country;
	}

	@Override
	public String getExtendedAddress()
	{
		return extendedAddress;
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return PostalSource.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		PostalSource postalMatch = (PostalSource) match;
		poBox = postalMatch.getPoBox();
		extendedAddress = postalMatch.getExtendedAddress();
		street = postalMatch.getStreet();
		locality = postalMatch.getLocality();
		region = postalMatch.getRegion();
		postalCode = postalMatch.getPostalCode();
		country = postalMatch.getCountry();
		type = postalMatch.getType();
		label = postalMatch.getLabel();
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
		return isSameEntity(match) && type == ((PostalSource) match).getType() && TextUtils.equals(label, ((PostalSource) match).getLabel());
	}

	@Override
	public String getId()
	{
		// The id is built from the prefix and all seven parts, including the country, with ":"
		// passed as the separator.
		return CertificateUtils.join(":", "org.dmfs.sync.entities.contacts.SyncPostal", poBox, extendedAddress, street, locality, region, postalCode,
				country);
	}

	@Override
	public String getLocality()
	{
		return locality;
	}

	@Override
	public String getPoBox()
	{
		return poBox;
	}

	@Override
	public String getRegion()
	{
		return region;
	}

	@Override
	public String getPostalCode()
	{
		return postalCode;
	}

	@Override
	public String getStreet()
	{
		return street;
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
			out.removeProperty(addressEntity);
			if (labelEntity != null)
			{
				out.removeProperty(labelEntity);
			}
			deleted = false;
			dirty = false;
			addressEntity = null;
			labelEntity = null;
			return true;

		}
		if (dirty)
		{
			// An empty group writes the address ungrouped when no label needs linking.
			String group = "";
			if (addressEntity != null)
			{
				out.removeProperty(addressEntity);
			}
			// There is no null check on the parts here: the ADR property is rebuilt whenever the
			// entity is dirty, with whatever parts are set.
			String flabel = PostalLabels.getLabel(type, label);
			if (labelEntity != null && flabel != null)
			{
				group = labelEntity.getGroup();
			}
			else if (labelEntity == null && flabel != null)
			{
				// a new label needs its own group to be linked to the address
				group = "itemadr" + (poBox + extendedAddress + street + locality + region + postalCode).replaceAll("[^a-zA-Z0-9]+", "");
			}
			// For parts null, null, "1 Main St", "Springfield", null and "12345", a new label's
			// group is itemadrnullnull1MainStSpringfieldnull12345. Null parts concatenate as the
			// text null, and the country is left out of the group.
			String[] arg =
			{ poBox, extendedAddress, street, locality, region, postalCode, country };
			addressEntity = (StructuredTextEntity) VCard.createEntity(group, "ADR", arg);

			addressEntity.setTypeCode(type);
			out.addProperty(addressEntity);
			if (flabel != null)
			{
				Logger.debug("org.dmfs.vcardadapter.entity.VCardADREntity", "Committing label " + flabel);
				if (labelEntity != null)
				{
					// An existing label keeps its group, which the new ADR property has just
					// reused.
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

				// With no label to write, any previous label property is dropped so that no stale
				// label stays grouped with the address.
				if (labelEntity != null)
				{
					out.removeProperty(labelEntity);
					labelEntity = null;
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
		type = PostalLabels.getTypeCode(value);
		// Type 0 from the label text means a custom label is kept; otherwise the label field keeps
		// its old value.
		if (type == 0)
		{
			label = PostalLabels.getCustomLabel(value);
			Logger.debug("org.dmfs.vcardadapter.entity.VCardADREntity", "get custom type from label "+label);
		}
		this.labelEntity = labelEntity;
	}



}
