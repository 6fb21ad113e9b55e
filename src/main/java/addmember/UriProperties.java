package addmember;

import java.net.URI;

import webdav.DavElements;
import xml.CodecRegistry;
import xml.QName;

/**
 * URI valued properties of collections.
 */
public final class UriProperties
{
	/**
	 * DAV:add-member (RFC 5995): the URI to POST new members to.
	 */
	public static final CodecRegistry<URI> addMember = CodecRegistry.create(QName.get("DAV:", "add-member"), DavElements.HrefUriBuilder.INSTANCE);


	private UriProperties()
	{
	}
}
