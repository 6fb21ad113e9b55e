/*
 * Describes the VTODO component with its own static table of allowed property names and the entity
 * classes that hold their values. createEntity and the getEntityClass override both resolve names
 * through getDefinition, which throws VCardException for names missing from the table. Output is
 * the superclass lines bracketed by BEGIN:VTODO and END:VTODO.
 */
package org.dmfs.mimedir.icalendar;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;
import core.ContentWriter;

import errors.VCardException;

/**
 * Calendar component "VTODO".
 * 
 */
public class VTodo extends CalendarComponent
{
	private final static Map<String, PropertyDefinition> definitions;


	static
	{
		definitions = new HashMap<String, PropertyDefinition>();
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "LOCATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "UID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DUE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PERCENT-COMPLETE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PRIORITY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "COMPLETED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		// X-PINNED is an extension name; listing it keeps it from being rejected as not
		// applicable.
		addDefinition(new PropertyDefinition(TextEntity.class, "X-PINNED", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		addDefinition(new PropertyDefinition(TextListEntity.class, "CATEGORIES", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "COMMENT", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RELATED-TO", 0, -1));
	}


	public VTodo(Integer cardinalities)
	{
		super(cardinalities);

	}


	public VTodo(ContentReader reader, Integer cardinalities) throws IOException
	{
		super(reader, cardinalities);

	}


	/**
	 * Reflection picks a public constructor with parameters exactly (String, String, runtime class
	 * of child) and calls it with group, name and child. A constructor declared with a supertype
	 * of that class is not matched, and a null child throws an uncaught NullPointerException.
	 */
	public static VCalendarEntity createEntity(String group, String childName, Object child) throws VCardException
	{
		PropertyDefinition def = getDefinition(childName);
		try
		{
			return def.entityClass.getConstructor(new Class[] { String.class, String.class, child.getClass() }).newInstance(group, childName, child);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// Each reflection failure prints its stack trace and throws VCardException with only a
			// message; the original exception is not attached as cause, unlike createEntity in
			// VEvent.
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + childName + "\"");
		}
	}


	private static PropertyDefinition getDefinition(String childName) throws VCardException
	{
		// Exact, case-sensitive lookup; a null name is a valid HashMap key and, being absent,
		// leads to the exception below.
		PropertyDefinition def = definitions.get(childName);
		if (def == null)
		{
			throw new VCardException("\"" + childName + "\" not applicable for current profile");
		}
		return def;
	}


	public static void register()
	{
		CalendarFactory.registerComponent("VTODO", VTodo.class);
	}


	public static void addDefinition(PropertyDefinition definition)
	{
		// Replaces any definition already stored under the same name, for all VTodo instances
		// since the map is static.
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
		// BEGIN must precede the superclass lines and END follow them for the block to stay
		// bracketed; the same list is returned for chaining.
		out.add("BEGIN:VTODO");
		super.appendLines(out);
		out.add("END:VTODO");
		return out;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		// Same bracketing written directly; an IOException stops before END is written.
		writer.writeLine("BEGIN:VTODO");
		super.writeTo(writer);
		writer.writeLine("END:VTODO");
	}

}
