/*
 * Parses an element whose children are themselves described properties into a map from each
 * child's descriptor to its parsed value, and writes such a map back as child elements. The parser
 * calls get to obtain an empty map, then calls update once for each child, and writeChildren
 * reverses this when serializing.
 */
package builders;

import java.util.HashMap;
import java.util.Map;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;

/**
 * Builds the value of an element whose children are keyed values: a map of each child's element descriptor to its value. Writes the map
 * back as those children.
 */
public final class MapBuilder extends AbstractObjectBuilder<Map<CodecRegistry<?>, Object>>
{
	/**
	 * The builder keeps no state, so one shared instance serves every parse.
	 */
	public static final MapBuilder INSTANCE = new MapBuilder();


	@Override
	public Map<CodecRegistry<?>, Object> get(CodecRegistry<Map<CodecRegistry<?>, Object>> codec, Map<CodecRegistry<?>, Object> recycle,
		ParserContext context)
	{
		// A recycled map is emptied and reused, so values from the previous parse never leak into
		// the new one.
		if (recycle != null)
		{
			recycle.clear();
			return recycle;
		}
		return new HashMap<CodecRegistry<?>, Object>(16);
	}


	@Override
	public <V> Map<CodecRegistry<?>, Object> update(CodecRegistry<Map<CodecRegistry<?>, Object>> codec, Map<CodecRegistry<?>, Object> object,
		CodecRegistry<V> property, V value, ParserContext context)
	{
		// A second child with the same descriptor overwrites the first value.
		object.put(property, value);
		return object;
	}


	/**
	 * The cast is needed because the map loses each value's type; each value was stored under its
	 * own descriptor, so the pair still matches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void writeChildren(CodecRegistry<Map<CodecRegistry<?>, Object>> codec, Map<CodecRegistry<?>, Object> object, ObjectSerializer.ChildWriter writer,
		SerializerContext context) throws SerializerException
	{
		// A null map writes no children; the children come out in the map's iteration order, which
		// for a HashMap follows no fixed order.
		if (object != null)
		{
			for (Map.Entry<CodecRegistry<?>, Object> entry : object.entrySet())
			{
				writer.writeChild((CodecRegistry<Object>) entry.getKey(), entry.getValue(), context);
			}
		}
	}
}
