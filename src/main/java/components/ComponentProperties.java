package components;

import java.util.Set;

import builder.SetObjectBuilder;
import webdav.DavElements;
import xml.CodecRegistry;
import xml.QName;

/**
 * Properties about the components a calendar collection holds.
 */
public final class ComponentProperties
{
	public static final class SupportedComponents
	{
		/**
		 * CalDAV supported-calendar-component-set: the names of the components (VEVENT, VTODO, ...).
		 */
		public static final CodecRegistry<Set<String>> componentTypes = CodecRegistry.create(
			QName.get("urn:ietf:params:xml:ns:caldav", "supported-calendar-component-set"), new SetObjectBuilder<String>(DavElements.comp));
	}
}
