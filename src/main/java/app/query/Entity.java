package app.query;

/** An entity represents a single row from a projection of a table. */
public interface Entity<T> extends Writer2<T> {
  /**
   * Whether this entity holds changes that have not been written back.
   */
  boolean isDirty();
}
