package entities;

import builder.StringObjectBuilder;


/**
 * The builders of property values read as plain text.
 */
public final class EntityProvider
{
	/**
	 * Reads a property's value as its text.
	 */
	public final static StringObjectBuilder DEFAULT = StringObjectBuilder.INSTANCE;


	private EntityProvider()
	{
	}
}
