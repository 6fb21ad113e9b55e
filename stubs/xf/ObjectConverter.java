// Stand-in for xf.ObjectConverter, the XML object library's builder of element values that a converter
// makes from the element's text.
package xf;

import builder.AbstractObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;

public final class ObjectConverter<T> extends AbstractObjectBuilder<T>
{
    /**
     * Converts the text of an element to its value.
     */
    public interface Converter<T>
    {
        /**
         * @return The value of the text, or null if the text is no valid value.
         */
        T convert(String text);
    }


    private final Converter<T> converter;


    public ObjectConverter(Converter<T> converter)
    {
        this.converter = converter;
    }


    @Override
    public T update(CodecRegistry<T> codec, T object, String text, ParserContext context)
    {
        T value = converter.convert(text.trim());
        return value != null ? value : object;
    }
}
