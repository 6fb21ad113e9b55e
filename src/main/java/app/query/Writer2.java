package app.query;

/**
 * A {@link Writer} that a {@link Scope} hands out for a bound entity, such as the row an earlier
 * operation of the same batch inserts.
 */
public interface Writer2<T> extends Writer<T>
{
}
