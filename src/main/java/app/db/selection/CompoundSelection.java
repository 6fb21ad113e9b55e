/*
 * Joins several selections into one clause, wrapping each in parentheses with the operator between
 * them. It also concatenates their argument columns in the same order, so each placeholder lines
 * up with its value.
 */
package app.db.selection;

import java.util.Iterator;

import app.query.Projection;
import app.query.Scope;
import app.query.Selection;
import iterables.ArrayIterable;
import joining.JoinedIterable;
import mapping.Transform;

/**
 * A {@link Selection} that combines other {@link Selection}s with the given operator.
 *
 * @param <Contract> The type of the contract class.
 *
 */
public final class CompoundSelection<Contract> implements Selection<Contract>
{
    private final String joiner;
    private final Iterable<Projection<? super Contract>> selections;

    public CompoundSelection(String joiner, Iterable<Projection<? super Contract>> selections)
    {
        this.joiner = joiner;
        this.selections = selections;
    }


    @SafeVarargs
    public CompoundSelection(String joiner, Projection<? super Contract>... selections)
    {
        this(joiner, new ArrayIterable<>(selections));
    }


    @Override
    public CharSequence describe(Scope scope)
    {
        Iterator<Projection<? super Contract>> it = selections.iterator();
        if (!it.hasNext())
        {
            // With no selections, the clause is "1", which SQLite treats as true for every row.
            return "1";
        }
        StringBuilder result = new StringBuilder(256);
        // The first part opens with "( " and later parts open with " ( ", because the preceding "
        // ) joiner" leaves no trailing space. For example, parts A and B with "and" give "( A )
        // and ( B )".
        String divider = "( ";
        do
        {
            result.append(divider);
            result.append(it.next().describe(scope));
            // Breaking before the joiner is appended keeps it only between parts. The closing " )"
            // for the last part is added after the loop.
            if (!it.hasNext())
                break;

            result.append(" ) ").append(joiner);
            divider = " ( ";
        }
        while (true);

        return result.append(" )");
    }


    @Override
    public Iterable<Column> columns(final Scope scope)
    {
        // Each call builds a lazy concatenation. Both describe and columns iterate selections, so
        // the iterable is walked once for each use.
        return new JoinedIterable<>(new Transform<Projection<? super Contract>, Iterable<Column>>(selection -> expandSelection(scope, selection), selections));
    }


    private static Iterable<Column> expandSelection(Scope scope, Projection<?> selection)
    {
        return selection.columns(scope);
    }
}
