/*
 * Represents a STANDARD sub-component of a time zone definition. A static table registers DTSTART,
 * TZOFFSETTO and TZOFFSETFROM with bounds 1 and 1, and RRULE with bounds 0 and 1; getEntityClass
 * uses it to pick the entity class for each parsed property and throws VCardException for names
 * that are not in it. Output wraps the inherited lines in BEGIN:STANDARD and END:STANDARD. The
 * getters read the first DTSTART, TZOFFSETTO and RRULE values through their entity types.
 */
package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.CalendarComponent;
import core.CalendarFactory;
import property.CalendarProperty;
import core.ContentReader;
import core.ContentWriter;

import errors.VCardException;

public class Standard extends CalendarComponent
{

	/**
	 * Static and shared by all instances; a later addDefinition with the same name replaces the
	 * earlier entry.
	 */
	private final static Map<String, PropertyDefinition> definitions = new HashMap<String, PropertyDefinition>();


	public Standard(Integer status)
	{
		super(status);
	}

	static
	{
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETTO", 1, 1));
		addDefinition(new PropertyDefinition(OffsetEntity.class, "TZOFFSETFROM", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RRULE", 0, 1));
	}


	public Standard(ContentReader reader, Integer status) throws IOException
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
		// Registers this class under the name STANDARD with CalendarFactory.
		CalendarFactory.registerComponent("STANDARD", Standard.class);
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
		lines.add("BEGIN:STANDARD");
		super.appendLines(lines);
		lines.add("END:STANDARD");
		return lines;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:STANDARD");
		super.writeTo(writer);
		writer.writeLine("END:STANDARD");
	}


	public String getRrule()
	{
		List<CalendarProperty> rrules = getProperties("RRULE");
		// RRULE is optional, so when it is absent this returns null instead of failing; the text
		// is unescaped by TextEntity.getText.
		if (rrules != null && rrules.size() > 0)
		{
			return ((TextEntity) rrules.iterator().next()).getText();
		}
		return null;
	}


	public Time getStart()
	{
		// Expects a DTSTART to be present; DateTimeEntity parses the time on the first call and
		// caches it.
		return ((DateTimeEntity) getProperties("DTSTART").iterator().next()).getTime();
	}


	public long getOffset()
	{
		// Offset in milliseconds, taken from the first TZOFFSETTO property.
		return ((OffsetEntity) getProperties("TZOFFSETTO").iterator().next()).getOffset();
	}
}
