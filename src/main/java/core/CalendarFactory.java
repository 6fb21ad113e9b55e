package core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import parser.VCardParseException;

/**
 * Creates components by name. Each component class registers itself under its name (like <code>VCALENDAR</code>, <code>VEVENT</code> or
 * <code>VCARD</code>) and needs a public constructor taking the flags (<code>Integer</code>) and one taking a {@link ContentReader} and the flags.
 */
public final class CalendarFactory
{
	private final static Map<String, Class<? extends CalendarComponent>> components = new HashMap<String, Class<? extends CalendarComponent>>();


	private CalendarFactory()
	{
	}


	public static void registerComponent(String name, Class<? extends CalendarComponent> componentClass)
	{
		synchronized (components)
		{
			components.put(name.toUpperCase(Locale.ENGLISH), componentClass);
		}
	}


	/**
	 * Returns the class registered for the given component name or <code>null</code>.
	 */
	public static Class<? extends CalendarComponent> getComponentClass(String name)
	{
		synchronized (components)
		{
			return components.get(name.toUpperCase(Locale.ENGLISH));
		}
	}


	/**
	 * Creates a new empty component.
	 * 
	 * @throws InstantiationException
	 *             if no component is registered under this name or it can't be created.
	 */
	public static CalendarComponent create(String name, int flags) throws InstantiationException
	{
		Class<? extends CalendarComponent> componentClass = getComponentClass(name);
		if (componentClass == null)
		{
			throw new InstantiationException("unknown component " + name);
		}
		try
		{
			return componentClass.getConstructor(Integer.class).newInstance(flags);
		}
		catch (NoSuchMethodException e)
		{
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(e);
		}
		catch (IllegalAccessException e)
		{
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(e);
		}
		catch (InvocationTargetException e)
		{
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(e.getCause());
		}
	}


	/**
	 * Reads the next component from the reader. The stream must start with a <code>BEGIN</code> line (anything before it is skipped).
	 * 
	 * @return The component or <code>null</code> if the stream holds none.
	 * @throws InstantiationException
	 *             if the component is not registered or can't be created.
	 * @throws VCardParseException
	 *             if the stream is not a well formed component.
	 */
	public static CalendarComponent parse(ContentReader reader, int flags) throws IOException, InstantiationException, VCardParseException
	{
		ContentLine line;
		while ((line = reader.readContentLine()) != null)
		{
			if ("BEGIN".equals(line.getName()))
			{
				return parseComponent(line.getValue().trim(), reader, flags);
			}
		}
		return null;
	}


	/**
	 * Reads a component whose BEGIN line has just been read, up to and including its END line.
	 * 
	 * @return The component, or <code>null</code> if the name is not registered (the component is skipped then).
	 */
	static CalendarComponent parseComponent(String name, ContentReader reader, int flags) throws IOException, InstantiationException, VCardParseException
	{
		Class<? extends CalendarComponent> componentClass = getComponentClass(name);
		if (componentClass == null)
		{
			skipComponent(name, reader);
			return null;
		}
		try
		{
			return componentClass.getConstructor(ContentReader.class, Integer.class).newInstance(reader, flags);
		}
		catch (NoSuchMethodException e)
		{
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(e);
		}
		catch (IllegalAccessException e)
		{
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(e);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof VCardParseException)
			{
				throw (VCardParseException) cause;
			}
			if (cause instanceof IOException && cause.getCause() instanceof VCardParseException)
			{
				throw (VCardParseException) cause.getCause();
			}
			if (cause instanceof IOException)
			{
				throw (IOException) cause;
			}
			throw (InstantiationException) new InstantiationException("can not create " + name).initCause(cause);
		}
	}


	/**
	 * Skips the rest of a component, including nested ones.
	 */
	private static void skipComponent(String name, ContentReader reader) throws IOException, VCardParseException
	{
		int depth = 1;
		ContentLine line;
		while ((line = reader.readContentLine()) != null)
		{
			if ("BEGIN".equals(line.getName()))
			{
				++depth;
			}
			else if ("END".equals(line.getName()) && --depth == 0)
			{
				return;
			}
		}
		throw new VCardParseException("missing END:" + name);
	}
}
