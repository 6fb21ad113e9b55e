package app.db.selection;

import app.query.Scope;
import app.query.Selection;
import iterables.EmptyIterable;

/**
 * A {@link Selection} that checks that a given column is not null.
 *
 * @param <Contract>
 *            The contract class of the table we use to build the selection.
 *
 */
public final class IsNotNullSelection<Contract> implements Selection<Contract>
{
    private final String columnName;

    /**
     * Creates a {@link IsNotNullSelection} that checks that column <code>columnName</code> is not null
     *
     * @param columnName
     *            The name of the column.
     *
     */
    public IsNotNullSelection(String columnName)
    {
        this.columnName = columnName;
    }


    @Override
    public CharSequence describe(Scope scope)
    {
        StringBuilder result = new StringBuilder(this.columnName);
        // Written as "is not null" because the SQL comparison "!= NULL" never matches.
        result.append(" is not null");
        return result;
    }


    @Override
    public Iterable<Column> columns(Scope scope)
    {
        // There are no placeholders, so there are no arguments. This keeps argument counts aligned
        // inside compound selections.
        return EmptyIterable.instance();
    }
}
