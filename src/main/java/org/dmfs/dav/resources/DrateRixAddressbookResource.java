/*
 * Builds an address book collection description from a successful WebDAV response entry and
 * carries it between Android components as a Parcelable. The constructor runs parseResponse once,
 * which normalizes the href and reads name, privileges, title, report types, owner, parent URI and
 * the subscription map from the response properties. The accessors and the two privilege checks
 * read those fields afterwards. writeToParcel and readFromParcel must keep the same field order,
 * and CREATOR pairs the private empty constructor with readFromParcel to rebuild instances.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import caldav.DavProperties;

import calendar.CalendarResource;

import push.CalendarExtensions;
import push.PushSubscription;

import acl.AddressDataProperties;

import resourceinfo.ResourceProperties;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import davresponse.DavResource;
import davresponse.WebDavProperties;

import org.dmfs.android.servicediscovery.AbstractResource;

import sync2.SyncNames;

import xml.QName;

public class DrateRixAddressbookResource extends AbstractResource implements CalendarResource, PrivilegeSupport
{

	/**
	 * Rebuilds instances by filling an empty object from the parcel; the parcel has to come from
	 * writeToParcel for the field order to line up.
	 */
	public static final Parcelable.Creator<DrateRixAddressbookResource> CREATOR = new Parcelable.Creator<DrateRixAddressbookResource>()
	{

		@Override
		public DrateRixAddressbookResource createFromParcel(Parcel parcel)
		{
			DrateRixAddressbookResource result = new DrateRixAddressbookResource();
			result.readFromParcel(parcel);
			return result;
		}


		@Override
		public DrateRixAddressbookResource[] newArray(int size)
		{
			return new DrateRixAddressbookResource[size];
		}
	};

	/**
	 * Name used for this collection.
	 */
	private String name;

	/**
	 * Human readable title of this collection.
	 */
	private String title;

	/**
	 * Owner of this collection.
	 */
	private String owner;
	/**
	 * The URI of the parent object
	 */
	private URI parentUri;

	/**
	 * The contact properties of this object
	 */
	private Map<URI, PushSubscription> properties;
	/**
	 * URI used to access this collection.
	 */
	private Uri uri;

	/**
	 * Privileges for this collection.
	 */
	private Set<QName> privileges;

	/**
	 * Supported report types for this collection.
	 * 
	 * <p>
	 * NOTE: if the server didn't report any supported report types this field
	 * will be <code>null</code>.
	 */
	private Set<QName> reportTypes;


	/**
	 * Used only by CREATOR, which fills the parcelled fields through readFromParcel right after.
	 */
	private DrateRixAddressbookResource()
	{

	}


	public DrateRixAddressbookResource(DavResource response)
	{
		parseResponse(response);
	}


	/**
	 * Accepts only responses whose status code is -1 and throws IllegalArgumentException for any
	 * other, so no half-filled resource is built from an error entry.
	 */
	private void parseResponse(DavResource response)
	{
		if (response.getStatusCode() != -1)
		{
			throw new IllegalArgumentException("Can not create resource from error response");
		}

		String responseHref = response.getHref().toString();

		/*
		 * Store the href as Uri, always with a trailing slash.
		 */
		uri = Uri.parse(responseHref.endsWith("/") ? responseHref : responseHref + "/");

		/*
		 * Use the name property if it exists, otherwise extract the name from
		 * the last segment of the path.
		 */
		name = response.getProperty(WebDavProperties.ContactsPropertySet.displayName);
		// Example: path "/dav/books/work/" loses its trailing slash to become "/dav/books/work",
		// and the text after the last slash gives "work".
		if (TextUtils.isEmpty(name))
		{
			String path = uri.getPath();
			String lastSegment = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
			name = lastSegment.substring(lastSegment.lastIndexOf("/") + 1);
		}

		privileges = response.getProperty(AddressDataProperties.AddressDataInfo.currentUserPrivileges);

		/*
		 * Fall back to the other title property if the first one is empty or
		 * shorter than two characters.
		 */
		this.title = response.getProperty(SyncNames.SyncTokenName.syncToken);
		// Example: a value of "a" has length 1, so the ctag property is read instead and assigned
		// whatever it holds, null included.
		if (TextUtils.isEmpty(title) || title.length() < 2)
		{
			this.title = response.getProperty(DavProperties.CalendarProperties.ctagProperty);
		}

		this.reportTypes = response.getProperty(ResourceProperties.ResourceTypeInfo.supportedPrivileges);
		this.owner = response.getProperty(CalendarExtensions.ContactPropertyFlags.pushTopic);
		URI parentUri = response.getProperty(CalendarExtensions.ContactPropertyFlags.pushSubscribeUrl);
		// A relative value is resolved against the response href by java.net.URI rules, e.g. href
		// "/dav/books/work/" and value "push/" give "/dav/books/work/push/"; without the property
		// parentUri stays null.
		if (parentUri != null)
		{
			this.parentUri = response.getHref().resolve(parentUri);
		}
		this.properties = response.getProperty(CalendarExtensions.ContactPropertyFlags.extraProperties);
	}


	@Override
	public boolean hasPrivilege(Privilege property)
	{
		// Replaces underscores in the privilege's string form with hyphens, e.g. "read_acl"
		// becomes "read-acl", and checks the DAV: QName through supports, which looks at
		// reportTypes rather than privileges, so the result is true whenever reportTypes is null
		// or empty.
		return supports(QName.get("DAV:", property.toString().replace('_', '-')));
	}


	@Override
	public String getCTag()
	{
		// Returns the title field, which parseResponse fills from the sync token property or, as
		// fallback, from the ctag property.
		return title;
	}


	@Override
	public String getName()
	{
		return name;
	}


	@Override
	public Uri getUri()
	{
		return uri;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	public String getOwner()
	{
		return owner;
	}


	public URI getParentUri()
	{
		return parentUri;
	}


	public Map<URI, PushSubscription> getProperties()
	{
		return properties;
	}


	public boolean supports(QName reportType)
	{
		// An absent or empty set counts as supporting every report type, matching the null case
		// described on reportTypes.
		return (reportTypes == null || reportTypes.size() == 0) || reportTypes.contains(reportType);
	}


	public void readFromParcel(Parcel parcel)
	{
		uri = parcel.readParcelable(getClass().getClassLoader());
		name = parcel.readString();
		title = parcel.readString();

		String namespace;
		String localPart;
		int count;
		count = parcel.readInt();
		// A count of zero leaves the set null, so a set written as empty comes back null; supports
		// treats both alike, and hasPrivilege(QName) returns false for either.
		if (count > 0)
		{
			privileges = new HashSet<QName>(16);

			for (int i = 0; i < count; ++i)
			{
				namespace = parcel.readString();
				localPart = parcel.readString();
				privileges.add(QName.get(namespace, localPart));
			}
		}

		count = parcel.readInt();
		if (count > 0)
		{
			reportTypes = new HashSet<QName>(16);

			for (int i = 0; i < count; ++i)
			{
				namespace = parcel.readString();
				localPart = parcel.readString();
				reportTypes.add(QName.get(namespace, localPart));
			}
		}
		owner = parcel.readString();
		// Returns null when null was written, since writeToParcel writes the field as is.
		parentUri = (URI) parcel.readSerializable();
	}


	public boolean hasPrivilege(QName privilege)
	{
		// Checks the exact QName against the privileges read from the response or parcel; a
		// missing set means no privileges.
		return privileges != null && privileges.contains(privilege);
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeString(name);
		dest.writeString(title);

		// Each set is written as a count followed by namespace and local name pairs, the layout
		// readFromParcel expects; a null set becomes count 0.
		if (privileges != null)
		{
			dest.writeInt(privileges.size());
			for (QName priv : privileges)
			{
				dest.writeString(priv.namespace);
				dest.writeString(priv.name);
			}
		}
		else
		{
			dest.writeInt(0);
		}

		if (reportTypes != null)
		{
			dest.writeInt(reportTypes.size());
			for (QName reportType : reportTypes)
			{
				dest.writeString(reportType.namespace);
				dest.writeString(reportType.name);
			}
		}
		else
		{
			dest.writeInt(0);
		}
		dest.writeString(owner);
		dest.writeSerializable(parentUri);
	}
}
