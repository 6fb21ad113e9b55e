package scheduling;

import java.util.Set;

import components.ComponentProperties;
import xml.CodecRegistry;

/**
 * The component property a calendar discovery asks for.
 */
public final class SchedulingProperties
{
	public static final class Keys
	{
		/**
		 * CalDAV supported-calendar-component-set.
		 */
		public static final CodecRegistry<Set<String>> schedulingProperty = ComponentProperties.SupportedComponents.componentTypes;
	}
}
