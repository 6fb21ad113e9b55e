package calendar.sync;

import java.net.URI;

import app.dav.DavOptions;
import app.dav2.CalDavProperties.ManagedAttachmentProperties;
import app.dav2.CalDavProperties.CalendarManagedAttachmentsFeature;
import cg.b_2;
import cg.c_2;
import webdav.PropertyMap;
import xml.CodecRegistry;
import xml.QName;

/**
 * Helper class to manage the local cache of the attachment capabilities of a collection.
 */
public class AttachmentCapabilities
{
	private final static String[] FEATURE_NAMES =
	{
		"calendar-managed-attachments",
		"calendar-managed-attachments-no-recurrence"
	};

	/**
	 * Keys are the string forms of property QNames. This JSON is what toString caches and the
	 * string constructor reads back.
	 */
	private final c_2 json;


	/**
	 * Creates a new instance from a JSON string.
	 *
	 * @param capabilitiesJson
	 *            The capabilities as JSON.
	 */
	public AttachmentCapabilities(String capabilitiesJson)
	{
		c_2 parsed;
		try
		{
			// A null cached value gives empty capabilities.
			parsed = capabilitiesJson != null ? new c_2(capabilitiesJson) : new c_2();
		}
		catch (b_2 e)
		{
			// Invalid cached value, discard it.
			parsed = new c_2();
		}
		this.json = parsed;
	}


	/**
	 * Creates a new instance from the features and attachment properties of a <i>DAV:options</i> response.
	 *
	 * @param properties
	 *            The attachment properties, or <code>null</code> if there are none.
	 * @param options
	 *            The options response, or <code>null</code> if there is none.
	 */
	public AttachmentCapabilities(PropertyMap properties, DavOptions options)
	{
		this.json = new c_2();
		// Order matters: attachment properties are only stored when the managed attachments
		// feature was added first.
		addFeatures(options);
		addAttachmentProperties(properties);
	}


	/**
	 * Tell if this collection supports a certain attachment-related property.
	 *
	 * @param property
	 *            The property name.
	 * @return <code>true</code> if the server supports this property, <code>false</code> otherwise.
	 */
	public boolean supports(QName property)
	{
		return json.o(property.toString(), false);
	}


	/**
	 * Add the attachment-related features from the <i>DAV:options</i> response.
	 */
	public void addFeatures(DavOptions options)
	{
		if (options == null)
		{
			return;
		}

		for (String feature : FEATURE_NAMES)
		{
			if (options.hasDavFeature(feature))
			{
				try
				{
					// Features are stored under the CalDAV namespace so supports can be asked with
					// the matching QName.
					json.v(QName.get("urn:ietf:params:xml:ns:caldav", feature).toString(), true);
				}
				catch (b_2 e)
				{
					// ignore
				}
			}
		}
	}


	/**
	 * Add attachment-related properties to the cached capabilities.
	 *
	 * @param properties
	 *            Additional properties.
	 */
	public void addAttachmentProperties(PropertyMap properties)
	{
		if (properties == null)
		{
			return;
		}

		if (supports(CalendarManagedAttachmentsFeature.WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_FEATURE))
		{
			try
			{
				CodecRegistry serverUrlProperty = ManagedAttachmentProperties.WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_SERVER_URL;
				URI serverUrl = (URI) properties.get(serverUrlProperty);
				json.u(serverUrlProperty.name.toString(), serverUrl != null ? serverUrl.toASCIIString() : null);
				json.u(ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENT_SIZE.name.toString(),
					properties.get(ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENT_SIZE));
				json.u(ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENTS_PER_RESOURCE.name.toString(),
					properties.get(ManagedAttachmentProperties.WEB_DAV_PROPERTY_MAX_ATTACHMENTS_PER_RESOURCE));
			}
			catch (b_2 e)
			{
				// optional values must not fail.
			}
		}
	}


	@Override
	public boolean equals(Object object)
	{
		// Two instances are equal when their JSON content is equal.
		return object instanceof AttachmentCapabilities && json.equals(((AttachmentCapabilities) object).json);
	}


	@Override
	public int hashCode()
	{
		return json.hashCode();
	}


	@Override
	public String toString()
	{
		return json.toString();
	}
}
