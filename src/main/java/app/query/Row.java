package app.query;

/** Represents a row from a projection. */
public interface Row<T> {

  /** Returns the values read from this row. */
  ColumnValues<T> values();

  /** Converts a row into an entity. */
  Entity<T> entity();
}
