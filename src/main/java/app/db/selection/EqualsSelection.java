package app.db.selection;

import app.query.Scope;
import app.query.Selection;
import iterables.SingletonIterable;
import org.dmfs.values.ObjectValue;

/**
 * A {@link Selection} that checks that a given column is equal to a specific value.
 * <p>
 * The constraint has the form <code><em>columnName</em> = ?</code>.
 * </p>
 *
 * @param <Contract>
 *            The contract class of the table we use to build the selection.
 *
 */
public final class EqualsSelection<Contract> implements Selection<Contract>
{
    private final String columnName;
    private final Object value;

    /**
     * Creates an {@link EqualsSelection} that checks that column <code>columnName</code> is equal to value <code>value</code>.
     *
     * @param columnName
     *            The name of the column.
     * @param value
     *            The column value to check.
     */
    public EqualsSelection(String columnName, Object value)
    {
        this.columnName = columnName;
        this.value = value;
    }


    @Override
    public CharSequence describe(Scope scope)
    {
        // The value is never put into the SQL text. It is bound through the single "?"
        // placeholder.
        StringBuilder result = new StringBuilder(this.columnName);
        result.append(" = ?");
        return result;
    }


    @Override
    public Iterable<Column> columns(Scope scope)
    {
        // Exactly one argument, matching the one placeholder from describe().
        return new SingletonIterable<>(new ObjectValue(value));
    }
}
