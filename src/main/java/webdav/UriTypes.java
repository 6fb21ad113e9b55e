package webdav;

import java.util.Map;

import codecs.AbstractCodec;
import writer.Serializer;
import writer.WriteContext;
import writer.WriteException;
import xml.CodecRegistry;
import xml.QName;

/**
 * Elements of WebDAV requests.
 */
public final class UriTypes
{
	/**
	 * The DAV:prop element of a request: the properties asked for, each written as an empty element.
	 */
	public final static CodecRegistry<Map<CodecRegistry<?>, Object>> PROPERTY = CodecRegistry.register(QName.get("DAV:", "prop"),
		new AbstractCodec<Map<CodecRegistry<?>, Object>>()
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void write(CodecRegistry<Map<CodecRegistry<?>, Object>> codec, Map<CodecRegistry<?>, Object> value, Serializer.Sink sink,
				WriteContext context) throws WriteException
			{
				if (value != null)
				{
					for (CodecRegistry property : value.keySet())
					{
						sink.property(property, null, context);
					}
				}
			}
		});


	private UriTypes()
	{
	}
}
