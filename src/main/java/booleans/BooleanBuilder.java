package booleans;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

/**
 * Builds a {@link Boolean} from the text of an element ("true" or "1" is true) and writes it as text.
 */
public final class BooleanBuilder extends AbstractObjectBuilder<Boolean>
{
	public static final BooleanBuilder INSTANCE = new BooleanBuilder();


	@Override
	public Boolean update(CodecRegistry<Boolean> codec, Boolean object, String text, ParserContext context)
	{
		String value = text.trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}


	@Override
	public void writeChildren(CodecRegistry<Boolean> codec, Boolean object, ObjectSerializer.ChildWriter writer, SerializerContext context)
		throws SerializerException
	{
		if (object != null)
		{
			writer.writeText(object.toString());
		}
	}
}
