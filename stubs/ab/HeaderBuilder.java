// Stand-in for ab.HeaderBuilder, the HTTP library's single-value header type made of a header name and a
// converter between values and header text; header(value) makes a header of this type.
package ab;

public final class HeaderBuilder<T> implements j_2<T>
{
    /**
     * Converts the value of a header to and from its header text.
     */
    public interface Converter<T>
    {
        T parse(String text);

        String format(T value);
    }


    private final String name;
    private final Converter<T> converter;


    public HeaderBuilder(String name, Converter<T> converter)
    {
        this.name = name;
        this.converter = converter;
    }


    /**
     * The header of this type with the given value.
     */
    public e_2<T> header(T value)
    {
        return new e_2<T>(this, value);
    }


    @Override
    public String name()
    {
        return name;
    }


    @Override
    public String a(T value)
    {
        return converter.format(value);
    }


    @Override
    public e_2<T> b(String headerText)
    {
        return new e_2<T>(this, converter.parse(headerText.trim()));
    }
}
