/*
 * Describes the VEVENT calendar component. A static table maps each allowed property name to the
 * entity class that holds its value. Both createEntity and the getEntityClass override resolve
 * names through that table and throw VCardException for names it lacks. The table is filled once
 * when the class initialises, right after VAlarm.register() runs, and addDefinition can extend it
 * later. Output wraps whatever the superclass emits between BEGIN:VEVENT and END:VEVENT, both for
 * line lists and for a ContentWriter.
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
 * Calendar component "VEVENT".
 * 
 */
public class VEvent extends CalendarComponent
{
	/**
	 * Shared by all VEvent instances; keys are exact, case-sensitive names, so "dtstart" does not
	 * match "DTSTART".
	 */
	private final static Map<String, PropertyDefinition> definitions;


	static
	{
		definitions = new HashMap<String, PropertyDefinition>();
		VAlarm.register();
		addDefinition(new PropertyDefinition(TextEntity.class, "CLASS", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "CREATED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTART", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "GEO", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "LAST-MODIFIED", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "LOCATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ORGANIZER", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "PRIORITY", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTSTAMP", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SEQUENCE", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "STATUS", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "TRANSP", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "UID", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "URL", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "RECURRENCE-ID", 0, 1));
		addDefinition(new PropertyDefinition(DateTimeEntity.class, "DTEND", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		// The last argument -1 marks no upper limit, but neither bound is stored, so the table
		// does not limit how often a property appears.
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CATEGORIES", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "COMMENT", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CONTACT", 0, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "EXDATE", 0, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "EXRULE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RSTATUS", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RELATED", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "RESOURCES", 0, -1));
		addDefinition(new PropertyDefinition(DateTimeListEntity.class, "RDATE", 0, -1));
		addDefinition(new PropertyDefinition(UnescapedTextEntity.class, "RRULE", 0, -1));
	}


	public VEvent(Integer cardinalities)
	{
		super(cardinalities);

	}


	public VEvent(ContentReader reader, Integer cardinalities) throws IOException
	{
		super(reader, cardinalities);

	}


	/**
	 * Builds the value object for one property: the name picks a class from the table, then
	 * reflection looks up a public constructor whose parameters are exactly (String, String,
	 * runtime class of child) and calls it with group, name and child. Because getConstructor
	 * matches types exactly, a constructor declared with a supertype of child's class is not found
	 * and lands in the NoSuchMethodException branch; a null child throws an uncaught
	 * NullPointerException from getClass().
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
			// Every reflection failure is printed and then rethrown as VCardException with the
			// original exception attached as cause; the cast is needed because initCause returns
			// Throwable.
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + childName + "\"").initCause(e);
		}
	}


	/**
	 * Unknown names, including null (a HashMap accepts a null key and returns null for it), become
	 * a VCardException rather than a null result, so callers can use the result directly.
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
		CalendarFactory.registerComponent("VEVENT", VEvent.class);
	}


	/**
	 * A definition whose name is already present replaces the old one, and because the map is
	 * static the change applies to every VEvent.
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
		// BEGIN goes in before the superclass lines and END after them so the block stays
		// bracketed; the same list is returned for chaining.
		out.add("BEGIN:VEVENT");
		super.appendLines(out);
		out.add("END:VEVENT");
		return out;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VEVENT");
		super.writeTo(writer);
		writer.writeLine("END:VEVENT");
	}

}
