package resourcetypes;

import java.util.Set;

import resourceinfo.ResourceProperties;
import xml.CodecRegistry;
import xml.QName;

/**
 * The privilege property a collection discovery asks for.
 */
public final class ResourceTypeInfo
{
	public static final class Keys
	{
		/**
		 * DAV:supported-privilege-set.
		 */
		public static final CodecRegistry<Set<QName>> resourceTypeProperty = ResourceProperties.ResourceTypeInfo.supportedPrivileges;
	}
}
