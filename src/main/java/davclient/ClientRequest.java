package davclient;

import java.util.Map;

import xml.CodecRegistry;

/**
 * A PROPPATCH of a resource: the properties to remove and the properties to set, with their values.
 */
public interface ClientRequest
{
	/**
	 * @return The properties to remove, or <code>null</code>.
	 */
	Iterable<CodecRegistry> getCodecs();


	/**
	 * @return The properties to set with their values, or <code>null</code>.
	 */
	Map<CodecRegistry, Object> getParameters();
}
