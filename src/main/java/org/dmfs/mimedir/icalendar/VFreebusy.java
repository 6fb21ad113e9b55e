/*
 * Describes the VFREEBUSY calendar component, wrapping the superclass output in BEGIN:VFREEBUSY
 * and END:VFREEBUSY lines. Its property table is created empty and this class has no method that
 * adds to it, so every getEntityClass lookup ends in VCardException.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;
import core.ContentWriter;

import errors.VCardException;

/**
 * Calendar component "VFREEBUSY".
 * 
 */
public class VFreebusy extends CalendarComponent
{
	private final static Map<String, PropertyDefinition> definitions;


	static
	{
		definitions = new HashMap<String, PropertyDefinition>();
	}


	public VFreebusy(Integer cardinalities)
	{
		super(cardinalities);

	}


	public VFreebusy(ContentReader reader, Integer cardinalities) throws IOException
	{
		super(reader, cardinalities);

	}


	/**
	 * A missing name, null included, throws rather than returning null.
	 */
	private static PropertyDefinition getDefinition(String childName) throws VCardException
	{
		PropertyDefinition def = definitions.get(childName);
		if (def == null)
		{
			throw new VCardException("\"" + childName + "\" not applicable for current profile");
		}
		return def;
	}


	public static void register()
	{
		CalendarFactory.registerComponent("VFREEBUSY", VFreebusy.class);
	}


	/**
	 * @return Always an empty string.
	 */
	@Override
	public String getComponentName()
	{
		return "";
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String name) throws VCardException
	{
		return getDefinition(name).entityClass;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> out)
	{
		// BEGIN before and END after the superclass lines keeps the block bracketed; the same list
		// comes back for chaining.
		out.add("BEGIN:VFREEBUSY");
		super.appendLines(out);
		out.add("END:VFREEBUSY");
		return out;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VFREEBUSY");
		super.writeTo(writer);
		writer.writeLine("END:VFREEBUSY");
	}

}
