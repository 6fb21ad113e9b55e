/*
 * Describes the VJOURNAL calendar component. A static table, filled once at class initialisation,
 * maps allowed property names to entity classes. getEntityClass resolves names through it and
 * throws VCardException for any name it lacks. Output wraps the superclass lines in BEGIN:VJOURNAL
 * and END:VJOURNAL. Unlike the event table, CREATED and LAST-MODIFIED map to TextEntity here, and
 * no VAlarm registration runs first.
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
 * Calendar component "VJOURNAL".
 * 
 */
public class VJournal extends CalendarComponent
{
	private final static Map<String, PropertyDefinition> definitions;


	static
	{
		definitions = new HashMap<String, PropertyDefinition>();
		addDefinition(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CREATED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "LAST-MODIFIED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "UID", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "URL", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RECURRENCE-ID", 0, 1));
		// The minimum of 1 given to these multi-valued properties goes to PropertyDefinition,
		// which keeps only class and name, so the table itself places no requirement on their
		// presence.
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CATEGORIES", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "COMMENT", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CONTACT", 1, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RSTATUS", 1, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RELATED", 1, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 1, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 1, -1));
	}


	public VJournal(Integer cardinalities)
	{
		super(cardinalities);

	}


	public VJournal(ContentReader reader, Integer cardinalities) throws IOException
	{
		super(reader, cardinalities);

	}


	private static PropertyDefinition getDefinition(String childName) throws VCardException
	{
		// Lookup is exact and case-sensitive; a null or unknown name throws VCardException instead
		// of returning null.
		PropertyDefinition def = definitions.get(childName);
		if (def == null)
		{
			throw new VCardException("\"" + childName + "\" not applicable for current profile");
		}
		return def;
	}


	public static void register()
	{
		CalendarFactory.registerComponent("VJOURNAL", VJournal.class);
	}


	/**
	 * Putting a name already present replaces its definition for every VJournal, since the map is
	 * static.
	 */
	public static void addDefinition(PropertyDefinition definition)
	{
		definitions.put(definition.name, definition);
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
		// BEGIN goes in before the superclass lines and END after them; the same list is returned
		// so calls can be chained.
		out.add("BEGIN:VJOURNAL");
		super.appendLines(out);
		out.add("END:VJOURNAL");
		return out;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		// Writes the same bracketed block directly; an IOException from the writer stops before
		// END is written.
		writer.writeLine("BEGIN:VJOURNAL");
		super.writeTo(writer);
		writer.writeLine("END:VJOURNAL");
	}

}
