// Stand-in for the content-provider library's column value: puts one text value into a column (as v5.a_2 does).
package values;

public final class ColumnValue<T> extends v5.a_2<T>
{
    public ColumnValue(String column, String value)
    {
        super(column, value);
    }
}
