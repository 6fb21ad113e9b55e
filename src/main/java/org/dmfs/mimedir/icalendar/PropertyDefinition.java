package org.dmfs.mimedir.icalendar;

/**
 * Pairs a property name with the entity class to build for it. Components key their lookup maps by
 * this name, so it must match the property name exactly.
 */
final class PropertyDefinition
{
	/**
	 * Class to instantiate for this property.
	 */
	final Class<? extends VCalendarEntity> entityClass;


	/**
	 * Name of this property.
	 */
	final String name;


	/**
	 * Create a new property definition for the given name. The occurrence constraints are accepted but not stored.
	 * 
	 * @param clazz
	 *            The class to instantiate for this property. Must be subclass of {@link VCalendarEntity} and have a suitable constructor.
	 * @param name
	 *            The name of the property.
	 * @param minOccurrences
	 *            The minimum number of occurrences.
	 * @param maxOccurrences
	 *            The maximum number of occurrences, -1 for no limit.
	 */
	PropertyDefinition(Class<? extends VCalendarEntity> clazz, String name, int minOccurrences, int maxOccurrences)
	{
		// Only the class and the name are kept, so the occurrence limits passed in have no effect
		// afterwards.
		entityClass = clazz;
		this.name = name;
	}
}
