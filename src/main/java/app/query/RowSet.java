package app.query;

/** A set of rows that can be iterated over. */
public interface RowSet<T> extends Iterable<Row<T>> {
  /**
   * Narrowed to a closeable iterator so callers can close it once iteration is done.
   */
  @Override
  CloseableIterator<Row<T>> iterator();
}
