package core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import errors.VCardException;

import exceptions.PropertyException;

import parser.VCardParseException;

import property.CalendarProperty;

/**
 * A component of an iCalendar or vCard document (VCALENDAR, VEVENT, VALARM, VCARD, ...): an ordered list of properties and of sub-components.
 * Subclasses name the entity class of each property they know ({@link #getEntityClass(String)}) and write their BEGIN and END lines.
 * <p>
 * Flags: bit 16 keeps properties that have no entity class as plain {@link CalendarProperty}s, so they are written back unchanged.
 */
public abstract class CalendarComponent
{
	/**
	 * Keep properties that the component doesn't know.
	 */
	public final static int FLAG_KEEP_UNKNOWN = 16;

	protected final int flags;

	private final List<CalendarProperty> properties = new ArrayList<CalendarProperty>();

	private final List<CalendarComponent> components = new ArrayList<CalendarComponent>();


	public CalendarComponent(Integer flags)
	{
		this.flags = flags == null ? 0 : flags;
	}


	/**
	 * Reads the properties and sub-components of this component from the reader, up to and including the END line of this component. The BEGIN line
	 * has been read already.
	 */
	public CalendarComponent(ContentReader reader, Integer flags) throws IOException
	{
		this(flags);
		ContentLine line;
		while ((line = reader.readContentLine()) != null)
		{
			String name = line.getName();
			if ("END".equals(name))
			{
				return;
			}
			else if ("BEGIN".equals(name))
			{
				try
				{
					CalendarComponent component = CalendarFactory.parseComponent(line.getValue().trim(), reader, this.flags);
					if (component != null)
					{
						addComponent(component);
					}
				}
				catch (InstantiationException e)
				{
					throw new IOException("can not create component " + line.getValue(), e);
				}
				catch (VCardParseException e)
				{
					throw new IOException(e.getMessage(), e);
				}
				catch (PropertyException e)
				{
					Log.w("core.CalendarComponent", "dropping component " + line.getValue() + ": " + e.getMessage());
				}
			}
			else
			{
				try
				{
					CalendarProperty property = createProperty(line);
					if (property != null)
					{
						properties.add(property);
					}
				}
				catch (VCardException e)
				{
					Log.w("core.CalendarComponent", "dropping property " + name + ": " + e.getMessage());
				}
			}
		}
		throw new IOException("unexpected end of data", new VCardParseException("missing END line"));
	}


	/**
	 * Returns the content type of this component's document, or an empty string for sub-components.
	 */
	public abstract String getComponentName();


	/**
	 * Returns the entity class for the given property name.
	 * 
	 * @throws VCardException
	 *             if the property is not known to this component.
	 */
	protected abstract Class<? extends CalendarProperty> getEntityClass(String name) throws VCardException;


	/**
	 * Creates the entity for a line that has been read. The entity class needs a public constructor that takes the {@link ContentLine}.
	 */
	protected CalendarProperty createProperty(ContentLine line) throws VCardException
	{
		Class<? extends CalendarProperty> entityClass;
		try
		{
			entityClass = getEntityClass(line.getName());
		}
		catch (VCardException e)
		{
			if ((flags & FLAG_KEEP_UNKNOWN) != 0)
			{
				return new CalendarProperty(line);
			}
			throw e;
		}
		try
		{
			return entityClass.getConstructor(ContentLine.class).newInstance(line);
		}
		catch (NoSuchMethodException e)
		{
			throw new VCardException("could not instantiate \"" + line.getName() + "\"", e);
		}
		catch (InstantiationException e)
		{
			throw new VCardException("could not instantiate \"" + line.getName() + "\"", e);
		}
		catch (IllegalAccessException e)
		{
			throw new VCardException("could not instantiate \"" + line.getName() + "\"", e);
		}
		catch (InvocationTargetException e)
		{
			throw new VCardException("could not instantiate \"" + line.getName() + "\"", e.getCause());
		}
	}


	/**
	 * Appends a property.
	 */
	public void addProperty(CalendarProperty property)
	{
		properties.add(property);
	}


	/**
	 * Removes all properties with the name of the given one and adds it.
	 */
	public void replaceProperty(CalendarProperty property)
	{
		removeProperty(property.getName());
		properties.add(property);
	}


	/**
	 * Removes all properties with the given name.
	 */
	public void removeProperty(String name)
	{
		Iterator<CalendarProperty> it = properties.iterator();
		while (it.hasNext())
		{
			if (name.equalsIgnoreCase(it.next().getName()))
			{
				it.remove();
			}
		}
	}


	/**
	 * Removes the given property.
	 */
	public void removeProperty(CalendarProperty property)
	{
		Iterator<CalendarProperty> it = properties.iterator();
		while (it.hasNext())
		{
			if (it.next() == property)
			{
				it.remove();
			}
		}
	}


	/**
	 * Returns all properties in their order.
	 */
	public List<CalendarProperty> getProperties()
	{
		return new ArrayList<CalendarProperty>(properties);
	}


	/**
	 * Returns the properties with the given name in their order, an empty list if there are none.
	 */
	public List<CalendarProperty> getProperties(String name)
	{
		List<CalendarProperty> result = new ArrayList<CalendarProperty>();
		for (CalendarProperty property : properties)
		{
			if (name.equalsIgnoreCase(property.getName()))
			{
				result.add(property);
			}
		}
		return result;
	}


	/**
	 * Returns the first property with the given name or <code>null</code>.
	 */
	public CalendarProperty getProperty(String name)
	{
		for (CalendarProperty property : properties)
		{
			if (name.equalsIgnoreCase(property.getName()))
			{
				return property;
			}
		}
		return null;
	}


	public void addComponent(CalendarComponent component) throws PropertyException
	{
		components.add(component);
	}


	public void removeComponent(CalendarComponent component)
	{
		Iterator<CalendarComponent> it = components.iterator();
		while (it.hasNext())
		{
			if (it.next() == component)
			{
				it.remove();
			}
		}
	}


	/**
	 * Returns the sub-components of the given class in their order, an empty set if there are none.
	 */
	public Set<CalendarComponent> getComponents(Class<? extends CalendarComponent> componentClass)
	{
		Set<CalendarComponent> result = new LinkedHashSet<CalendarComponent>();
		for (CalendarComponent component : components)
		{
			if (componentClass.isInstance(component))
			{
				result.add(component);
			}
		}
		return result;
	}


	/**
	 * Appends the unfolded lines of the properties and sub-components. Subclasses wrap them in their BEGIN and END lines.
	 */
	public ArrayList<String> appendLines(ArrayList<String> lines)
	{
		for (CalendarProperty property : properties)
		{
			lines.add(property.toString());
		}
		for (CalendarComponent component : components)
		{
			component.appendLines(lines);
		}
		return lines;
	}


	/**
	 * Writes the properties and sub-components. Subclasses wrap them in their BEGIN and END lines.
	 */
	public void writeTo(ContentWriter writer) throws IOException
	{
		for (CalendarProperty property : properties)
		{
			property.write(writer);
		}
		for (CalendarComponent component : components)
		{
			component.writeTo(writer);
		}
	}


	/**
	 * Writes the whole component as UTF-8 text.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		ContentWriter writer = new ContentWriter(out, "UTF-8");
		writeTo(writer);
		writer.flush();
	}


	/**
	 * Returns the document text of this component.
	 */
	@Override
	public String toString()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			writeTo(out);
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			return super.toString();
		}
	}
}
