/*
 * Renders a JSON value into a String by writing it to a sink backed by a StringBuilder. Each call
 * to value() starts with a fresh builder, so repeated calls write the value again.
 */
package json.writer;

import java.io.IOException;

import json.JsonValue;

import lang.Value;

import sinks.StringBuilderSink;

/**
* Writes a JSON value to a string.
*/
public final class JsonStringifier implements Value<String>
{

	private final JsonValue writer;

	public JsonStringifier(final JsonValue writer)
	{
		super();
		this.writer = writer;
	}

	@Override
	public String value()
	{
		final StringBuilder builder = new StringBuilder();
		final StringBuilderSink sink = new StringBuilderSink(builder);
		try
		{
			writer.writeTo(sink);
		}
		catch (final IOException e)
		{
			// The IOException is replaced by an unchecked exception with a fixed message, and the
			// original is not attached as its cause.
			throw new RuntimeException("IOException while writing to StringBuilder");
		}
		return builder.toString();
	}

}
