package extras;

import java.util.Map;

import codecs.AbstractCodec;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;
import xml.QName;

/**
 * Keys of values a sync request carries besides the standard ones.
 */
public final class Keys
{
	/**
	 * Further elements of a sync-collection request, each with its value.
	 */
	public final static CodecRegistry<Map<CodecRegistry<?>, Object>> extraProperties = CodecRegistry.register(
		QName.get("http://dmfs.org/ns/sync", "extra-properties"), new AbstractCodec<Map<CodecRegistry<?>, Object>>()
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void write(CodecRegistry<Map<CodecRegistry<?>, Object>> codec, Map<CodecRegistry<?>, Object> value, Serializer.Sink sink,
				WriteContext context) throws WriteException
			{
				if (value != null)
				{
					for (Map.Entry<CodecRegistry<?>, Object> entry : value.entrySet())
					{
						sink.property((CodecRegistry) entry.getKey(), entry.getValue(), context);
					}
				}
			}
		});


	private Keys()
	{
	}
}
