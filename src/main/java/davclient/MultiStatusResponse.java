package davclient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import davresponse.DavResource;
import xml.CodecRegistry;
import xml.QName;

/**
 * One response of a multistatus, with the property values the server returned with a 2xx status, by property name.
 */
public final class MultiStatusResponse implements DavResource
{
	private final URI href;
	private final int statusCode;
	private final Map<QName, Object> properties;


	public MultiStatusResponse(URI href, int statusCode, Map<QName, Object> properties)
	{
		this.href = href;
		this.statusCode = statusCode;
		this.properties = new HashMap<QName, Object>(properties);
	}


	@Override
	public URI getHref()
	{
		return href;
	}


	@Override
	public int getStatusCode()
	{
		return statusCode;
	}


	@SuppressWarnings("unchecked")
	@Override
	public <T> T getProperty(CodecRegistry<T> property)
	{
		return (T) properties.get(property.qualifiedName);
	}


	@Override
	public <T> T get(CodecRegistry<T> property)
	{
		return getProperty(property);
	}
}
