package app.sync.vcard;

import java.io.IOException;
import java.net.URI;

import ld.Logger;
import md.CalendarProperty;
import nd.PropertyNotFoundException;
import nd.VCardException;
import nf.Syncable;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import app.contact.types.ImLabels;
import pf.ImEntry;
import app.draterix.sync.SyncAdapter;

public class ImEntity extends SyncEntity implements ImEntry
{
	private String handle;
	private int protocolId;
	private String serviceType;
	private int imType;
	private TextEntity imEntity = null;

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
			// For IMPP the handle is the URI's scheme-specific part. For example, "xmpp:user"
			// gives "user". Invalid URI syntax throws an unchecked IllegalArgumentException.
			URI uri = URI.create(tEntry.k());
			handle = uri.getSchemeSpecificPart();
			protocolId = ImLabels.getProtocolCode(uri.getScheme(), tEntry.e("X-SERVICE-TYPE"), null);

			// With -1, serviceType carries the label. Otherwise serviceType stays null.
			if (protocolId == -1)
			{
				serviceType = ImLabels.getServiceLabel(uri.getScheme(), tEntry.e("X-SERVICE-TYPE"));
			}
			imType = tEntry.g();
		}
		else if (ImLabels.isKnownProtocol(fieldname))
		{
			TextEntity tEntry = (TextEntity) entry;
			// For a protocol-named property the whole value is the handle.
			protocolId = ImLabels.getProtocolCode(null, null, fieldname);

			if (protocolId == -1)
			{
				serviceType = ImLabels.getServiceLabel(fieldname, null);
			}
			handle = tEntry.k();
			imType = tEntry.g();
		}
		else
		{
			throw new IOException("can not load im from '" + entry.toString() + "'");
		}
		imEntity = (TextEntity)entry;
		Logger.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "Create VCard entity IM from entry " + handle + "  " + protocolId + "  " + serviceType + "  from '" + entry.toString() + "'");
	}

	public ImEntity(Syncable entry) throws Exception
	{
		super(entry);
	}

	@Override
	protected boolean isSupported(Syncable entity)
	{
		return ImEntry.class.isInstance(entity);
	}

	@Override
	public void copyFrom(Syncable match)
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
	public boolean isSameSyncId(Syncable match) throws Exception
	{
		return isSupported(match) && getSyncId().equals(match.getSyncId());
	}

	@Override
	public boolean isEqualTo(Syncable match) throws Exception
	{
		// Equality uses the sync id and type only.
		return isSameSyncId(match) && imType == ((ImEntry) match).getType();
	}

	@Override
	public String getSyncId()
	{
		// serviceType is used when protocolId is -1, and the number otherwise. For example,
		// protocolId 5 with handle "user" gives "...SyncIM5:user".
		return "org.dmfs.sync.entities.contacts.SyncIM" + (protocolId == -1 ? serviceType : protocolId) + ":" + handle;
	}

	@Override
	public boolean writeTo(VCard out) throws VCardException, PropertyNotFoundException
	{
		// When syncIm is off, nothing is written and the dirty and deleted flags stay set for a
		// later pass.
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
			out.n(imEntity);
			deleted = false;
			dirty = false;
			imEntity = null;
			return true;

		}
		if (dirty)
		{
			if (imEntity != null)
			{
				out.n(imEntity);
			}
			if (handle != null)
			{
				Logger.debug("org.dmfs.vcardadapter.entity.VCardIMEntity", "create im " + protocolId + "   " + serviceType + "  "+ handle);
				String field = ImLabels.getProtocolName(protocolId, serviceType);
				String serv = ImLabels.getServiceName(protocolId, serviceType);

				// Both a protocol-named property and an IMPP property can be written. imEntity
				// then refers only to the IMPP one.
				if (ImLabels.isKnownProtocol(field))
				{
					imEntity = (TextEntity) VCard.s("", field, handle);
					// Type 3 is never set on the written property.
					if (imType != 3)
					{
						imEntity.j(imType);
					}
					out.b(imEntity);
				}
				if (serv != null)
				{
					imEntity = (TextEntity) VCard.s("", "IMPP", ImLabels.getUriScheme(serv)+handle);
					if (imType != 3)
					{
						imEntity.j(imType);
					}
					imEntity.i("X-SERVICE-TYPE", serv);
					out.b(imEntity);
				}
			}
		}
		dirty = false;
		return true;
	}

}
