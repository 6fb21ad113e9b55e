// Stand-in for the XML object library's string converter (the copy named converter.StringConverter):
// the element's value is its text.
package converter;

import parsing.BaseSettings;
import xml.CodecRegistry;

public final class StringConverter extends ValueConverter<String>
{
    public final static StringConverter INSTANCE = new StringConverter();


    @Override
    public String parse(CodecRegistry<String> property, String value, String text, BaseSettings settings)
    {
        return value == null ? text : value + text;
    }
}
