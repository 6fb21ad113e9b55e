// Stand-in for the XML object library's object builder: how the value of an element is built while it is
// read (get, then an update for each attribute, child element and the text, then finish) and how it is
// written (attributes, then children or text). Every builder copy of the library (xf.Property, the
// value and collection builders) is one of these.
package builder;

import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.QName;

public interface ObjectBuilder<T>
{
    T get(CodecRegistry<T> codec, T recycle, ParserContext context) throws ParserException;

    T update(CodecRegistry<T> codec, T object, QName attribute, String value, ParserContext context) throws ParserException;

    <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context) throws ParserException;

    T update(CodecRegistry<T> codec, T object, String text, ParserContext context) throws ParserException;

    T finish(CodecRegistry<T> codec, T object, ParserContext context) throws ParserException;

    void writeAttributes(CodecRegistry<T> codec, T object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
        throws SerializerException;

    void writeChildren(CodecRegistry<T> codec, T object, ObjectSerializer.ChildWriter writer, SerializerContext context) throws SerializerException;
}
