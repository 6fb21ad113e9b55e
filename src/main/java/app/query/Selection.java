package app.query;

/**
 * A where clause over a contract's table: describe() gives the SQL text with "?" placeholders and
 * columns() the arguments for them, in order. A selection is a {@link Projection}, so it can be
 * handed to a {@link CursorLoader}.
 *
 * @param <Contract> The contract class of the table the selection applies to.
 */
public interface Selection<Contract> extends Projection<Contract>
{
}
