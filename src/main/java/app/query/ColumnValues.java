package app.query;

/** Provides access to column values from rows of tables. */
public interface ColumnValues<Contract> extends Iterable<String> {
  <ValueType> optional.OptionalValue<ValueType> read(String column, functions.ValueReader<String, ValueType> valueType);

  /**
   * Reads the column as raw bytes, without any value conversion.
   */
  optional.OptionalValue<byte[]> readBytes(String column);

}
