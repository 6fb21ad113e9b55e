/*
 * Represents a DAYLIGHT sub-component of a time zone definition, with DTSTART, TZOFFSETTO and
 * TZOFFSETFROM each defined with bounds 1 and 1. A static table, filled when the class loads, maps
 * each property name to the entity class that holds it; getEntityClass looks names up there and
 * rejects unknown ones with a VCardException. Output wraps the inherited property lines in
 * BEGIN:DAYLIGHT and END:DAYLIGHT.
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

public class Daylight extends CalendarComponent
{

	/**
	 * Shared by all instances; entries are keyed by property name, so a later addDefinition with
	 * the same name replaces the earlier entry.
	 */
	private final static Map<String, PropertyDefinition> definitions = new HashMap<String, PropertyDefinition>();


	public Daylight(Integer status)
	{
		super(status);
	}

	static
	{
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
	}


	public Daylight(ContentReader reader, Integer status) throws IOException
	{
		super(reader, status);
	}


	private static PropertyDefinition getDefinition(String typename) throws VCardException
	{
		PropertyDefinition definition = definitions.get(typename);
		if (definition == null)
		{
			throw new VCardException("\"" + typename + "\" not applicable for current profile");
		}
		return definition;
	}


	public static void register()
	{
		// Registers this class under the name DAYLIGHT with CalendarFactory.
		CalendarFactory.registerComponent("DAYLIGHT", Daylight.class);
	}


	public static void addDefinition(PropertyDefinition definition)
	{
		definitions.put(definition.name, definition);
	}


	@Override
	public String getComponentName()
	{
		return "";
	}


	@Override
	protected Class<? extends VCalendarEntity> getEntityClass(String property) throws VCardException
	{
		PropertyDefinition definition = getDefinition(property);
		return definition.entityClass;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> lines)
	{
		// BEGIN must come before the inherited property lines and END after them.
		lines.add("BEGIN:DAYLIGHT");
		super.appendLines(lines);
		lines.add("END:DAYLIGHT");
		return lines;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:DAYLIGHT");
		super.writeTo(writer);
		writer.writeLine("END:DAYLIGHT");
	}


	public long getOffset()
	{
		// Reads the first TZOFFSETTO property, which OffsetEntity converts to milliseconds.
		return ((OffsetEntity) getProperties("TZOFFSETTO").iterator().next()).getOffset();
	}

}
