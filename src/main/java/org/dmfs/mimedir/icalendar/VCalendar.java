/*
 * Represents the top-level VCALENDAR component. Loading the class fills its property table with
 * PRODID, VERSION, METHOD and CALSCALE. It also registers the event, to-do, journal, free/busy,
 * time zone and alarm component classes with CalendarFactory. The status-only constructor adds
 * VERSION 2.0 and a PRODID itself, while the reader constructor takes properties from the input.
 * createEntity and getEntityClass share one lookup that rejects names outside the table with
 * VCardException.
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

public class VCalendar extends CalendarComponent
{

	/**
	 * Shared by all instances; a repeated name replaces the earlier entry.
	 */
	private static final Map<String, PropertyDefinition> definitions = new HashMap<String, PropertyDefinition>();

	/**
	 * Runs once when the class is first used. Sub-component registration happens here, not in
	 * register(), so the nested component classes are known to the factory as soon as this class
	 * is used.
	 */
	static
	{
		addDefinition(new PropertyDefinition(TextEntity.class, "PRODID", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "VERSION", 1, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "METHOD", 0, 1));
		addDefinition(new PropertyDefinition(TextEntity.class, "CALSCALE", 0, 1));

		// register sub components
		VEvent.register();
		VTodo.register();
		VJournal.register();
		VFreebusy.register();
		VTimezone.register();
		VAlarm.register();
	}

	/**
	 * Kept as a plain field; getUid and setUid never touch any property line.
	 */
	private String uid;


	public VCalendar(Integer status) throws VCardException
	{
		// Both createEntity calls run after super; a VCardException from either one propagates out
		// of this constructor.
		super(status);
		// set the version to standard version 2.0
		addProperty(VCalendar.createEntity("", "VERSION", "2.0")); //$NON-NLS-1$ //$NON-NLS-2$
		// set the PRODID
		addProperty(VCalendar.createEntity("", "PRODID", "-//vendor.example//mimedir.icalendar//EN")); //$NON-NLS-1$ //$NON-NLS-2$
	}


	public VCalendar(ContentReader reader, Integer status) throws IOException
	{
		super(reader, status);
	}


	/**
	 * Uses the same exact-type constructor lookup as VAlarm.createEntity, so "2.0" and other
	 * String values resolve to TextEntity(String, String, String); a null value throws
	 * NullPointerException before the try.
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
			// Each reflection failure becomes a VCardException naming the property.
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
		// Registers this class under the name VCALENDAR with CalendarFactory.
		CalendarFactory.registerComponent("VCALENDAR", VCalendar.class);
	}


	public static void addDefinition(PropertyDefinition definition)
	{
		definitions.put(definition.name, definition);
	}


	@Override
	public String getComponentName()
	{
		// Daylight, Standard and VAlarm return an empty string here; this top-level component
		// returns a MIME type with charset.
		return "text/calendar; charset=utf-8";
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
		// BEGIN must come before the inherited property and sub-component lines and END after
		// them.
		lines.add("BEGIN:VCALENDAR");
		super.appendLines(lines);
		lines.add("END:VCALENDAR");
		return lines;
	}


	/**
	 * Write this vCal as .ics format to a writer
	 */
	@Override
	public void writeTo(ContentWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VCALENDAR");
		super.writeTo(writer);
		writer.writeLine("END:VCALENDAR");
	}


	/**
	 * @return the uid
	 */
	public String getUid()
	{
		return uid;
	}


	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setUid(String uid)
	{
		this.uid = uid;
	}
}
