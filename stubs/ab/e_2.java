// Stand-in for ab.e_2, a shortened HTTP library type: a header, that is a header type and a value. Its
// string form is the header text.
package ab;

public final class e_2<T>
{
    private final f_2<T> type;
    private final T value;


    public e_2(f_2<T> type, T value)
    {
        this.type = type;
        this.value = value;
    }


    /**
     * The type of this header.
     */
    public f_2<T> a()
    {
        return type;
    }


    public T value()
    {
        return value;
    }


    @Override
    public String toString()
    {
        return type.a(value);
    }
}
