/*
 * Adapts the AbstractObjectBuilder callbacks to four overridable steps: get, both update forms and
 * writeChildren each convert their context and forward it. Parser contexts become BaseSettings,
 * serializer contexts become CodecContext, and the child writer becomes a CodecWriter.Sink. As a
 * result, subclasses only ever see the app's own types.
 */
package app.codec.handler;

import app.codec.output.CodecContext;
import app.codec.output.CodecException;
import app.codec.output.CodecWriter;
import builder.AbstractObjectBuilder;
import parser.BaseSettings;
import parser.ParserException;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

/**
 * Reads and writes the value of an element: {@link #defaultValue} starts it, {@link #add} takes each child entry, {@link #read} the
 * element's text, and {@link #write} writes its content. Each step does nothing unless overridden.
 */
public abstract class CodecHandler<T> extends AbstractObjectBuilder<T>
{
	public T defaultValue(CodecRegistry<T> registry, T currentValue, BaseSettings settings) throws ParserException
	{
		// Returning currentValue unchanged means the recycled value from get, possibly null, is
		// kept as the starting value.
		return currentValue;
	}


	public <V> T add(CodecRegistry<T> registry, T currentValue, CodecRegistry<V> childRegistry, V childValue, BaseSettings settings) throws ParserException
	{
		return currentValue;
	}


	public T read(CodecRegistry<T> registry, T currentValue, String parsedValue, BaseSettings settings) throws ParserException
	{
		return currentValue;
	}


	public void write(CodecRegistry<T> registry, T value, CodecWriter.Sink writer, CodecContext context) throws CodecException
	{
	}


	private static BaseSettings settings(ParserContext context)
	{
		// A context that already is a BaseSettings is passed through as is; any other context is
		// wrapped in a new BaseSettings on every call.
		return context instanceof BaseSettings ? (BaseSettings) context : new BaseSettings(context.getParser(), context.getContext());
	}


	@Override
	public T get(CodecRegistry<T> codec, T recycle, ParserContext context) throws pull.ParserException
	{
		return defaultValue(codec, recycle, settings(context));
	}


	@Override
	public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context) throws pull.ParserException
	{
		// Called once for each child value parsed under this element, with the child's own
		// registry.
		return add(codec, object, property, value, settings(context));
	}


	@Override
	public T update(CodecRegistry<T> codec, T object, String text, ParserContext context) throws pull.ParserException
	{
		return read(codec, object, text, settings(context));
	}


	@Override
	public void writeChildren(CodecRegistry<T> codec, T object, ObjectSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
	{
		write(codec, object, CodecWriter.sink(writer), CodecContext.of(context));
	}
}
