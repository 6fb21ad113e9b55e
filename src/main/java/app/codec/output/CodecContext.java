package app.codec.output;

import serializer.SerializerContext;
import xml.NamespaceContext;

/**
 * What a codec sees while it writes a value: the codecs the writer works with.
 */
public class CodecContext extends SerializerContext
{
	public CodecContext(NamespaceContext options)
	{
		super(options);
	}


	/**
	 * The given serializer context as a codec context.
	 */
	public static CodecContext of(SerializerContext context)
	{
		return context instanceof CodecContext ? (CodecContext) context : new CodecContext(context.getContext());
	}
}
