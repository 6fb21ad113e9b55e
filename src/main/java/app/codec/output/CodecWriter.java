package app.codec.output;

import serializer.ObjectSerializer;
import serializer.SerializerException;
import xml.CodecRegistry;

/**
 * Writes values as XML through their codecs.
 */
public class CodecWriter extends ObjectSerializer
{
	/**
	 * What a codec writes the content of its element to: child entries (each written by its own codec) and text.
	 */
	public interface Sink
	{
		<V> void writeEntry(CodecRegistry<V> registry, V value, CodecContext context) throws CodecException;

		void writeValue(String value, CodecContext context) throws CodecException;
	}


	/**
	 * The sink that writes to the given child writer of the serializer.
	 */
	public static Sink sink(final ObjectSerializer.ChildWriter writer)
	{
		return new Sink()
		{
			@Override
			public <V> void writeEntry(CodecRegistry<V> registry, V value, CodecContext context) throws CodecException
			{
				try
				{
					writer.writeChild(registry, value, context);
				}
				catch (CodecException e)
				{
					throw e;
				}
				catch (SerializerException e)
				{
					throw new CodecException("can't write " + registry, e);
				}
			}


			@Override
			public void writeValue(String value, CodecContext context) throws CodecException
			{
				try
				{
					writer.writeText(value);
				}
				catch (SerializerException e)
				{
					throw new CodecException("can't write text", e);
				}
			}
		};
	}
}
