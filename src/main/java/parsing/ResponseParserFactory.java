package parsing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.webdav.MultiStatusReader;

import xml.CodecRegistry;
import xml.ElementContext;
import xml.QName;

/**
 * Creates the readers of multistatus responses.
 */
public class ResponseParserFactory
{
	private static final ResponseParserFactory DEFAULT = new ResponseParserFactory(CodecRegistry.DEFAULT);

	private final ElementContext context;


	public ResponseParserFactory(ElementContext context)
	{
		this.context = context;
	}


	/**
	 * @return The factory that finds element descriptors in the default context.
	 */
	public static ResponseParserFactory getDefault()
	{
		return DEFAULT;
	}


	/**
	 * @return A reader of the multistatus in <code>in</code>, reading the given properties with their descriptors.
	 */
	public MultiStatusReader create(InputStream in, URI base, Iterable<CodecRegistry<?>> properties) throws IOException
	{
		Map<QName, CodecRegistry<?>> requested = new HashMap<QName, CodecRegistry<?>>();
		for (CodecRegistry<?> property : properties)
		{
			requested.put(property.qualifiedName, property);
		}
		return new MultiStatusReader(in, base, requested, context);
	}
}
