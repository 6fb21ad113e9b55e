// Stand-in for the value library's reader function: turns a column's text into a value. It is a
// ValueMapper, so a reader can be handed to mapping values; its one abstract method takes the text,
// so method references such as Long::parseLong fit it.
package functions;

import mapping.ValueMapper;

public interface ValueReader<From, To> extends ValueMapper<From, To>
{
    To read(String text);

    @Override
    default To value(From from)
    {
        return read(from == null ? null : from.toString());
    }
}
