/*
 * Represents a VALARM component. A static table maps each allowed property name to the entity
 * class that holds it, all TextEntity here. getEntityClass uses the table when properties are
 * read, and createEntity uses it to build a new property by reflection; names outside the table
 * raise VCardException. Output wraps the inherited lines in BEGIN:VALARM and END:VALARM.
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

public class VAlarm extends CalendarComponent
{

	/**
	 * Shared by all instances and keyed by property name; a repeated name replaces the earlier
	 * entry.
	 */
	private final static Map<String, PropertyDefinition> definitions = new HashMap<String, PropertyDefinition>();


	public VAlarm(Integer status)
	{
		super(status);
	}

	static
	{
		// All properties here are text with bounds 0 and 1, except ATTANDEE and ATTENDEE, which
		// have 0 and -1.
		addDefinition(new PropertyDefinition(TextEntity.class, "ACTION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "TRIGGER", 0, 1));

		addDefinition(new PropertyDefinition(TextEntity.class, "DESCRIPTION", 0, 1));

		addDefinition(new PropertyDefinition(TextEntity.class, "DURATION", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "REPEAT", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTACH", 0, 1));

		addDefinition(new PropertyDefinition(TextEntity.class, "ATTANDEE", 0, -1));
		addDefinition(new PropertyDefinition(TextEntity.class, "SUMMARY", 0, 1));

		addDefinition(new PropertyDefinition(TextEntity.class, "X-WR-ALARMUID", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "X-APPLE-DEFAULT-ALARM", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "ATTENDEE", 0, -1));
	}


	public VAlarm(ContentReader reader, Integer status) throws IOException
	{
		super(reader, status);
	}


	/**
	 * Finds the constructor whose third parameter type is exactly the runtime class of value, so a
	 * String value finds TextEntity(String, String, String), while a value of any other class
	 * finds no constructor and fails. A null value throws NullPointerException at getClass,
	 * outside the try.
	 */
	public static VCalendarEntity createEntity(String group, String property, Object value) throws VCardException
	{
		PropertyDefinition definition = getDefinition(property);

		try
		{
			return definition.entityClass.getConstructor(String.class, String.class, value.getClass()).newInstance(group, property, value);
		}
		catch(SecurityException e)
		{
			// Each reflection failure is printed and rethrown as a VCardException naming the
			// property, so callers handle a single exception type.
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}
		catch(InstantiationException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + property + "\"");
		}

	}


	private static PropertyDefinition getDefinition(String typename) throws VCardException
	{
		// Unknown names fail here, before any reflection.
		PropertyDefinition definition = definitions.get(typename);
		if (definition == null)
		{
			throw new VCardException("\"" + typename + "\" not applicable for current profile");
		}
		return definition;
	}


	public static void register()
	{
		// Registers this class under the name VALARM with CalendarFactory.
		CalendarFactory.registerComponent("VALARM", VAlarm.class);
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
		lines.add("BEGIN:VALARM");
		super.appendLines(lines);
		lines.add("END:VALARM");
		return lines;
	}


	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VALARM");
		super.writeTo(writer);
		writer.writeLine("END:VALARM");
	}


}
