package app.query;

/** Boxes a list of column names to be projected. */
public interface ColumnList<T> {
  /**
   * Returns the column names in order, in the form a provider query accepts.
   */
  String[] toArray();
}
