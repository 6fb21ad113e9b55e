package property;

import java.io.IOException;

import core.ContentLine;
import core.ContentWriter;

/**
 * A property of a calendar component or vCard, backed by one {@link ContentLine}. Properties without a specialised entity class are kept as plain
 * {@link CalendarProperty}s, so they are written back as they were read.
 */
public class CalendarProperty
{
	protected final ContentLine line;


	public CalendarProperty(ContentLine line)
	{
		this.line = line;
	}


	/**
	 * Returns the property name in upper case.
	 */
	public String getName()
	{
		return line.getName();
	}


	/**
	 * Returns the group of this property or <code>null</code>.
	 */
	public String getGroup()
	{
		return line.getGroup();
	}


	/**
	 * Writes this property as one (folded) content line.
	 */
	public void write(ContentWriter writer) throws IOException
	{
		writer.writeLine(toString());
	}


	@Override
	public String toString()
	{
		return line.toString();
	}
}
