/*
 * Base for the calendar property entities. It wraps a ContentLine, registers itself as that line's
 * parameter resolver and passes parameter reads and writes straight to the line.
 */
package org.dmfs.mimedir.icalendar;

import property.CalendarProperty;
import core.ContentLine;
import mime.ParamResolver;

import exceptions.PropertyNotFoundException;

public class VCalendarEntity extends CalendarProperty implements ParamResolver
{
	VCalendarEntity(ContentLine line)
	{
		super(line);
		// Runs before any subclass constructor body, so the resolver is already in place when
		// subclasses set values.
		line.setParamResolver(this);
	}


	@Override
	public String resolveParamName(String alias)
	{
		// Returns null for every alias.
		return null;
	}


	public String getParameter(String name)
	{
		return line.getParam(name);
	}


	public void setParameter(String name, String value) throws PropertyNotFoundException
	{
		line.setParam(name, value);
	}
}
