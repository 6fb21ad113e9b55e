package app.db.selection;

import android.provider.BaseColumns;

import app.query.Row;
import app.query.RowSet;
import app.query.Scope;
import app.query.Selection;
import mapping.Transform;
import org.dmfs.values.ObjectValue;

/**
 * A {@link Selection} that checks a column's value is included in a set of values.
 *
 * @param <ContractType>
 *            The contract class of the table we use to build the selection.
 *
 */
public final class InSelection<ContractType> implements Selection<ContractType>
{
    private final String columnName;
    /**
     * Iterated once for the placeholders and once for the arguments. Both passes must see the same
     * values in the same order.
     */
    private final Iterable<?> values;

    /**
     * Creates a {@link app.db.selection.InSelection} that checks that column <code>columnName</code> is included in the values of <code>values</code>.
     *
     * @param columnName
     *     The name of the column to check.
     * @param values
     *     The values the <code>columnName</code>'s value must match.
     */
    public InSelection(String columnName, Iterable<?> values)
    {
        this.columnName = columnName;
        this.values = values;
    }


    public InSelection(String columnName, RowSet<? extends BaseColumns> rows)
    {
        this(columnName, new Transform<>(InSelection::extractId, rows));
    }

    private static Long extractId(Row baseColumnsRow) {
        // Reads "_id" as a Long. Long.parseLong throws NumberFormatException for non-numeric text.
        return (Long) baseColumnsRow.values().read("_id", Long::parseLong).value();
    }


    @Override
    public CharSequence describe(Scope scope)
    {
        StringBuilder result = new StringBuilder(128);
        // Three values give "_id in ( ?, ?, ? ) ", ending with a space.
        result.append(this.columnName).append(" in ( ");
        boolean isFirst = true;
        for (Object value : this.values)
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                result.append(", ");
            }
            result.append("?");
        }
        result.append(" ) ");
        return result;
    }


    @Override
    public Iterable<Column> columns(Scope scope)
    {
        // One argument per value, in the same order as the placeholders.
        return new Transform<Object,Column>(ObjectValue::new, values);
    }
}
