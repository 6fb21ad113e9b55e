/*
 * Represents one instant-messaging account as a sync entity. It is read either from an IMPP URI
 * property or from a protocol-named property that ImLabels recognises. When the protocol id is -1,
 * serviceType is filled from ImLabels and takes the number's place in the id. writeTo does nothing
 * while SyncAdapter.syncIm is off; otherwise it can emit both a protocol-named property and an
 * IMPP property for one account.
 */
package app.sync.vcard;

import java.io.IOException;
import java.net.URI;

import logging.Logger;
import property.CalendarProperty;
import exceptions.PropertyNotFoundException;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import app.contact.types.ImLabels;
import contacts.ImEntry;
import app.draterix.sync.SyncAdapter;

public class ImEntity extends SyncEntity implements ImEntry
{
	private String handle;
	private int protocolId;
	private String serviceType;
	private int imType;
	private TextEntity imEntity = null;
	private TextEntity protocolEntity = null;

	@Override
	public int getProtocolId()
	{
		return protocolId;
	}

	public ImEntity(CalendarProperty entry) throws IOException
	{
		String fieldname = entry.getName();

		if ("IMPP".equals(fieldname))
		{
			TextEntity tEntry = (TextEntity) entry;
			URI uri = URI.create(tEntry.getText());
			handle = uri.getSchemeSpecificPart();
			protocolId = ImLabels.getProtocolCode(uri.getScheme(), tEntry.getParam("X-SERVICE-TYPE"), null);

			if (protocolId == -1)
			{
				serviceType = ImLabels.getServiceLabel(uri.getScheme(), tEntry.getParam("X-SERVICE-TYPE"));
			}
			imType = tEntry.getTypeCode();
		}
		else if (ImLabels.isKnownProtocol(fieldname))
		{
			TextEntity tEntry = (TextEntity) entry;
			protocolId = ImLabels.getProtocolCode(null, null, fieldname);

			if (protocolId == -1)
			{
				serviceType = ImLabels.getServiceLabel(fieldname, null);
			}
			handle = tEntry.getText();
			imType = tEntry.getTypeCode();
		}
		else
		{
			throw new IOException("can not load im from '" + entry.toString() + "'");
		}
		// Both branches keep the parsed property so a later write can remove it.
		imEntity = (TextEntity)entry;
		Logger.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "Create VCard entity IM from entry " + handle + "  " + protocolId + "  " + serviceType + "  from '" + entry.toString() + "'");
	}

	public ImEntity(model.SyncEntity entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(model.SyncEntity entity)
	{
		return ImEntry.class.isInstance(entity);
	}

	@Override
	public void copyFrom(model.SyncEntity match)
	{
		ImEntry imMatch = (ImEntry) match;
		handle = imMatch.getHandle();
		imType = imMatch.getType();
		protocolId = imMatch.getProtocolId();
		serviceType = imMatch.getServiceType();
		dirty = true;
	}

	@Override
	public String getHandle()
	{
		return handle;
	}

	@Override
	public String getServiceType()
	{
		return serviceType;
	}

	@Override
	public int getType()
	{
		return imType;
	}

	@Override
	public boolean isSameEntity(model.SyncEntity match) throws Exception
	{
		return isSupported(match) && getId().equals(match.getId());
	}

	@Override
	public boolean isUpToDate(model.SyncEntity match) throws Exception
	{
		// The id already holds the protocol and handle, so only the type is compared.
		return isSameEntity(match) && imType == ((ImEntry) match).getType();
	}

	@Override
	public String getId()
	{
		// For protocol id 5 and handle user, the id ends in SyncIM5:user. With -1, the service
		// label replaces the number.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (protocolId == -1 ? serviceType : protocolId) + ":" + handle;
	}

	@Override
	public boolean writeTo(VCard out) throws VCardException, PropertyNotFoundException
	{
		// While IM sync is off, nothing is written and the dirty and deleted flags stay set, so
		// changes wait for a later write.
		if (!SyncAdapter.syncIm)
		{
			return false;
		}
		if (!dirty && !deleted)
		{
			return false;
		}
		if (deleted)
		{
			out.removeProperty(imEntity);
			// The identity check avoids removing the same property twice when one property served
			// both roles.
			if (protocolEntity != null && protocolEntity != imEntity)
			{
				out.removeProperty(protocolEntity);
			}
			deleted = false;
			dirty = false;
			imEntity = null;
			protocolEntity = null;
			return true;

		}
		if (dirty)
		{
			if (imEntity != null)
			{
				out.removeProperty(imEntity);
			}
			if (protocolEntity != null && protocolEntity != imEntity)
			{
				out.removeProperty(protocolEntity);
			}
			protocolEntity = null;
			if (handle != null)
			{
				Logger.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "create im " + protocolId + "   " + serviceType + "  "+ handle);
				String field = ImLabels.getProtocolName(protocolId, serviceType);
				String serv = ImLabels.getServiceName(protocolId, serviceType);

				// Both a protocol-named property and an IMPP property can be written. imEntity
				// then refers to the IMPP one and protocolEntity to the protocol-named one.
				if (ImLabels.isKnownProtocol(field))
				{
					imEntity = (TextEntity) VCard.createEntity("", field, handle);
					// Type code 3 is never written onto either property.
					if (imType != 3)
					{
						imEntity.setTypeCode(imType);
					}
					out.addProperty(imEntity);
					// If an IMPP property follows, imEntity is reassigned, and this protocol-named
					// property stays reachable only through protocolEntity.
					protocolEntity = imEntity;
				}
				if (serv != null)
				{
					// The IMPP value is the service's URI scheme from ImLabels followed by the
					// handle.
					imEntity = (TextEntity) VCard.createEntity("", "IMPP", ImLabels.getUriScheme(serv)+handle);
					if (imType != 3)
					{
						imEntity.setTypeCode(imType);
					}
					imEntity.setParam("X-SERVICE-TYPE", serv);
					out.addProperty(imEntity);
				}
			}
		}
		dirty = false;
		return true;
	}

}
