// Stand-in for the content-provider library's integer column value: puts one int into a column (as v5.a_2 does).
package typedvalues;

public final class IntColumnValue<T> extends v5.a_2<T>
{
    public IntColumnValue(String column, int value)
    {
        super(column, value);
    }
}
