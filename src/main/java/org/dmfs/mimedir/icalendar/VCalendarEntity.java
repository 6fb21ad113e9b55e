package org.dmfs.mimedir.icalendar;

import core.CalendarProperty;
import core.ContentLine;
import core.ValueResolver;

import exceptions.PropertyNotFoundException;

public class VCalendarEntity extends CalendarProperty implements ValueResolver
{
	/**
	 * Package-private, so only entities in this package are created. The line is linked back to
	 * this entity.
	 */
	VCalendarEntity(ContentLine line)
	{
		super(line);
		line.attachEntity(this);
	}


	@Override
	public String resolveValue(String alias)
	{
		// Returns null for every alias.
		return null;
	}


	public String getParameter(String name)
	{
		return line.getParameter(name);
	}


	public void setParameter(String name, String value) throws PropertyNotFoundException
	{
		line.setParameter(name, value);
	}
}
